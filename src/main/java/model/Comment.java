package model;

import app.car.ReviewCounts;
import app.car.UserVehicleInfo;

/** A post of a forum thread (Forum?M=PostList, Forum?M=Post). */
public class Comment {
    public long id;
    public String date;
    public String content;
    public boolean approved;
    /** make = UUID, model = nickname, trim = avatar, startYear = experience, endYear = reputation. */
    public UserVehicleInfo author;
    /** total = likes, fuelCount = dislikes, energyCount = this user's vote (1, -1 or 0). */
    public ReviewCounts counts;
}

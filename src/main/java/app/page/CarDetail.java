package app.page;

import java.util.ArrayList;

import app.car.Review;

/**
 * One vehicle's review detail as the server sends it (VehicleReview?M=Detail): specs, averages,
 * the rating histogram, the latest reviews, the economy buckets and the user's own review.
 */
public class CarDetail {
    public int carInfoId;
    public String brand;
    public String model;
    public String variant;
    public int type;
    public int fuel;
    public float horsepower;
    public float displacement;
    public float capacity;
    public float avgRating;
    public float avgEconomy;
    public int reviewCount;
    public CarDetailReview ownerReview;
    /** ratings.get(i) = number of (i+1)-star reviews. */
    public final ArrayList<Integer> ratings = new ArrayList<>();
    public final ArrayList<Review> reviewers = new ArrayList<>();
    public final ArrayList<CarEconomy> economies = new ArrayList<>();

    /** The signed-in user's own review of this vehicle. */
    public static class CarDetailReview {
        public long rid;
        public int rating;
        public String comment;
    }

    /** How many cars reach one economy value. */
    public static class CarEconomy {
        public float economy;
        public int cars;
    }
}

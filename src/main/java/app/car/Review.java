/*
 * Carries one review between Android components as a Parcelable: writeToParcel writes the eleven
 * fields in declaration order, the Parcel constructor reads them back in that same order, and
 * CREATOR is what the platform calls to rebuild one Review or an array of them.
 */
package app.car;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One user's review of a store or a vehicle, as the server sends it (UUID, Rid, Rating, Comment,
 * Time, Avatar, Nickname, Experience, Reputation, Reply, ReplyTime).
 */
public final class Review implements Parcelable {
    public String uuid;
    public long rid;
    public int rating;
    public String comment;
    public String time;
    public String avatar;
    public String nickname;
    public int experience;
    public int reputation;
    public String reply;
    public String replyTime;

    /**
     * Leaves every field at its Java default, for code that fills a Review field by field.
     */
    public Review() { }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Review(Parcel source) {
        uuid = source.readString();
        rid = source.readLong();
        rating = source.readInt();
        comment = source.readString();
        time = source.readString();
        avatar = source.readString();
        nickname = source.readString();
        experience = source.readInt();
        reputation = source.readInt();
        reply = source.readString();
        replyTime = source.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor; all eleven are strings or numbers.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding, removing or reordering a field here needs the same change in the Parcel
        // constructor, or every later read gets the wrong value.
        dest.writeString(uuid);
        dest.writeLong(rid);
        dest.writeInt(rating);
        dest.writeString(comment);
        dest.writeString(time);
        dest.writeString(avatar);
        dest.writeString(nickname);
        dest.writeInt(experience);
        dest.writeInt(reputation);
        dest.writeString(reply);
        dest.writeString(replyTime);
    }

    public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };
}

/*
 * Parcelable review record of id, update time, score and text, written and read in one fixed field
 * order so an Android Parcel can carry it between components. CREATOR is the static factory the
 * platform looks up to rebuild instances from a Parcel.
 */
package app.car;

import android.os.Parcel;
import android.os.Parcelable;

public final class VehicleReviewParcel implements Parcelable {
    public long id;
    public long updatedAt;
    public int score;
    public String text;

    public VehicleReviewParcel() { }
    /**
     * The reads must mirror writeToParcel exactly (long, long, int, string); reordering either
     * side would misread every field after the change.
     */
    public VehicleReviewParcel(Parcel source) {
        id = source.readLong();
        updatedAt = source.readLong();
        score = source.readInt();
        text = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(updatedAt);
        dest.writeInt(score);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<VehicleReviewParcel> CREATOR = new Parcelable.Creator<VehicleReviewParcel>() {
        @Override
        public VehicleReviewParcel createFromParcel(Parcel in) {
            return new VehicleReviewParcel(in);
        }

        @Override
        public VehicleReviewParcel[] newArray(int size) {
            return new VehicleReviewParcel[size];
        }
    };
}

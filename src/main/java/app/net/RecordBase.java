/*
 * Base record with name, timestamp, remark, deleted flag, status and level that subclasses such as
 * CarSpecData extend. writeToParcel and the Parcel constructor handle these six fields in one
 * order, and a subclass must call them first so that its own fields follow in the parcel.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class RecordBase implements Parcelable {

    public String name;
    public long timestamp;

    public String remark;

    public boolean deleted = false;

    public int status = 0;

    public int level = 0;

    static {
        new DecimalFormat("#.#");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(timestamp);

        dest.writeString(remark);
        // Stored as one byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeInt(status);
        dest.writeInt(level);
    }

    public RecordBase() {
    }

    public RecordBase(Parcel in) {
        name = in.readString();
        timestamp = in.readLong();

        remark = in.readString();
        deleted = in.readByte() != 0;
        status = in.readInt();
        level = in.readInt();
    }

    /**
     * Rebuilds a plain RecordBase from the parcel, reading only the six base fields.
     */
    public static final Creator<RecordBase> CREATOR = new Creator<RecordBase>() {
        @Override
        public RecordBase createFromParcel(Parcel in) {
            return new RecordBase(in);
        }

        @Override
        public RecordBase[] newArray(int size) {
            return new RecordBase[size];
        }
    };
}

/*
 * Holds one record's text, counters, rating, position, status, promotion and tag ids, and makes it
 * Parcelable so Android can pass it between components. writeToParcel and the Parcel constructor
 * must use the same field order, and DetailedRecord appends its own fields after these. label is
 * not in this layout, so a record read back as a plain BaseRecord has a null label.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseRecord implements Parcelable {
	public String label;
	public int rank = 0;
	public int count = 0;
	public String name;
	public String address;
	public String city;
	public String phone;
	public String description;
	public int level = 0;
	public int score = 0;
	public double latitude = 0d;
	public double longitude = 0d;
	public int status = 0;
	public ArrayList<Integer> tagIds = new ArrayList<>();
	/** The store's promotion text; the list shows a promotion icon when it is set. */
	public String promotion;
	public double rating = 0;
	public int kind = 0;
	public long recordId = 0;

	public BaseRecord() {
	}

	public final int describeContents() {
		return 0;
	}

	/**
	 * Field order here is the wire format; any change must be mirrored in the Parcel constructor
	 * and stay ahead of DetailedRecord's fields.
	 */
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeLong(recordId);
		parcel.writeString(name);
		parcel.writeString(description);
		parcel.writeString(address);
		parcel.writeString(city);
		parcel.writeString(phone);
		parcel.writeInt(rank);
		parcel.writeInt(count);
		parcel.writeInt(score);
		parcel.writeInt(level);
		parcel.writeInt(status);
		parcel.writeDouble(rating);
		parcel.writeInt(kind);
		parcel.writeDouble(latitude);
		parcel.writeDouble(longitude);
		parcel.writeString(promotion);

		// The tag count is always written, but the int array follows only when the count is
		// positive; an empty list writes just 0.
		int length = tagIds.size();
		parcel.writeInt(length);
		if (length > 0) {
			int[] tempIds = new int[length];
			int i = 0;

			for (Iterator iterator = tagIds.iterator(); iterator.hasNext();) {
				Integer integer = (Integer) iterator.next();
				int id = integer.intValue();
				tempIds[i] = id;
				i = i + 1;
			}
			parcel.writeIntArray(tempIds);
		}
	}

	/**
	 * Reads in exactly the order writeToParcel wrote.
	 */
	public BaseRecord(Parcel parcel) {
		tagIds = new ArrayList<>();

		recordId = parcel.readLong();
		name = parcel.readString();
		description = parcel.readString();
		address = parcel.readString();
		city = parcel.readString();
		phone = parcel.readString();
		rank = parcel.readInt();
		count = parcel.readInt();
		score = parcel.readInt();
		level = parcel.readInt();
		status = parcel.readInt();
		rating = parcel.readDouble();
		kind = parcel.readInt();
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		promotion = parcel.readString();

		// A count of 0 reads no array and leaves tagIds empty, matching the writer.
		int length = parcel.readInt();
		if (length > 0) {
			int[] temIds = new int[length];
			parcel.readIntArray(temIds);
			tagIds.clear();

			int id;
			final int count = length;
			int i = 0;

			while (i < count) {
				id = temIds[i];
				tagIds.add(Integer.valueOf(id));
				i = i + 1;
			}
		}
	}

	/**
	 * Lets Android rebuild records and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<BaseRecord> CREATOR = new Parcelable.Creator() {

		public final Object createFromParcel(Parcel parcel) {
			return new BaseRecord(parcel);
		}

		public final Object[] newArray(int i) {
			return new BaseRecord[i];
		}
	};
}

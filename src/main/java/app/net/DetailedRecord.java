/*
 * Extends BaseRecord with a flag, five counters, image attachments, options, a token, an owner
 * review and a review list. Parcelling first writes the base fields, then these in a fixed order
 * that the Parcel constructor reads back the same way.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

import app.car.Review;

import java.util.ArrayList;

public final class DetailedRecord extends BaseRecord implements Parcelable {
	public boolean flagged = false;
	/**
	 * readIntArray fills this existing array, so the array written to the parcel must also have
	 * five elements.
	 */
	public final int[] counts = new int[] { 0, 0, 0, 0, 0 };
	public ArrayList<app.net.ImageAttachment> entries = new ArrayList<>();
	public ArrayList<RecordOption> options = new ArrayList<>();
	public String token;
	public Review owner;

	public ArrayList<Review> images = new ArrayList<>();

	public DetailedRecord() {
	}

	public final void writeToParcel(Parcel parcel, int flag) {
		super.writeToParcel(parcel, flag);
		parcel.writeIntArray(counts);
		parcel.writeString(label);
		// The flag is sent as an int; on reading only 1 counts as true.
		int i;
		if (flagged)
			i = 1;
		else
			i = 0;
		parcel.writeInt(i);
		// Lists are written element by element, and reading needs each element type's class
		// loader, as passed in the constructor.
		parcel.writeList(entries);
		parcel.writeList(options);
		parcel.writeString(token);
		parcel.writeParcelable(owner, flag);
		parcel.writeList(images);
	}

	public DetailedRecord(Parcel parcel) {
		super(parcel);
		parcel.readIntArray(counts);
		label = parcel.readString();
		int i = parcel.readInt();
		boolean flag = false;
		if (i == 1)
			flag = true;
		flagged = flag;
		entries = parcel.readArrayList(app.net.ImageAttachment.class
				.getClassLoader());
		options = parcel.readArrayList(app.net.DetailedRecord.RecordOption.class
				.getClassLoader());
		token = parcel.readString();
		owner = (Review) parcel.readParcelable(app.car.Review.class
				.getClassLoader());
		images = parcel.readArrayList(app.car.Review.class.getClassLoader());
	}

	/**
	 * One option with a label and a quantity, parcelled in that order.
	 */
	public static final class RecordOption implements Parcelable {

		public final int describeContents() {
			return 0;
		}

		public final void writeToParcel(Parcel parcel, int i) {
			parcel.writeString(label);
			parcel.writeInt(quantity);
		}

		public String label;
		public int quantity;

		public RecordOption() {
			quantity = 0;
		}

		public RecordOption(Parcel parcel) {
			quantity = 0;
			label = parcel.readString();
			quantity = parcel.readInt();
		}

		public static final Parcelable.Creator<RecordOption> CREATOR = new Parcelable.Creator() {

			public final Object createFromParcel(Parcel parcel) {
				return new RecordOption(parcel);
			}

			public final Object[] newArray(int i) {
				return new RecordOption[i];
			}

		};

	}

	public static final Parcelable.Creator<DetailedRecord> CREATOR = new Parcelable.Creator() {

		public final Object createFromParcel(Parcel parcel) {
			return new DetailedRecord(parcel);
		}

		public final Object[] newArray(int i) {
			return new DetailedRecord[i];
		}

	};

}

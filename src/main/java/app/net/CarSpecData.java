/*
 * Holds one record describing a car, including attachments, owner, tags, images, point sets, fuel
 * figures, price history and vehicle details, and moves it between Android components as a Parcel.
 * The base-class fields come first through RecordBase, then writeToParcel writes each field in a
 * fixed order and the Parcel constructor reads them back in that same order, so the two methods
 * must change together. The nested types Coordinate3D, Transform and Attachment each write and
 * read their own fields in matching order. Object fields such as carInfo, the timestamps, owner,
 * tags and priceHistory go through Java serialization rather than Parcelable.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import app.account.ServiceReminder;

import com.lorrinor.database.datasets.CarInfo;

import java.sql.Timestamp;
import java.util.ArrayList;

public final class CarSpecData extends RecordBase {

    /**
     * Parcelled as a nested Parcelable, so it may be null, and it is read back with Attachment's
     * class loader.
     */
    public Attachment summary;
    public boolean favorite = false;

    public CarInfo carInfo;

    /**
     * Timestamps travel by Java serialization in writeToParcel, not as plain longs.
     */
    public Timestamp createdAt;
    public Timestamp updatedAt;
    public Order owner;

    /**
     * These start empty, but the Parcel constructor replaces them with whatever was written, which
     * can be null.
     */
    public ArrayList<Integer> tags = new ArrayList<>();
    public ArrayList<ImageAttachment> images = new ArrayList<>();

    public int sortOrder = 0;
    public int pageIndex = 0;
    public int pageSize = 0;
    public int revision = 0;

    /**
     * Three doubles are written as x, y, z and read back by the Parcel constructor in the same
     * order.
     */
    public static final class Coordinate3D implements Parcelable {
        public double x,y,z;

        public Coordinate3D(){}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(x);
            dest.writeDouble(y);
            dest.writeDouble(z);
        }

        public static final Creator<Coordinate3D> CREATOR = new Creator<Coordinate3D>() {
            @Override
            public Coordinate3D createFromParcel(Parcel in) {
                return new Coordinate3D(in);
            }

            @Override
            public Coordinate3D[] newArray(int size) {
                return new Coordinate3D[size];
            }
        };

        public Coordinate3D(Parcel in) {
            x = in.readDouble();
            y = in.readDouble();
            z = in.readDouble();
        }
    }

    /**
     * Lists of points keyed by int; the field is final, so the Parcel constructor clears and
     * refills it instead of assigning a new array.
     */
    public final SparseArray<ArrayList<Coordinate3D>> coordinatesBySet = new SparseArray<>();

    public static final class Transform implements Parcelable{

        /**
         * Nine fuel figures of the listed car (the last fill-up, the monthly means and the
         * overall means), parcelled in declaration order.
         */
        public float lastEconomy,lastAvgCost,lastConsumption;
        public float monthQuantity=0,monthAvgCost=0,monthConsumption=0;
        public float economy=0,avgCost=0,quantity=0;

        public Transform(){
        }

        /**
         * Each read must match the write at the same position in writeToParcel, since a Parcel
         * stores no field names.
         */
        public Transform(Parcel in) {
            lastEconomy = in.readFloat();
            lastAvgCost = in.readFloat();
            lastConsumption = in.readFloat();
            monthQuantity = in.readFloat();
            monthAvgCost = in.readFloat();
            monthConsumption = in.readFloat();
            economy = in.readFloat();
            avgCost = in.readFloat();
            quantity = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(lastEconomy);
            dest.writeFloat(lastAvgCost);
            dest.writeFloat(lastConsumption);
            dest.writeFloat(monthQuantity);
            dest.writeFloat(monthAvgCost);
            dest.writeFloat(monthConsumption);
            dest.writeFloat(economy);
            dest.writeFloat(avgCost);
            dest.writeFloat(quantity);
        }

        public static final Creator<Transform> CREATOR = new Creator<Transform>() {
            @Override
            public Transform createFromParcel(Parcel in) {
                return new Transform(in);
            }

            @Override
            public Transform[] newArray(int size) {
                return new Transform[size];
            }
        };
    }
    /**
     * Starts zeroed and is replaced by the parcelled Transform when the record is built from a
     * Parcel.
     */
    public Transform transform = new Transform();
    public ArrayList<ServiceReminder> priceHistory = new ArrayList<>();
    public String manufactureDate;

    public int colorId = 0;
    public String color;
    public double price;
    public int ridership,transmission;
    public String title;
    public String feature;
    public String vin;
    public String engineNumber;
    public String registerDate;
    public int odometer;
    public String plate;
    public long carId;
    public boolean forSale;
    /** 0 not submitted, 1 under review, 2 rejected, 3 approved (R.array.lorlavo_review_status). */
    public int reviewStatus;
    public int viewCount;

    /**
     * Parcels createdTime first, then width, height, fileName and mimeType, an order unlike the
     * declarations that the Parcel constructor must match.
     */
    public static final class Attachment implements Parcelable {
        public String fileName;
        public String mimeType;
        public int width, height;
        public long createdTime;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(createdTime);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(fileName);
            dest.writeString(mimeType);
        }

        public Attachment(){}

        public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };

        public Attachment(Parcel in) {
            createdTime = in.readLong();
            width = in.readInt();
            height = in.readInt();
            fileName = in.readString();
            mimeType = in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because the Parcel constructor calls super(in) before reading
        // anything of its own.
        super.writeToParcel(dest, flags);

        dest.writeParcelable(summary, 0);
        // Booleans travel as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (favorite ? 1 : 0));
        // Written with Java serialization, so these values must be Serializable; the constructor
        // casts each one back to its field type.
        dest.writeSerializable(carInfo);
        dest.writeSerializable(createdAt);
        dest.writeSerializable(updatedAt);
        dest.writeSerializable(owner);
        dest.writeSerializable(tags);
        // writeList tags each element with its type, so readArrayList needs ImageAttachment's
        // class loader to rebuild them.
        dest.writeList(images);
        dest.writeInt(sortOrder);
        dest.writeInt(pageIndex);
        dest.writeInt(pageSize);
        dest.writeInt(revision);

        // sparse array as count followed by key/list pairs
        int model = coordinatesBySet.size();
        dest.writeInt(model);
        // For example, keys 4 and 9 produce 2, 4, list, 9, list, with the keys in the ascending
        // order that SparseArray keeps.
        for(int i=0; i<model; ++i){
            int key = coordinatesBySet.keyAt(i);
            dest.writeInt(key);
            dest.writeList(coordinatesBySet.valueAt(i));
        }
        // Nested Parcelables are written with their class name, so readParcelable can rebuild them
        // with the matching loader.
        dest.writeParcelable(transform, 0);
        dest.writeSerializable(priceHistory);
        dest.writeString(manufactureDate);
        dest.writeInt(colorId);

        dest.writeString(color);
        dest.writeDouble(price);
        dest.writeInt(ridership);
        dest.writeInt(transmission);
        dest.writeString(title);
        dest.writeString(feature);
        dest.writeString(vin);
        dest.writeString(engineNumber);
        dest.writeString(registerDate);
        dest.writeInt(odometer);
        dest.writeString(plate);
        dest.writeLong(carId);
        dest.writeByte((byte) (forSale ? 1 : 0));
        dest.writeInt(reviewStatus);
        dest.writeInt(viewCount);
    }

    public CarSpecData() {}

    /**
     * Mirrors writeToParcel read for read; adding, removing or reordering a field in one method
     * without the other shifts every later value.
     */
    public CarSpecData(Parcel in) {
        super(in);
        summary = in.readParcelable(Attachment.class.getClassLoader());
        favorite = in.readByte() != 0;
        carInfo = (CarInfo)in.readSerializable();
        createdAt = (Timestamp)in.readSerializable();
        updatedAt = (Timestamp)in.readSerializable();
        owner = (Order)in.readSerializable();
        tags = (ArrayList<Integer>)in.readSerializable();
        images = in.readArrayList(ImageAttachment.class.getClassLoader());
        sortOrder = in.readInt();
        pageIndex = in.readInt();
        pageSize = in.readInt();
        revision = in.readInt();
        // A new object's array is already empty; clearing keeps the loop below as the only source
        // of entries.
        coordinatesBySet.clear();
        int size = in.readInt();
        // The count written first bounds the loop, and each pass reads one key and then its list,
        // as the writer paired them.
        for(int i=0; i<size; ++i) {
            int key = in.readInt();
            coordinatesBySet.put(key, in.readArrayList(Coordinate3D.class.getClassLoader()));
        }
        transform = in.readParcelable(Transform.class.getClassLoader());
        priceHistory = (ArrayList<ServiceReminder>)in.readSerializable();
        manufactureDate = in.readString();
        colorId = in.readInt();

        color = in.readString();
        price = in.readDouble();
        ridership = in.readInt();
        transmission = in.readInt();
        title = in.readString();
        feature = in.readString();
        vin = in.readString();
        engineNumber = in.readString();
        registerDate = in.readString();
        odometer = in.readInt();
        plate = in.readString();
        carId = in.readLong();
        forSale = in.readByte() != 0;
        reviewStatus = in.readInt();
        viewCount = in.readInt();
    }
}

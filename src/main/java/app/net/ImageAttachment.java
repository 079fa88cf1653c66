/*
 * Describes one image file by name, folder, MIME type and pixel size, and moves it through a
 * Parcel, writing fileName, mimeType, directory, width and height in the order the Parcel
 * constructor reads them.
 */
package app.net;

import android.os.Parcel;
import android.os.Parcelable;

public final class ImageAttachment implements Parcelable {
    public String fileName;
    public String mimeType = "image/jpeg";
    public String directory = null;
    public int width, height;

    /**
     * Joins directory and fileName with a slash and appends .jpeg regardless of mimeType, so
     * "cars" and "a1" give "cars/a1.jpeg", and a null directory gives "null/a1.jpeg".
     */
    public String getFilePath(){
        return directory + "/"+ fileName + ".jpeg";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(mimeType);
        dest.writeString(directory);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<ImageAttachment> CREATOR = new Creator<ImageAttachment>() {
        @Override
        public ImageAttachment createFromParcel(Parcel in) {
            return new ImageAttachment(in);
        }

        @Override
        public ImageAttachment[] newArray(int size) {
            return new ImageAttachment[size];
        }
    };

    public ImageAttachment(){
    }

    public ImageAttachment(Parcel in) {
        fileName = in.readString();
        mimeType = in.readString();
        directory = in.readString();
        width = in.readInt();
        height = in.readInt();
    }
}

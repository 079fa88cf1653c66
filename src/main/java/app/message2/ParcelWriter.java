/*
 * Writes each key/value pair it receives to a Parcel as two strings, key first, which is the order
 * ParcelMapFiller reads back; both kind branches write the same way.
 */
package app.message2;

import android.os.Parcel;

import java.util.function.BiConsumer;

public final class ParcelWriter implements BiConsumer {
    public final int kind;
    public final Parcel parcel;

    public ParcelWriter(Parcel out, int i) {
        this.kind = i;
        switch (this.kind) {
            case 0: {
                this.parcel = out;
                break;
            }
            default: {
                this.parcel = out;
                break;
            }
        }
    }

    @Override
    public final void accept(Object obj, Object obj1) {
        switch (this.kind) {
            case 0: {
                // Both arguments are cast to String, so any other type throws ClassCastException
                // before anything is written.
                String key = (String)obj;
                String value = (String)obj1;
                this.parcel.writeString(key);
                this.parcel.writeString(value);
                return;
            }
            default: {
                String key = (String)obj;
                String string3 = (String)obj1;
                this.parcel.writeString(key);
                this.parcel.writeString(string3);
            }
        }
    }
}

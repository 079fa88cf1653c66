/*
 * Reads one string key and one string value from a Parcel on each accept call and puts them into
 * the given map, in the key-then-value order ParcelWriter writes them. Both kind branches do the
 * same read, and a repeated key replaces the earlier value.
 */
package app.message2;

import android.os.Parcel;

import com.lorrinor.message.IMsgSyncServiceBinder;
import com.lorrinor.message.IMsgSyncServiceCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

public final class ParcelMapFiller implements IntConsumer {
    public final int kind;
    public final Parcel parcel;
    public final Map map;

    public ParcelMapFiller(Parcel in, HashMap map, int i) {
        this.kind = i;
        switch (this.kind) {
            case 0: {
                this.parcel = in;
                this.map = map;
                break;
            }
            default: {
                this.parcel = in;
                this.map = map;
                break;
            }
        }
    }

    @Override
    public final void accept(int i) {
        switch (this.kind) {
            case 0: {
                int n = IMsgSyncServiceBinder.Stub.transactionBase;
                // Each call consumes exactly two strings, so calling it n times reads n pairs.
                this.map.put(this.parcel.readString(), this.parcel.readString());
                return;
            }
            default: {
                int n2 = IMsgSyncServiceCallback.Stub.transactionBase;
                this.map.put(this.parcel.readString(), this.parcel.readString());
                return;
            }
        }
    }
}

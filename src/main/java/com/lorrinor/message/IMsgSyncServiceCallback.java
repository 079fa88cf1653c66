package com.lorrinor.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * The events {@link MsgSyncService} sends to its registered callbacks, in the shape of an AIDL
 * interface. They are called on the service's threads.
 */
public interface IMsgSyncServiceCallback extends IInterface {
    /** A polling pass finished; changed is true when messages or notifications came in. */
    void onSyncStateChanged(boolean changed) throws RemoteException;

    /** A push message arrived (title, body, data pairs). */
    void onMessageReceived(String title, String body, Map<String, String> data) throws RemoteException;

    abstract class Stub extends Binder implements IMsgSyncServiceCallback {
        public static final int transactionBase = IBinder.FIRST_CALL_TRANSACTION;

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

package com.lorrinor.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * The binder interface of {@link MsgSyncService}, in the shape of an AIDL interface. The service
 * runs in the app's own process, so {@link Stub} is a local Binder and {@link Stub#asInterface}
 * only casts it; nothing is marshalled.
 */
public interface IMsgSyncServiceBinder extends IInterface {
    /** Hands a push message (title, body, data pairs) to the registered callbacks. */
    void showNotification(String title, String body, Map<String, String> data) throws RemoteException;

    /** Turns the polling of messages and notifications on (signed in) or off. */
    void setSyncEnabled(boolean enabled) throws RemoteException;

    /** Cuts the wait before the next polling pass short. */
    void startSync() throws RemoteException;

    /** Asks for a full pass (members again) next. */
    void stopSync() throws RemoteException;

    void registerCallback(IMsgSyncServiceCallback callback) throws RemoteException;

    void unregisterCallback(IMsgSyncServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IMsgSyncServiceBinder {
        public static final int transactionBase = IBinder.FIRST_CALL_TRANSACTION;

        /** The binder the service returned, as this interface; null when there is none. */
        public static IMsgSyncServiceBinder asInterface(IBinder binder) {
            if (binder instanceof IMsgSyncServiceBinder) {
                return (IMsgSyncServiceBinder) binder;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

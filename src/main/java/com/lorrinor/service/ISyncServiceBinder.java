package com.lorrinor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of {@link SyncService}, in the shape of an AIDL interface. The service runs
 * in the app's own process, so {@link Stub} is a local Binder and {@link Stub#asInterface} only
 * casts it; nothing is marshalled.
 */
public interface ISyncServiceBinder extends IInterface {
    /** Adds a callback that receives the sync events. */
    void registerCallback(ISyncServiceCallback callback) throws RemoteException;

    void unregisterCallback(ISyncServiceCallback callback) throws RemoteException;

    /** Starts a synchronization on the service's thread, unless one is running. */
    void requestSync() throws RemoteException;

    /** Tells the registered callbacks that a sync was asked for (sent after a sign-in). */
    void startSync() throws RemoteException;

    /** Wipes the local data (sign-out); the callbacks then get onError. */
    void stopSync() throws RemoteException;

    boolean isSyncing() throws RemoteException;

    abstract class Stub extends Binder implements ISyncServiceBinder {
        /** The binder the service returned, as this interface; null when there is none. */
        public static ISyncServiceBinder asInterface(IBinder binder) {
            if (binder instanceof ISyncServiceBinder) {
                return (ISyncServiceBinder) binder;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

package com.lorrinor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The events {@link SyncService} sends to its registered callbacks, in the shape of an AIDL
 * interface. They are called on the service's sync thread.
 */
public interface ISyncServiceCallback extends IInterface {
    /** A synchronization has started. */
    void onStart() throws RemoteException;

    /** A synchronization failed; the code is -1 to -6 (see SyncService.SyncTask). */
    void onProgress(int code) throws RemoteException;

    /** A synchronization finished; changed is true when data was added or updated. */
    void onStateChanged(boolean changed) throws RemoteException;

    /** The local data was wiped after a sign-out. */
    void onError() throws RemoteException;

    /** A sync was asked for through startSync (after a sign-in). */
    void onSyncRequested() throws RemoteException;

    abstract class Stub extends Binder implements ISyncServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

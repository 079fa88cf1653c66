package com.lorrinor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

/**
 * Binds {@link SyncService} for a screen, registers a callback with it and forwards the sync
 * events to a {@link ReadyListener} on the UI thread.
 */
public class SyncClient {
    public final Context context;
    /** The service's binder once connected, else null. */
    public ISyncServiceBinder binder;
    public ReadyListener listener;
    public final SyncCallback callback = new SyncCallback(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean bound = false;
    /** A sync asked for before the service was connected; it is requested on connection. */
    public boolean syncPending = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = ISyncServiceBinder.Stub.asInterface(service);
            if (binder == null) {
                return;
            }
            try {
                binder.registerCallback(callback);
                if (syncPending) {
                    syncPending = false;
                    binder.requestSync();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    public SyncClient(Context context) {
        this.context = context;
    }

    /** Binds the service; the listener may be null when the owner only requests syncs. */
    public void bind(ReadyListener listener) {
        this.listener = listener;
        Intent intent = new Intent(context, SyncService.class);
        intent.setPackage(context.getPackageName());
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        listener = null;
        if (binder != null) {
            try {
                binder.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            binder = null;
        }
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }

    /**
     * Requests a synchronization now (after local data changed or a sign-in). Before the service
     * is connected the request waits for the connection.
     */
    public void pauseSync() {
        if (binder == null) {
            syncPending = true;
            return;
        }
        try {
            binder.requestSync();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback registered with the service. It is called on the service's thread and posts
     * each event to the listener on the UI thread; the listener is read when the event runs.
     */
    public static final class SyncCallback extends ISyncServiceCallback.Stub {
        public final SyncClient client;

        public SyncCallback(SyncClient client) {
            this.client = client;
        }

        @Override
        public void onStart() {
            client.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (client.listener != null) client.listener.onSyncBegin();
                }
            });
        }

        @Override
        public void onProgress(final int code) {
            if (code >= 0) {
                return;
            }
            client.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (client.listener != null) client.listener.onSyncError(code);
                }
            });
        }

        @Override
        public void onStateChanged(final boolean changed) {
            client.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (client.listener != null) client.listener.onSyncComplete(changed);
                }
            });
        }

        @Override
        public void onError() {
            client.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (client.listener != null) client.listener.onSignedOut();
                }
            });
        }

        @Override
        public void onSyncRequested() {
            client.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (client.listener != null) client.listener.onSignedIn();
                }
            });
        }
    }
}

package com.lorrinor.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.Map;

import app.config.ConfigClient;

/**
 * Binds {@link MsgSyncService} for a screen, registers a callback with it and forwards its events
 * to a {@link MessageListener} on the UI thread.
 */
public class MsgSyncClient {
    /** What a MsgSyncClient tells its owner, on the UI thread. */
    public interface MessageListener {
        /** The client is connected; {@link MsgSyncClient#service} is set. */
        void onConnected();

        void onDisconnected();

        /** A push message arrived (title, body, data pairs). */
        void onMessageReceived(String title, String body, Map<String, String> data);

        /** A polling pass finished; changed is true when messages or notifications came in. */
        void onSyncStateChanged(boolean changed);
    }

    public final Context context;
    /** The service's binder once connected, else null. */
    public IMsgSyncServiceBinder service;
    public MessageListener listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean bound = false;
    /** The polling state asked for through setSyncEnabled; null until asked. */
    public Boolean syncEnabled = null;

    public final IMsgSyncServiceCallback callback = new IMsgSyncServiceCallback.Stub() {
        @Override
        public void onSyncStateChanged(final boolean changed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onSyncStateChanged(changed);
                }
            });
        }

        @Override
        public void onMessageReceived(final String title, final String body, final Map<String, String> data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onMessageReceived(title, body, data);
                }
            });
        }
    };

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IMsgSyncServiceBinder.Stub.asInterface(binder);
            if (service == null) {
                return;
            }
            try {
                service.registerCallback(callback);
                // Polling runs while someone is signed in, unless the owner asked otherwise.
                service.setSyncEnabled(syncEnabled != null ? syncEnabled : ConfigClient.instance.hasUserInfo());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    };

    public MsgSyncClient(Context context) {
        this.context = context;
    }

    public void bind(MessageListener listener) {
        this.listener = listener;
        Intent intent = new Intent(context, MsgSyncService.class);
        intent.setPackage(context.getPackageName());
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        listener = null;
        if (service != null) {
            try {
                service.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            service = null;
        }
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }

    /** Turns polling on or off now, or when the service connects. */
    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
        if (service == null) {
            return;
        }
        try {
            service.setSyncEnabled(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

package com.lorrinor.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.config.ConfigClient;
import app.json.ServerApi;
import app.net.ApiClient;

/**
 * Receives the push messages and the push token. The token is sent to the server for the
 * signed-in user (Notification?M=PutPushToken) and then kept under "PushNotificationToken". A
 * message is kept in {@link FCMReceiver#messages} and handed to {@link MsgSyncService}, whose
 * callbacks show it.
 */
public class FCMService extends FirebaseMessagingService {
    public static final String TOKEN_KEY = "PushNotificationToken";

    /** Gets the current token and sends it if the signed-in user does not have it yet. */
    public static void fetchToken(Context context) {
        final Context appContext = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                sendToken(appContext, token);
            }
        });
    }

    /** Drops the token (sign-in or sign-out); the next fetchToken gets and sends a new one. */
    public static void clearToken() {
        ConfigClient.instance.remove(TOKEN_KEY);
        FirebaseMessaging.getInstance().deleteToken();
    }

    /** Sends the token on a background thread and keeps it once the server took it. */
    public static void sendToken(final Context context, final String token) {
        final ConfigClient config = ConfigClient.instance;
        if (token == null || !config.hasUserInfo() || token.equals(config.getString(TOKEN_KEY))) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.putPushToken(new ApiClient(context), token);
                    config.putString(TOKEN_KEY, token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "PushToken").start();
    }

    @Override
    public void onNewToken(String token) {
        sendToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String id = message.getMessageId();
        if (id != null) {
            FCMReceiver.messages.put(id, message);
        }

        final Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : data.get("title");
        String body = notification != null ? notification.getBody() : data.get("body");
        final String messageTitle = title != null ? title : "";
        final String messageBody = body != null ? body : "";

        // The application context keeps the binding after this service stops.
        final Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, MsgSyncService.class);
        intent.setPackage(appContext.getPackageName());
        appContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IMsgSyncServiceBinder service = IMsgSyncServiceBinder.Stub.asInterface(binder);
                if (service != null) {
                    try {
                        service.showNotification(messageTitle, messageBody, data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}

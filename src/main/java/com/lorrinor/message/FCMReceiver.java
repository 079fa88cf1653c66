package com.lorrinor.message;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push messages received while the app runs, by google.message_id, so that the tap that opens
 * the app can read its message (MessageOpenAppHandler takes it out).
 */
public final class FCMReceiver {
    public static final Map<String, RemoteMessage> messages = new ConcurrentHashMap<>();

    private FCMReceiver() {
    }
}

package com.lorrinor;

import android.app.Activity;

import io.flutter.embedding.android.FlutterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the program under Robolectric and plays the Flutter host's
 * part. System properties: "activity" (default com.lorrinor.activity.MainActivity; also
 * com.lorrinor.Main or com.lorrinor.Launcher) and "calls", channel calls separated by ";;", each
 * "Method {json arguments}". It prints each reply and the texts of the screen that results.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    @Test
    public void run() throws Exception {
        Class<?> cls = Class.forName(System.getProperty("activity", "com.lorrinor.activity.MainActivity"));
        Dart.bindServices();
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup().get();
        Dart.idle(200);
        System.out.println("== started " + cls.getName());
        print(activity);
        String calls = System.getProperty("calls", "").trim();
        if (calls.isEmpty()) return;
        for (String call : calls.split(";;")) {
            call = call.trim();
            int space = call.indexOf(' ');
            String method = space < 0 ? call : call.substring(0, space);
            Object arguments = space < 0 ? null : Dart.fromJson(new JSONObject(call.substring(space + 1)));
            System.out.println("== call " + call);
            System.out.println("reply: " + Dart.call((FlutterActivity) activity, method, arguments));
            for (Activity next; (next = Dart.startNext()) != null; ) {
                System.out.println("== screen " + next.getClass().getName());
                print(next);
            }
        }
    }

    private static void print(Activity activity) {
        // Let the screen's delayed work (pages posted for later) run as the device's clock would.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Dart.idle(200);
        for (String text : Dart.texts(activity)) System.out.println("  " + text);
    }
}

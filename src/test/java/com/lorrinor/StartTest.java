/*
 * Checks that the app starts under Robolectric and its native channel answers. The application and
 * ConfigClient.instance exist before any activity is built, and MainActivity comes up with a
 * Flutter engine. A SharedPreferences Put followed by a Get on the same key shows that values make
 * the round trip through the channel handler. A method name with no handler gets the
 * notImplemented reply.
 */
package com.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorrinor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.config.ConfigClient;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appAndMainActivityStartAndTheNativeChannelAnswers() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(ConfigClient.instance);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getFlutterEngine());

        Map<String, Object> put = new HashMap<>();
        put.put("Method", "Put");
        put.put("Type", "String");
        put.put("Key", "Greeting");
        put.put("Value", "hello");
        assertEquals("success", Dart.call(activity, "SharedPreferences", put).kind);

        Map<String, Object> get = new HashMap<>();
        get.put("Method", "Get");
        get.put("Type", "String");
        get.put("Key", "Greeting");
        Dart.Reply reply = Dart.call(activity, "SharedPreferences", get);
        // The Get reply's value is a map, and the stored string sits under its "Result" entry, not
        // as the bare value.
        assertEquals("hello", ((Map<?, ?>) reply.value).get("Result"));

        assertEquals("notImplemented", Dart.call(activity, "NoSuchMethod", null).kind);
    }
}

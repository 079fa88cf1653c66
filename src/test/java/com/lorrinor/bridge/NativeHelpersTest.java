/*
 * Calls the native bridge through Dart.call on a started MainActivity and checks its replies.
 * Covered are the SharedPreferences channel (Put, Get and ContainsKey for Long, Bool and Bytes),
 * the one-time move of old settings and the stored account into the current store, ImageHandle's
 * PNG answer, and the CookieManager and ServerHandle calls after a bridge sign-up. The helpers
 * build the argument maps from key/value pairs and unwrap the "Result" entry of a "success" reply,
 * failing the test on any other kind. Each test starts with a new stub server and a reset static
 * ApiClient session.
 */
package com.lorrinor.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.lorrinor.Dart;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.util.ConfigureProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.database.CarDatabase;
import app.net.ApiClient;
import stubserver.StubServer;

/** The settings store bridge, and the drawable, cookie and server helpers Dart calls. */
@RunWith(RobolectricTestRunner.class)
public class NativeHelpersTest {
    private StubServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = Dart.startServer();
        // The session is static: an earlier test's handshake with another server must not count here.
        ApiClient.authenticated = false;
        ApiClient.lastAuthTime = 0;
        // The cookie manager may not exist yet; when it does, its cookies are cleared so the SID
        // seen later comes from this test's sign-up.
        if (ApiClient.cookieManager != null) ApiClient.cookieManager.getCookieStore().removeAll();
        // The activity is built only after the reset, so it starts without a session.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void settingsPutThenGetEachTypeAndContainsKey() {
        // The -1 byte checks that a negative byte survives the round trip unchanged.
        byte[] bytes = {1, 2, 3, -1};
        put("Long", "CurrentCarId", 42L);
        put("Bool", "Introduction", false);
        put("Bytes", "Photo", bytes);
        assertEquals(42L, get("Long", "CurrentCarId"));
        assertEquals(false, get("Bool", "Introduction"));
        assertArrayEquals(bytes, (byte[]) get("Bytes", "Photo"));
        // A missing key is still a "success" reply, with false as its result.
        assertEquals(false, result(Dart.call(main, "SharedPreferences", args("Method", "ContainsKey", "Key", "NoSuchKey"))));
    }

    @Test
    public void firstStartMovesTheOldSettingsAndAccountOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // A device with the old version's settings and account, on the first start of this one.
        context.getSharedPreferences("iknow99_v3", Context.MODE_PRIVATE).edit().clear().commit();
        // The old store gets its MagicCode entry and two values the test reads back under the same
        // keys.
        context.getSharedPreferences("iknow99_v2", Context.MODE_PRIVATE).edit()
                .putInt("MagicCode", 20151110).putLong("CurrentCarId", 7).putBoolean("Introduction", false).commit();
        CarDatabase database = new CarDatabase(context);
        database.open();
        ContentValues row = new ContentValues();
        row.put("Key", "UserInfo");
        row.put("Value", "{\"Email\":\"old@x.example\"}");
        // The account lives as a UserInfo row in the System table of the car database, not in the
        // old settings.
        database.db.insert("System", null, row);
        database.close();
        // Creating the provider under its authority is what moves the old data; every read below
        // comes after it.
        Robolectric.setupContentProvider(ConfigureProvider.class, "com.lorrinor.configure");

        assertEquals(7L, get("Long", "CurrentCarId"));
        assertEquals(false, get("Bool", "Introduction"));
        // The moved account comes back as bytes: the UTF-8 encoding of the same JSON text.
        assertEquals("{\"Email\":\"old@x.example\"}", new String((byte[]) get("Bytes", "UserInfo"), StandardCharsets.UTF_8));
    }

    @Test
    public void imageHandleAnswersADrawableAsPng() {
        Map<?, ?> image = (Map<?, ?>) Dart.call(main, "ImageHandle", args("Name", "engine_oil")).value;
        byte[] png = (byte[]) image.get("Data");
        // Bytes 1 to 3 of any PNG signature are the ASCII letters "PNG", so this checks the
        // encoding without decoding the image.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(1.0, image.get("Scale"));
    }

    @Test
    public void cookieAndServerCallsRunOnTheSignedInSession() {
        // The sign-up goes through the bridge, so the cookies and server calls below share its
        // session.
        assertEquals("success", Dart.call(main, "SignUpWithAccount",
                args("Email", "ann@x.example", "Password", "pass1", "Nickname", "Ann")).kind);

        Map<?, ?> cookies = (Map<?, ?>) result(Dart.call(main, "CookieManager", null));
        assertTrue(cookies.toString(), cookies.get("SID") instanceof String);

        // ServerHandle answers the raw response body as bytes; the profile body contains the
        // signed-up address.
        String profile = new String((byte[]) result(Dart.call(main, "ServerHandle", args("Route", "Profile"))), StandardCharsets.UTF_8);
        assertTrue(profile, profile.contains("ann@x.example"));

        // An unknown route is an "error" reply carrying an error code as a string, not an
        // exception.
        Dart.Reply unknown = Dart.call(main, "ServerHandle", args("Route", "NoSuchRoute"));
        assertEquals("error", unknown.kind);
        assertEquals("-10005", unknown.errorCode);
    }

    /**
     * Put must answer true as its result, or the test fails here.
     */
    private void put(String type, String key, Object value) {
        assertEquals(true, result(Dart.call(main, "SharedPreferences", args("Method", "Put", "Type", type, "Key", key, "Value", value))));
    }

    private Object get(String type, String key) {
        return result(Dart.call(main, "SharedPreferences", args("Method", "Get", "Type", type, "Key", key)));
    }

    /**
     * Fails with the whole reply as message unless its kind is "success"; then returns the
     * "Result" entry of the reply's value map.
     */
    private static Object result(Dart.Reply reply) {
        assertEquals(reply.toString(), "success", reply.kind);
        return ((Map<?, ?>) reply.value).get("Result");
    }

    /**
     * Pairs alternate key then value, for example ("Route", "Profile") gives {Route=Profile}; an
     * odd count throws on the last key, and a repeated key keeps its later value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
}

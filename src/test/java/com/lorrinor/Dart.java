package com.lorrinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import app.json.RequestWriter;
import app.model.CarProperty;
import app.net.ApiClient;
import app.parser.CarListReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays Dart's part for the tests and the start runner: sends a method call on the native channel
 * of a started Flutter activity, waits for the reply while the main looper runs, and reads screens.
 */
public final class Dart {
    public static final String CHANNEL = "plugins.lorrinor.com/native_method_plugin";

    /** The reply of one call: "success", "error" or "notImplemented", with its value. */
    public static final class Reply {
        public String kind;
        public Object value;
        public String errorCode, errorMessage;

        @Override
        public String toString() {
            if ("error".equals(kind)) return "error " + errorCode + " " + errorMessage;
            return kind + (value == null ? "" : " " + show(value));
        }
    }

    /** The server stand-in on a free port of this machine, with the app's server setting pointed at it. */
    public static stubserver.StubServer startServer() throws java.io.IOException {
        stubserver.StubServer server = stubserver.StubServer.start(0);
        System.setProperty("lorrinor.server", "http://127.0.0.1:" + server.port());
        return server;
    }

    /**
     * Brings the signed-in account to forum level 1 the server's way: a car and 30 car records in one
     * MultiPut (one experience each). The app holds the new experience after its next sign-in.
     */
    public static void raiseToLevelOne(android.content.Context context, String plate) throws Exception {
        CarProperty car = new CarProperty();
        car.carInfoId = 102;
        car.plate = plate;
        long carId = createCar(context, car).cars.get(0).id;
        RequestWriter forms = new RequestWriter();
        forms.beginRequest();
        forms.writer.name("MultiPut").beginArray();
        for (int i = 0; i < 30; i++) forms.writer.beginObject().name("Type").value(0).endObject();
        forms.writer.endArray();
        forms.endRequest();
        new ApiClient(context).postJson("PutCarForm?Id=" + carId, forms, true).getInputStream().close();
    }

    /** Creates the car at the server for the signed-in account (CarProperty?M=Create); returns the server's answer. */
    public static CarListReader createCar(android.content.Context context, CarProperty car) throws Exception {
        RequestWriter create = new RequestWriter();
        create.beginRequest();
        create.writer.name("Put");
        create.writeCarInfo(car);
        create.endRequest();
        try (BufferedInputStream in = new BufferedInputStream(new ApiClient(context)
                .postJson("CarProperty?M=Create", create, true).getInputStream())) {
            return new CarListReader(in);
        }
    }

    public static Reply call(FlutterActivity activity, String method, Object arguments) {
        final Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { reply.value = result; reply.kind = "success"; }
            @Override public void error(String code, String message, Object details) {
                reply.errorCode = code; reply.errorMessage = message; reply.kind = "error";
            }
            @Override public void notImplemented() { reply.kind = "notImplemented"; }
        });
        long end = System.currentTimeMillis() + 30000;
        while (reply.kind == null && System.currentTimeMillis() < end) idle(50);
        return reply;
    }

    /**
     * Android's part for bound services: from now on a bindService to a service the manifest
     * declares creates that service and connects to the binder its onBind returns (Robolectric
     * otherwise connects nothing). Call it before starting an activity that binds services.
     */
    public static void bindServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Runs the main looper, letting background work post back for about ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the app last asked for, if any. */
    public static Activity startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            idle(100);
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fragment a navigation activity shows now: the last one its NavHostFragment holds. */
    public static Fragment current(FragmentActivity activity) {
        List<Fragment> shown = activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments();
        return shown.get(shown.size() - 1);
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        if (activity.getTitle() != null) out.add(activity.getTitle().toString());
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** JSON text to channel arguments; a string "bytes:<base64>" stands for a byte array. */
    public static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> m = new HashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); m.put(key, fromJson(o.get(key))); }
            return m;
        }
        if (json instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) l.add(fromJson(((JSONArray) json).get(i)));
            return l;
        }
        if (json instanceof String && ((String) json).startsWith("bytes:")) {
            return Base64.getDecoder().decode(((String) json).substring(6));
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String show(Object v) {
        if (v instanceof byte[]) return "bytes:" + Base64.getEncoder().encodeToString((byte[]) v);
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(e.getKey()).append('=').append(show(e.getValue()));
            }
            return sb.append('}').toString();
        }
        return String.valueOf(v);
    }
}

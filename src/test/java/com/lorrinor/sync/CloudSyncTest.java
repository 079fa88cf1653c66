/*
 * Runs the app end to end under Robolectric against a local StubServer, playing the Dart side
 * through Dart.call and a listener on the sync event channel. Each test first signs an account up
 * through ApiClient and stores its user info in ConfigClient. The first test writes rows straight
 * into CarDatabase, syncs, wipes local storage to act as a second install, syncs again, then stops
 * sync. The second test starts MainActivity and checks the push token, an incoming push and a tap
 * on it. Started controllers and the single activity that syncThroughDart reuses are shared state,
 * torn down in @After.
 */
package com.lorrinor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.message.FCMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.account.FuelEntry;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.json.RequestWriter;
import app.model.CarProperty;
import app.model.CarItem;
import app.model.CarStatus;
import app.net.ApiClient;
import app.parser.CarInfoListParser;
import app.parser.CarListReader;
import io.flutter.plugin.common.EventChannel;
import stubserver.StubServer;

/** Cloud sync of car data between two installs, sign-out wipe, push token, message and tap. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private StubServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // The server is started before services are bound, and a fresh one is made for every test.
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        Dart.bindServices();
    }

    @After
    public void stopAppAndServer() {
        // Stopping the activities unbinds the services, which ends their threads.
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
        server.stop();
    }

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private MainActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume before it is recorded and
        // returned.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(c);
        Dart.idle(200);
        return c.get();
    }

    @Test
    public void carAndFuelUpReachASecondInstallAndSignOutWipesThem() throws Exception {
        // First install: sign up, add a car (server create, then CarDatabase's saves) and a fuel-up.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        CarProperty car = new CarProperty();
        car.carInfoId = 102;
        car.plate = "ABC-1234";
        car.odometer = 12000;
        // The car is created on the server first; the cars it returns are what gets saved locally
        // below.
        CarListReader created = Dart.createCar(context, car);
        ArrayList<Long> infoIds = new ArrayList<>();
        infoIds.add(102L);
        RequestWriter get = new RequestWriter();
        get.writeMultiGetIds(infoIds);
        // Fetches the car's info record by multi-get for id 102, the carInfoId set above, so the
        // local database holds the info as well as the car.
        CarInfoListParser infos = new CarInfoListParser(read(new ApiClient(context).postJson("CarInfo?M=Multiget", get, true)));
        // Try-with-resources closes the database before the sync starts.
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            db.saveCarInfos(infos.carInfos);
            db.saveCarProperties(created.cars);
            // Form type 2 yields a FuelEntry, as the cast requires; the later Type=2 query depends
            // on it.
            FuelEntry fuel = (FuelEntry) db.createForm(db.getAllCarProperties().get(0), 2);
            fuel.score = 12400;
            fuel.fuelAmount = 35.5;
            fuel.totalCost = 1200;
            fuel.notifyEnabled = true; // Dirty: a new local record
            fuel.updateSummary();
            CarItem photo = new CarItem(); // a receipt photo: UUID, size, MIME type, title
            photo.idKey = "receipt-1";
            photo.size = 4;
            photo.value = "image/jpeg";
            photo.name = "Receipt";
            fuel.addItem(photo);
            // The file name is the photo's idKey plus .jpeg, and its 4 bytes match photo.size = 4.
            Files.write(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "receipt-1.jpeg").toPath(), new byte[] {1, 2, 3, 4});
            ArrayList<CarStatus> forms = new ArrayList<>();
            forms.add(fuel);
            db.insertForms(forms);
        }
        assertEquals("[Sync Begin, Sync Complete]", syncThroughDart().toString());
        // The sync must have cleared the dirty mark on the new fuel-up, and no form may be left
        // with Id 0.
        assertEquals(0, count("SELECT COUNT(*) FROM CarForm WHERE Dirty=1 OR Id=0"));
        // The receipt photo written above must now be marked uploaded.
        assertEquals(1, count("SELECT COUNT(*) FROM CarFormAttachment WHERE Uploaded=1"));

        // Second install: empty database and settings, the same account signed in again, synced.
        context.deleteDatabase("iknow99_v2.db");
        // Both preference files are cleared and the session is dropped, so the second sign-in
        // starts from nothing local.
        context.getSharedPreferences("iknow99_v3", 0).edit().clear().commit();
        context.getSharedPreferences("iknow99_v2", 0).edit().clear().commit();
        ApiClient.clearSession();
        // Proves the wipe worked, so the car found after the next sync can only have come from the
        // server.
        assertEquals(0, count("SELECT COUNT(*) FROM CarProperty"));
        ConfigClient.instance.putUserInfo(new ApiClient(context).signIn("ann@x.example", "pass1", null).getUserInfo());
        // activity is already set, so this sync reuses the first install's activity rather than
        // starting a new one.
        assertEquals("[Sync Begin, Sync Complete]", syncThroughDart().toString());
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            ArrayList<CarPropertyObject> cars = db.getAllCarProperties();
            assertEquals(1, cars.size());
            assertEquals("ABC-1234", cars.get(0).plate);
        }
        // The values set on the fuel-up must come back in these columns: score 12400 as Odometer,
        // fuelAmount 35.5 as Quantity, totalCost 1200 as UnitPrice, and the type 2 passed to
        // createForm as Type.
        assertEquals(1, count("SELECT COUNT(*) FROM CarForm JOIN CarFuel ON CarFuel.CarFormNo=CarForm.No"
                + " WHERE Type=2 AND Odometer=12400 AND Quantity=35.5 AND UnitPrice=1200"));
        assertEquals(1, count("SELECT COUNT(*) FROM CarFormAttachment WHERE UUID='receipt-1' AND Title='Receipt'"));

        // Sign-out: the service wipes the local tables and Dart hears SignOut.
        List<String> events = listen(activity);
        // Depends on syncThroughDart having set activity; run alone, this line would meet a null
        // activity.
        activity.syncService.binder.stopSync();
        // Waits at most 200 rounds of 50 ms for the sign-out event.
        for (int i = 0; i < 200 && !events.contains("Sync SignOut"); i++) Dart.idle(50);
        assertEquals("[Sync SignOut]", events.toString());
        // The four counts are summed, so a row left in any one table fails the test.
        assertEquals(0, count("SELECT COUNT(*) FROM CarProperty") + count("SELECT COUNT(*) FROM CarInfo")
                + count("SELECT COUNT(*) FROM CarForm") + count("SELECT COUNT(*) FROM CarFuel"));
    }

    @Test
    public void pushTokenIsSentAndAPushReachesDartAndItsTapOpensTheChat() throws Exception {
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Bo", "bo@x.example", "pass1").getUserInfo());
        MainActivity main = start(null);
        // Waits at most 100 rounds of 50 ms for the token to be stored under
        // PushNotificationToken.
        for (int i = 0; i < 100 && ConfigClient.instance.getString("PushNotificationToken") == null; i++) Dart.idle(50);
        assertTrue(ConfigClient.instance.getString("PushNotificationToken").startsWith("standin-"));

        Bundle push = new Bundle();
        push.putString("google.message_id", "m1");
        push.putString("gcm.n.title", "Ann");
        push.putString("gcm.n.body", "Is the car still for sale?");
        push.putString("type", "chat");
        List<String> events = listen(main);
        // The message is handed straight to a service built by Robolectric, with no delivery
        // through Firebase.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(push));
        for (int i = 0; i < 100 && events.isEmpty(); i++) Dart.idle(50);
        // Follows the format of listen: event, status, then the notification title.
        assertEquals("[CloudMessage Receive Ann]", events.toString());

        // The tap opens the app with the push's extras: the chat screen opens, Dart reads the push.
        MainActivity tapped = start(new Intent(context, MainActivity.class).putExtras(push));
        // The tapped start must have launched NavigationActivity; the default 0 makes a missing
        // StartDestination extra fail.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.id.messagem, next.getIntExtra("StartDestination", 0));
        // MessageOpenApp gives Dart the push: gcm.n.body comes back as Body, and the custom key
        // type sits inside Data.
        Map<?, ?> opened = (Map<?, ?>) Dart.call(tapped, "MessageOpenApp", null).value;
        assertEquals("Is the car still for sale?", opened.get("Body"));
        assertEquals("chat", ((Map<?, ?>) opened.get("Data")).get("type"));
    }

    private MainActivity activity;

    /** Starts the app (once), then plays Dart: ServerSyncHandle Sync; returns the events heard. */
    private List<String> syncThroughDart() {
        // Starts the activity only on the first call, so both syncs share one activity and its
        // services.
        if (activity == null) activity = start(null);
        List<String> events = listen(activity);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("Action", "Sync");
        assertEquals(true, ((Map<?, ?>) Dart.call(activity, "ServerSyncHandle", arguments).value).get("Result"));
        // Stops after Sync Complete or after any two events, at most 300 rounds of 50 ms, so an
        // early error shows up in the returned list.
        for (int i = 0; i < 300 && !events.contains("Sync Complete") && events.size() < 2; i++) Dart.idle(50);
        return events;
    }

    /** Listens on the sync event channel as Dart does; keeps "Event Status [Title]" of each event. */
    private static List<String> listen(MainActivity activity) {
        final List<String> events = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().listen("plugins.lorrinor.com/sync_event", null, new EventChannel.EventSink() {
            @Override public void success(Object event) {
                Map<?, ?> map = (Map<?, ?>) event;
                // For example {Event: Sync, Status: Begin} becomes "Sync Begin"; a Title, when
                // present, is appended after one more space.
                events.add(map.get("Event") + " " + map.get("Status") + (map.containsKey("Title") ? " " + map.get("Title") : ""));
            }
            // Errors are recorded as text, so they appear in the list the tests compare.
            @Override public void error(String code, String message, Object details) { events.add("error " + message); }
            @Override public void endOfStream() {}
        });
        return events;
    }

    private BufferedInputStream read(HttpURLConnection connection) throws Exception {
        return new BufferedInputStream(connection.getInputStream());
    }

    private int count(String sql) {
        // Opens a new CarDatabase for every query, so each count reads the state left after the
        // other connections closed.
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            try (Cursor c = db.db.rawQuery(sql, null)) {
                // Gives -1 when the query returns no row.
                return c.moveToNext() ? c.getInt(0) : -1;
            }
        }
    }
}

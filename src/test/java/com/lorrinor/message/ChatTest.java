/*
 * Plays a buyer and a seller on two devices in turn under Robolectric against a fresh stub server,
 * and also checks the notification inbox and a store card in a chat room. One process stands in
 * for both devices: switchDevice swaps the app's database file and ends the session, and close
 * waits until the message sync thread has ended before the other user signs in. Screens are opened
 * through open, which starts NavigationActivity at a navigation destination. Progress is checked
 * mostly through the local database with waitFor and count, which poll until a SQL count matches,
 * because the sync runs on its own thread.
 */
package com.lorrinor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lorrinor.Dart.current;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.lorlaVo.LorlaVoInfoFragment;
import com.lorrinor.fragments.message.MessageFragment;
import com.lorrinor.fragments.message.MessageRoomFragment;
import com.lorrinor.fragments.notification.NotificationFragment;
import com.lorrinor.message.MsgSyncService;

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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import app.config.ConfigClient;
import app.database.CarDatabase;
import app.json.RequestWriter;
import app.message.StoreMessageViewHolder;
import app.net.ApiClient;
import app.net.CarSpecData;
import app.parser.SaleCarDetailReader;
import app.model.CarProperty;
import app.model.MemberInfo;
import app.model.StoreMessage;
import stubserver.StubServer;

/**
 * Chat between a buyer and a seller started from a sale listing, and the notification inbox.
 * Two devices are played one after the other: each has its own database file and session.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * DB names the file that switchDevice copies and deletes; it must be the file the app's
     * database uses, or the swap would leave each user's messages in place.
     */
    private static final String DB = "iknow99_v2.db";
    private StubServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        // Services are bound after the server is up and before any test opens a screen that starts
        // the message sync.
        Dart.bindServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void buyerAsksAboutAListingAndTheSellerAnswers() throws Exception {
        // Bo lists the car first, so the clearSession below ends his session before Ann signs up.
        long carId = sellerListsACar();

        // Ann's device: the listing page, its chat button opens the room with the goods card.
        ApiClient.clearSession();
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        CarSpecData listing;
        // The listing is fetched and parsed the way the listing page expects it, then passed in
        // through newArguments.
        try (BufferedInputStream in = new BufferedInputStream(new ApiClient(context)
                .postForm("LorlaVo?M=GetSaleInfo&CarId=" + carId, null, true).getInputStream())) {
            listing = new SaleCarDetailReader(in).car;
        }
        ActivityController<NavigationActivity> ann = open(R.id.sale_car_info, LorlaVoInfoFragment.newArguments(listing, true));
        ann.get().findViewById(R.id.online_message).performClick();
        Dart.idle(1500);
        MessageRoomFragment room = (MessageRoomFragment) current(ann.get());
        // The room opened from the listing is with the seller, Bo.
        assertEquals("Bo", room.memberInfo.nickname);

        // A blank message is not sent; the question goes out with the card.
        room.messageEditText.setText("   ");
        room.getView().findViewById(R.id.message_send).performClick();
        // The count runs straight after the click with no idle; a blank text is refused before any
        // row is written.
        assertEquals(0, count("SELECT COUNT(*) FROM Message"));
        room.messageEditText.setText("Is it still for sale?");
        room.getView().findViewById(R.id.message_send).performClick();
        // Rows whose Id is still 0 are not counted, so waiting for 2 means both the goods card and
        // the question carry a nonzero Id.
        waitFor("SELECT COUNT(*) FROM Message WHERE Id<>0", 2);
        close(ann);
        // switchDevice(null) gives Bo an empty database and returns a copy of Ann's, which is
        // restored later.
        File annDevice = switchDevice(null);

        // Bo's device: after the sync, one conversation with Ann and its two unread messages.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signIn("bo@x.example", "pass1", null).getUserInfo());
        ActivityController<NavigationActivity> bo = open(R.id.messagem, null);
        MessageFragment list = (MessageFragment) current(bo.get());
        // The conversation arrives by sync, so the adapter is polled for up to 10 s before it is
        // checked.
        for (int i = 0; i < 100 && list.adapter.getItemCount() == 0; i++) Dart.idle(100);
        assertEquals(1, list.adapter.getItemCount());
        assertEquals("Ann", list.adapter.items.get(0).nickname);
        assertEquals(2, list.adapter.items.get(0).unreadCount);
        RecyclerView rows = layout(list.getView().findViewById(R.id.recycler_view));
        // The row badge shows the same unread count, 2.
        assertEquals("2", ((android.widget.TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.badge_text)).getText().toString());

        // Opening it marks them read; Bo answers.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dart.idle(1500);
        room = (MessageRoomFragment) current(bo.get());
        layout(room.recyclerView);
        List<String> texts = Dart.texts(bo.get());
        // The goods card shows the listing's brand, model and variant joined by spaces.
        assertTrue(texts.contains(listing.carInfo.brand + " " + listing.carInfo.model + " " + listing.carInfo.variant));
        assertTrue(texts.contains("Is it still for sale?"));
        // Opening the room clears the unread count, so no row is left with ReadCount=0.
        waitFor("SELECT COUNT(*) FROM Message WHERE ReadCount=0", 0);
        room.messageEditText.setText("Yes");
        room.getView().findViewById(R.id.message_send).performClick();
        // On Bo's device the count reaches 3: the two messages he received plus his answer.
        waitFor("SELECT COUNT(*) FROM Message WHERE Id<>0", 3);
        close(bo);
        // Ann's database is restored; the copy of Bo's that comes back is not used again.
        switchDevice(annDevice);

        // Ann's device again: the answer arrives and her two messages show as read.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signIn("ann@x.example", "pass1", null).getUserInfo());
        ann = open(R.id.messagem, null);
        waitFor("SELECT COUNT(*) FROM Message WHERE Content='Yes'", 1);
        // Ann's question and card now read as read, so both have ReadCount=1.
        waitFor("SELECT COUNT(*) FROM Message WHERE ReadCount=1", 2);
        list = (MessageFragment) current(ann.get());
        layout(list.getView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Dart.idle(1500);
        layout(((MessageRoomFragment) current(ann.get())).recyclerView);
        texts = Dart.texts(ann.get());
        assertTrue(texts.contains("Is it still for sale?"));
        assertTrue(texts.contains("Yes"));
        close(ann);
    }

    @Test
    public void aPostedNotificationIsUnreadUntilOpened() throws Exception {
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        server.postNotification("ann@x.example", "Service reminder", "<p>Your car is <b>due</b> for service.</p>");

        ActivityController<NavigationActivity> controller = open(R.id.notification, null);
        NavigationActivity activity = controller.get();
        NotificationFragment inbox = (NotificationFragment) current(activity);
        for (int i = 0; i < 100 && inbox.adapter.getItemCount() == 0; i++) Dart.idle(100);
        assertEquals(1, inbox.adapter.getItemCount());
        RecyclerView rows = layout(inbox.getView().findViewById(R.id.recycler_view));
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(Dart.texts(activity).contains("Your car is due for service."));
        // A visible read_status marks the notification as unread.
        assertEquals(View.VISIBLE, row.findViewById(R.id.read_status).getVisibility());

        row.performClick();
        Dart.idle(1500);
        // Opening the notification stores IsRead=1 locally, and going back shows the row with
        // read_status gone.
        waitFor("SELECT COUNT(*) FROM Notification WHERE IsRead=1", 1);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dart.idle(500);
        rows = layout(((NotificationFragment) current(activity)).getView().findViewById(R.id.recycler_view));
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.read_status).getVisibility());
        close(controller);
    }

    @Test
    public void clickingAStoreCardWithoutAStoreIdStaysInTheRoom() throws Exception {
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        MemberInfo store = new MemberInfo();
        store.uuid = "store-0007";
        store.nickname = "Lucky Fuel Riverside";
        // A store card whose link has no query, so no store Id.
        Bundle args = new Bundle();
        // The room receives its member and a pre-sent store message through the keys it reads from
        // its arguments.
        args.putSerializable("MessageMemberInfo", store);
        // The card's URI has no query, so it carries no store Id.
        args.putSerializable("PreSendMessagePacket", new StoreMessage(store, "{\"Title\":\"Lucky Fuel\",\"URI\":\"store:/store\"}"));
        ActivityController<NavigationActivity> ann = open(R.id.message_room, args);
        MessageRoomFragment room = (MessageRoomFragment) current(ann.get());
        ((StoreMessageViewHolder) layout(room.recyclerView).findViewHolderForAdapterPosition(0)).container.performClick();
        Dart.idle(500);
        // assertSame proves the click did not navigate: the same room fragment is still current.
        assertSame(room, current(ann.get()));
        close(ann);
    }

    /** Bo signs up, adds a car and puts it up for sale; returns the car's id. */
    private long sellerListsACar() throws Exception {
        // Bo's sign-up leaves his session in place for createCar and the sale post that follow.
        new ApiClient(context).signUp("Bo", "bo@x.example", "pass1");
        CarProperty car = new CarProperty();
        car.carInfoId = 102;
        car.plate = "BOB-0001";
        car.odometer = 42000;
        // The id is taken from the first car in the result of createCar.
        long carId = Dart.createCar(context, car).cars.get(0).id;
        RequestWriter sale = new RequestWriter();
        sale.beginRequest();
        // The sale body sets the car for sale with price, title, specifications, an address with
        // county and city ids, and a single contact.
        sale.writer.name("Put").beginObject().name("CarId").value(carId).name("ForSale").value(true)
                .name("Price").value(350000).name("Title").value("One owner")
                .name("Transmission").value(1).name("Ridership").value(5).name("ColorId").value(1)
                .name("Address").beginObject().name("Name").value("Bo").name("CountyId").value(1).name("CityId").value(1)
                .name("Address").value("No. 1, Some Road")
                .name("Contacts").beginArray().beginObject().name("Scheme").value(1).name("Uri").value("0912345678")
                .endObject().endArray().endObject().endObject();
        sale.endRequest();
        // Closing the response stream completes the request before the car id is returned.
        new ApiClient(context).postJson("LorlaVo?M=PutSaleInfo", sale, true).getInputStream().close();
        return carId;
    }

    /**
     * Puts this device's database aside (returned) and gives the next user an empty one, or the
     * one put aside earlier; the session is ended either way.
     */
    private File switchDevice(File restore) throws Exception {
        // Example: the first call, with restore null, copies Ann's file aside, deletes the live
        // one and returns the copy; the second call passes that copy back in, so Ann's data
        // returns and Bo's copy is returned.
        File db = context.getDatabasePath(DB);
        File aside = File.createTempFile("device", ".db");
        Files.copy(db.toPath(), aside.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The live file is deleted before the restore because Files.copy without REPLACE_EXISTING
        // throws if the target exists.
        context.deleteDatabase(DB);
        if (restore != null) Files.copy(restore.toPath(), db.toPath());
        // The session is cleared even when no database is restored, so the next user must sign in.
        ApiClient.clearSession();
        return aside;
    }

    private ActivityController<NavigationActivity> open(int destination, android.os.Bundle args) {
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", destination);
        // A null args leaves out the Bundle extra, so the destination opens with no arguments.
        if (args != null) intent.putExtra("Bundle", args);
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        Dart.idle(1500);
        return controller;
    }

    /**
     * Closes the screen and waits (up to 10 s) until the message sync service it bound has stopped:
     * the service is destroyed on the main looper after the unbind, and its thread ends after its
     * current pass. A thread left running would go on syncing for its user into the next device
     * or test (same process), under whoever is signed in there.
     */
    private static void close(ActivityController<NavigationActivity> controller) {
        controller.pause().stop().destroy();
        for (int i = 0; i < 100 && syncRunning(); i++) Dart.idle(100);
        // If the sync thread is still alive after 10 s, the test fails here rather than letting it
        // leak into the next device.
        assertFalse(syncRunning());
    }

    private static boolean syncRunning() {
        // A thread counts as syncing only while a method of MsgSyncService.SyncTask is on its
        // stack; the scan returns at the first such frame.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(MsgSyncService.SyncTask.class.getName())) return true;
            }
        }
        return false;
    }

    private static RecyclerView layout(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        // One pass with a short idle is enough here for the rows to get their view holders and
        // bound text.
        Dart.idle(200);
        return rows;
    }

    /** Waits (up to 15 s) for the local database to answer the count, then checks it. */
    private void waitFor(String sql, int expected) {
        for (int i = 0; i < 150 && count(sql) != expected; i++) Dart.idle(100);
        // The SQL is used as the failure message, so a timeout shows which count did not match.
        assertEquals(sql, expected, count(sql));
    }

    private int count(String sql) {
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
                // An empty result gives -1, which never equals an expected count, so waitFor keeps
                // polling.
                return c.moveToNext() ? c.getInt(0) : -1;
            }
        }
    }
}

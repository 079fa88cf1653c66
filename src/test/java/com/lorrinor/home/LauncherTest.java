/*
 * Exercises the Launcher activity under Robolectric against a fresh stub server, with services
 * bound before each test. It covers the drawer's pages, the header's user name and email, the sync
 * item and a notification destination with no stored row. start builds the activity and keeps its
 * controller so teardown can pause, stop and destroy it before stopping the server. choose opens
 * the drawer, clicks a position, lets the delayed page swap run and returns the fragment then in
 * the container.
 */
package com.lorrinor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.lorrinor.Dart;
import com.lorrinor.Launcher;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.car.CarFragment;
import com.lorrinor.fragments.message.MessageFragment;
import com.lorrinor.fragments.notification.NotificationContentFragment;
import com.lorrinor.fragments.notification.NotificationFragment;
import com.lorrinor.fragments.vehicle.VehicleReviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.account2.RegisterFragment;
import app.config.ConfigClient;
import app.forum.ForumTabsFragment;
import app.lorlavo.callbacks.BuyCarFragment;
import app.net.ApiClient;
import stubserver.StubServer;

/** The oldest version's home screen: drawer pages, nav header, "sync now". */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private StubServer server;
    private Context context;
    /**
     * Null when a test never called start; teardown then skips the activity.
     */
    private ActivityController<Launcher> controller;

    @Before
    public void startServer() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        Dart.bindServices();
    }

    @After
    public void stop() {
        // The activity is torn down before the server stops, so anything it is still doing ends
        // first.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private Launcher start() {
        controller = Robolectric.buildActivity(Launcher.class).setup();
        // Gives the start time to finish its first page and header.
        Dart.idle(300);
        return controller.get();
    }

    /** Opens the drawer and chooses the page at position; returns the fragment the page shows. */
    private Fragment choose(Launcher launcher, int position) {
        launcher.drawerLayout.openDrawer(GravityCompat.START);
        ListView list = launcher.findViewById(R.id.nav_list);
        // The item id at a position is passed to the click; it is also a string resource, as the
        // title check below relies on.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the page swaps 250 ms later
        Dart.idle(100);
        // The activity title must become the string whose resource id is the clicked item's id.
        assertEquals(launcher.getString((int) list.getAdapter().getItemId(position)), launcher.getTitle().toString());
        return launcher.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(Launcher launcher, int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInUserGetsEachPageTheHeaderAndSyncNow() throws Exception {
        // The user is stored before start, so the launcher opens signed in with the car manager
        // page.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        Launcher launcher = start();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CarFragment);
        assertEquals("Ann", text(launcher, R.id.user_name));
        assertEquals("ann@x.example", text(launcher, R.id.user_email));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.sync_item).getVisibility());

        // "Sync now": once the start's own sync is done, its time is cleared and a sync run by hand.
        for (int i = 0; i < 100 && (ConfigClient.instance.getLong("LastSyncTime") == 0
                || launcher.syncServiceBinder.isSyncing()); i++) Dart.idle(100);
        // With LastSyncTime removed, updateLastSyncTime shows the title with " --- ", the text for
        // no sync yet.
        ConfigClient.instance.remove("LastSyncTime");
        launcher.updateLastSyncTime();
        String never = launcher.getString(R.string.last_data_sync, " --- ");
        assertEquals(never, text(launcher, R.id.syn_title));
        // Clicking the sync item starts a sync run by hand.
        launcher.findViewById(R.id.sync_item).performClick();
        String syncing = launcher.getString(R.string.data_syncing);
        // Polls for up to 100 steps of 100 ms while the title still reads never-synced or syncing.
        for (int i = 0; i < 100 && (never.equals(text(launcher, R.id.syn_title))
                || syncing.equals(text(launcher, R.id.syn_title))); i++) Dart.idle(100);
        assertNotEquals(0, ConfigClient.instance.getLong("LastSyncTime"));
        // Formatting last_data_sync with an empty string gives its fixed prefix, which a finished
        // title starts with.
        assertTrue(text(launcher, R.id.syn_title).startsWith(launcher.getString(R.string.last_data_sync, "")));
        assertNotEquals(never, text(launcher, R.id.syn_title));

        // Car manager, buy a car, vehicle reviews, forum, messages, notifications (zh-TW lists).
        Class<?>[] pages = {CarFragment.class, BuyCarFragment.class, VehicleReviewFragment.class,
                ForumTabsFragment.class, MessageFragment.class, NotificationFragment.class};
        // Visits the pages from the last position down to 0, so every page is selected at least
        // once and the walk ends on the car manager.
        for (int i = pages.length - 1; i >= 0; i--) {
            assertEquals(pages[i], choose(launcher, i).getClass());
        }
    }

    @Test
    public void signedOutUserSeesNotSignedInAndNoSyncItem() {
        // No user info is stored here, so the launcher starts signed out.
        Launcher launcher = start();
        // The default page of the zh-TW lists is the forum; the car manager is a sign-in prompt.
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ForumTabsFragment);
        assertEquals(launcher.getString(R.string.not_signin), text(launcher, R.id.user_email));
        assertEquals(View.GONE, launcher.findViewById(R.id.sync_item).getVisibility());
        // Signed out, the drawer list has four entries.
        assertEquals(4, ((ListView) launcher.findViewById(R.id.nav_list)).getAdapter().getCount());
        // The car manager position shows the sign-in prompt instead of CarFragment.
        assertTrue(choose(launcher, 0) instanceof RegisterFragment);
    }

    @Test
    public void aNotificationNoLongerStoredOpensAnEmptyPage() {
        // An id whose row is not in the Notification table, e.g. one deleted since the list was shown.
        Launcher launcher = start();
        Bundle args = new Bundle();
        // Key "NofificationId" with an id of 999, for which no row is stored.
        args.putLong("NofificationId", 999);
        // Launches the notification content destination from the launcher as the app does.
        NavigationActivity.launch(launcher, R.navigation.car_manager_graph, R.id.notification_content, args);
        Fragment shown = Dart.current((NavigationActivity) Dart.startNext());
        assertTrue(shown instanceof NotificationContentFragment);
        // The fragment still builds its view when the row is missing.
        assertNotNull(shown.getView());
    }
}

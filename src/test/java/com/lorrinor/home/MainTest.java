/*
 * Checks the Main activity's bottom-navigation home screen under Robolectric against a fresh stub
 * server, with services bound before each test. It covers the five tabs and the screens they put
 * in the container, a cached promotion banner that leads to a store list, the unread badge on the
 * me tab and the rating dialog at a given start count. Users are signed up and stored in
 * ConfigClient before Main is built, or while it is paused, because the tab shown depends on the
 * stored user. open selects a tab and returns the texts on screen; current reads the container
 * fragment.
 */
package com.lorrinor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.material.badge.BadgeDrawable;
import com.lorrinor.Dart;
import com.lorrinor.Main;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.car.CarFragment;
import com.lorrinor.fragments.store.StoreListFragment;
import com.lorrinor.market.StoreTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import app.account2.RegisterFragment;
import app.config.ConfigClient;
import app.dialog.RatingDialogFragment;
import app.json.RequestWriter;
import app.lorlavo.callbacks.BuyCarFragment;
import app.net.ApiClient;
import app.service.ServiceFragment;
import stubserver.StubServer;

/** Main, the home screen of the other version: its five tabs, a service button, the unread badge and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private StubServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        // Binds the app's services before each test.
        Dart.bindServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        // Signed out, the car manager tab is the sign-in prompt.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Exactly five tab menu items.
        assertEquals(5, main.bottomNav.getMenu().size());
        // With no stored user, the car manager tab shows the sign-in prompt.
        assertTrue(current(main) instanceof RegisterFragment);
        assertTrue(Dart.texts(main).contains(main.getString(R.string.register_car_slogan)));

        // Signing in elsewhere and coming back shows the car manager.
        controller.pause();
        // Signs up while Main is paused, so the resume below is the first time it can see the new
        // user.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        // Posts a topic now so the forum tab has a known subject to find.
        postTopic("Which oil for winter?");
        controller.resume();
        // Gives the resumed activity time to swap the sign-in prompt for the car manager.
        Dart.idle(500);
        assertTrue(current(main) instanceof CarFragment);

        // The forum tab's texts must include the subject just posted.
        assertTrue(open(main, R.id.forum).contains("Which oil for winter?"));
        // The me tab shows the signed-in user's email.
        assertTrue(open(main, R.id.me).contains("ann@x.example"));
        open(main, R.id.service);
        assertTrue(current(main) instanceof ServiceFragment);
        // Its car wash button lists the wash stores (category 2).
        current(main).getView().findViewById(R.id.car_wash).performClick();
        // The car wash button starts a NavigationActivity whose current fragment is the store
        // list.
        StoreListFragment wash = (StoreListFragment) Dart.current((NavigationActivity) Dart.startNext());
        // Lays out the list with the store-list test's helper before the adapter is read.
        StoreTest.layout(wash);
        assertEquals(1, wash.adapter.stores.size());
        // The only store listed has rank 2, the same number as the wash category.
        assertEquals(2, wash.adapter.stores.get(0).rank);
        open(main, R.id.sale_car);
        assertTrue(current(main) instanceof BuyCarFragment);
    }

    @Test
    public void aBannerForAWholeCategoryListsItsStoresWithoutAServiceFilter() throws Exception {
        // A user is stored before the preferences are written and Main is built.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        // A cached service-tab banner that names only a category (gas stations), no ServiceItems.
        context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS).edit()
                .putInt("MagicCode", 20151110).putString("PromoteInfoTitle", "Offers")
                .putString("PromoteInfo", "[{\"Url\":\"store:/store_list?Category=5\",\"Title\":\"Fuel\",\"Type\":0}]")
                .commit();
        // Main is built after the commit, so the banner is already stored when the service tab
        // reads it.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        open(main, R.id.service);
        // The first child of the promote_info group is the single cached banner.
        android.view.ViewGroup banners = current(main).getView().findViewById(R.id.promote_info);
        banners.getChildAt(0).performClick();
        StoreListFragment gas = (StoreListFragment) Dart.current((NavigationActivity) Dart.startNext());
        StoreTest.layout(gas);
        // No service filter is set, because the banner's Url names only a category.
        assertNull(gas.serviceItems);
        assertEquals(1, gas.adapter.stores.size());
        // The one store listed has rank 5, matching Category=5 in the banner's Url.
        assertEquals(5, gas.adapter.stores.get(0).rank);
    }

    @Test
    public void badgeCountsUnreadNotificationsAndTheTwelfthStartAsksForARating() throws Exception {
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        // Two notifications for this user should give a badge count of 2.
        server.postNotification("ann@x.example", "Service reminder", "<p>Due for service.</p>");
        server.postNotification("ann@x.example", "Welcome", "<p>Hello.</p>");
        ContentValues count = new ContentValues();
        count.put("RunThisVersionCount", 10);
        // Writes RunThisVersionCount = 10 through ConfigClient's content Uri, whose path names the
        // key and then its type, "int"; per the comments below, the next start is the eleventh.
        context.getContentResolver().update(ConfigClient.contentUri.buildUpon()
                .appendPath("RunThisVersionCount").appendPath("int").build(), count, null, null);

        // The 11th start: the badge follows the notification sync, no rating dialog.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Polls for up to 100 steps of 100 ms until the notification sync puts a badge on the me
        // tab.
        for (int i = 0; i < 100 && main.bottomNav.getBadge(R.id.me) == null; i++) Dart.idle(100);
        BadgeDrawable badge = main.bottomNav.getBadge(R.id.me);
        assertNotNull(badge);
        assertEquals(2, badge.getNumber());
        // The eleventh start shows no rating dialog.
        assertNull(ratingDialog(main));
        // Destroys this activity before the next start so only one Main exists at a time.
        controller.pause().stop().destroy();

        // The 12th start asks once; the 13th does not.
        controller = Robolectric.buildActivity(Main.class).setup();
        // The twelfth start shows the dialog.
        assertNotNull(ratingDialog(controller.get()));
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Main.class).setup();
        // The thirteenth start does not show it again.
        assertNull(ratingDialog(controller.get()));
        controller.pause().stop().destroy();
    }

    private static Fragment current(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Fragment ratingDialog(Main main) {
        // Lets 100 ms of pending work run, so a dialog shown during the start has been added
        // before the lookup.
        Dart.idle(100);
        // The dialog is found by a tag equal to RatingDialogFragment's class name; null means it
        // was not shown.
        return main.getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.class.getName());
    }

    /** Selects a tab and returns the texts of the screen it opens, once its data has come in. */
    private static java.util.List<String> open(Main main, int item) {
        main.bottomNav.setSelectedItemId(item);
        // 1.5 s allows the selected tab to load its data before its texts are collected.
        Dart.idle(1500);
        return Dart.texts(main);
    }

    /** Posts a topic as the signed-in user: 30 car records first bring a new account to level 1. */
    private void postTopic(String subject) throws Exception {
        // Reaches level one before posting, as the javadoc notes.
        Dart.raiseToLevelOne(context, "ANN-0001");
        RequestWriter topic = new RequestWriter();
        topic.beginRequest();
        // ClassId 1 and SubClassId 12 place the topic in a category; Draft false publishes it.
        topic.writer.name("Put").beginObject().name("Id").value(0).name("Subject").value(subject)
                .name("Draft").value(false).name("Type").value(0).name("ClassId").value(1)
                .name("SubClassId").value(12).name("Content").value("Any advice?").endObject();
        topic.endRequest();
        // Opening the input stream sends the request; the body is closed unread.
        new ApiClient(context).postJson("Forum?M=PostTopic", topic, true).getInputStream().close();
    }
}

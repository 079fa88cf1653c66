/*
 * Drives the car-care store screens through NavigationActivity under Robolectric, against a stub
 * server that is started fresh for each test with a new account signed up and stored in
 * ConfigClient first. The first test fakes a GPS fix, opens the category 3 store list, filters it
 * by county through StoreFilterDialog, writes a review through RatingDialog and then reopens the
 * store to see the review. The second test follows a promo link that no installed app can take.
 * Every row lookup goes through layout, so the RecyclerView has view holders to read or click;
 * openStore builds on it to reach a store's page.
 */
package com.lorrinor.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorrinor.Dart.current;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.store.StoreInfoFragment;
import com.lorrinor.fragments.store.StoreListFragment;
import com.lorrinor.fragments.webview.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


import app.config.ConfigClient;
import app.dialog.RatingDialog;
import app.dialog.StoreFilterDialog;
import app.net.ApiClient;
import app.net.BaseRecord;
import storeholder.StoreItemViewHolder;
import stubserver.StubServer;

/** The store list near the device and filtered by county, a store's detail and the user's review of it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private StubServer server;
    private Context context;

    @Before
    public void signUp() throws Exception {
        // The server starts before the sign-up on the next lines because that sign-up is a request
        // made through ApiClient.
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
    }

    @After
    public void stopServer() {
        // Stopping the server after each test leaves the next @Before free to start its own.
        server.stop();
    }

    @Test
    public void listNearbyThenFilterByCountyThenReviewAStoreAndSeeTheReviewOnItsPage() {
        // A device with a fix next to the Hillview garage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The coarse-location permission and a last known GPS fix on the shadow LocationManager
        // give the list a position to measure store distances from.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.77);
        here.setLongitude(121.45);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Route StoreView with Category "CarCare" opens the list of category 3, nearest first, with distances.
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.store_list)
                .putExtra("Bundle", StoreListFragment.newInstance(3, null));
        // setup() takes the activity through create, start and resume, and the idle lets the
        // list's load finish before its adapter is read.
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(1500);
        StoreListFragment list = (StoreListFragment) current(activity);
        // Position 0 is the nearest store; from the fix at 24.77, 121.45 it is Hillview, shown at
        // 1.1Km among the three stores of category 3.
        StoreItemViewHolder nearest = (StoreItemViewHolder) layout(list).findViewHolderForAdapterPosition(0);
        assertEquals(3, list.adapter.stores.size());
        assertEquals("Hillview", nearest.record.address);
        assertEquals("1.1Km", nearest.distanceText.getText().toString());

        // Filter: the first county of the region list.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        Dart.idle(300);
        // The filter dialog is found by its tag in the list's parent fragment manager, which is
        // the manager it was shown in.
        StoreFilterDialog filter = (StoreFilterDialog) list.getParentFragmentManager().findFragmentByTag("StoreListFilterDialog");
        filter.countySpinner.setSelection(1);
        Dart.idle(300);
        filter.getView().findViewById(R.id.filter_search).performClick();
        Dart.idle(1500);
        // layout is called here for its idle and relayout, so the adapter has the search result
        // before its size is read.
        layout(list);
        // The search keeps 2 of the 3 stores, and every store left has a score of 1.
        assertEquals(2, list.adapter.stores.size());
        for (BaseRecord store : list.adapter.stores) assertEquals(1, store.score);

        // The first store's page; the user writes a review.
        StoreInfoFragment info = openStore(activity, list);
        // The description is kept so the reopened page can be matched against the same store.
        String name = info.storeInfo.description;
        assertEquals("020-555-0101", info.storeInfo.options.get(0).label);
        info.getView().findViewById(R.id.write_review).performClick();
        Dart.idle(300);
        RatingDialog dialog = (RatingDialog) info.getParentFragmentManager().findFragmentByTag("RatingDialog");
        ((RatingBar) dialog.getView().findViewById(R.id.ratingbar)).setRating(5);
        ((TextView) dialog.getView().findViewById(R.id.comment)).setText("Quick and honest");
        dialog.getView().findViewById(R.id.ok).performClick();
        Dart.idle(1500);

        // Opened again, the store's page shows the review the server now holds for the user.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dart.idle(500);
        // After going back, row 0 is opened again, and the description check confirms it is the
        // store that was reviewed.
        info = openStore(activity, (StoreListFragment) current(activity));
        assertEquals(name, info.storeInfo.description);
        // The rating of 5 and the comment come back with the new load; no image was attached, so
        // images is empty.
        assertEquals(5, info.storeInfo.owner.rating);
        assertEquals(0, info.storeInfo.images.size());
        assertTrue(Dart.texts(activity).contains("Quick and honest"));
    }

    @Test
    public void promoLinkNoAppCanOpenOpensInTheAppsWebView() {
        // With checkActivities on, Robolectric fails a startActivity that no activity resolves, so
        // the link can only open inside the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.store_list)
                .putExtra("Bundle", StoreListFragment.newInstance(1, null));
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(500);
        activity.findViewById(R.id.application).performClick();
        Dart.idle(300);
        assertTrue(current(activity) instanceof WebViewFragment);
        // The WebView shadow records the last URL loaded, which is the promo address with its
        // platform parameter.
        assertEquals("https://store-app.example/store.promo?D=Android",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Row 0 is clicked after layout creates its view holder, and the idle lets the store page load
     * before it is read as the current fragment.
     */
    private static StoreInfoFragment openStore(NavigationActivity activity, StoreListFragment list) {
        RecyclerView rows = layout(list);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dart.idle(1500);
        return (StoreInfoFragment) current(activity);
    }

    /**
     * This is public static so other tests can reuse it.
     */
    public static RecyclerView layout(StoreListFragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        // Measuring with 0 passes unspecified specs, and laying out at 1000 by 3000 gives room for
        // several rows; findViewHolderForAdapterPosition returns null for rows that were never
        // laid out.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        Dart.idle(1500);
        // A second pass after the idle lays out rows the adapter bound or changed during the wait.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        return rows;
    }
}

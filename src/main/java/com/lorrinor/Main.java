/*
 * Main activity with a bottom navigation bar; each tab puts one content fragment in the container,
 * and each switch is logged to Firebase Analytics. It follows the signed-in account kept by
 * ConfigClient: onCreate and onResume read it, and applyAccount redraws the tab on sign-in or
 * sign-out. Launch counting sends device info to the server and offers a rating dialog on the
 * twelfth count. onCreate starts billing and, when a subscription is stale, queries the store and
 * syncs purchases through small ServerAsyncTask subclasses. onStart binds a sync service and a
 * message client, onStop releases them, and onResume shows or hides a banner ad.
 */
package com.lorrinor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.appwidget.AppWidget;
import com.lorrinor.fragments.car.CarFragment;
import com.lorrinor.fragments.vehicle.VehicleReviewFragment;
import com.lorrinor.iap.IabHelper;
import com.lorrinor.message.FCMService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.lorrinor.server.ServerException;

import ads.AdEventListener;

import app.net.ApiClient;

import app.billing.BillingResult;
import app.billing.Purchase;

import app.service.ServiceFragment;

import app.config.ConfigClient;

import app.database.CarDatabase;
import app.database.NotificationDao;

import app.json.DeviceInfoWriter;

import app.dialog.RatingDialogFragment;

import app.forum.ForumTabsFragment;

import app.billing.Inventory;

import app.message.LocaleMessageCounter;

import app.account2.MeFragment;
import app.account2.RegisterFragment;

import app.parser.SubscriptionInfoParser;
import app.parser.UserInfoParser;
import app.parser.ServerResponse;

import app.lorlavo.callbacks.BuyCarFragment;

import app.lorlavo.task.ServerAsyncTask;

import app.account.UserAccount;

public class Main extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    public static final int NONE = 0;
    /**
     * Values held in navState; NAV_INVISIBLE means the bar has been slid below the screen.
     */
    private static final int NAV_INVISIBLE = 1, NAV_VISIBLE = 2;
    public BottomNavigationView bottomNav;
    /**
     * Starts as visible, so the first setNavVisible(false) call returns without animating.
     */
    public int navState = NAV_VISIBLE;
    /**
     * Id of the selected tab. It defaults to the manager tab, is restored from saved state in
     * onCreate and is written back in onSaveInstanceState.
     */
    public int navItemId = R.id.manager;
    public com.lorrinor.service.SyncClient serviceConnector;
    public com.lorrinor.message.MsgSyncClient messageClient;
    /**
     * The slide in progress, or null when none is running; the end listener clears it.
     */
    public ViewPropertyAnimator navAnimator;
    public UserAccount account;
    public IabHelper billingHelper;
    public AdView adView;
    /**
     * Set once the subscription check has started, so a repeated setup callback does not query the
     * store again.
     */
    public boolean billingChecked = false;
    public FirebaseAnalytics analytics;
    // true slides the navigation bar down out of view, false brings it back
    public void setNavVisible(boolean visible) {
        float y;

        if (visible) {
            // Both branches return early when the bar is already in the target state, so repeated
            // calls do not restart the animation.
            if (navState == NAV_INVISIBLE) {
                return;
            }

            // Sliding by the bar's own height moves it just past its resting place; for example, a
            // 56 px bar ends at translationY 56.
            y = bottomNav.getHeight();
            navState = NAV_INVISIBLE;
        }
        else {
            if (navState == NAV_VISIBLE) {
                return;
            }

            y = 0;
            navState = NAV_VISIBLE;
        }

        // A running slide is cancelled first, so two slides never run on the bar at the same time.
        if (navAnimator != null) {
            navAnimator.cancel();
            bottomNav.clearAnimation();
        }

        navAnimator = bottomNav.animate().translationY(y);
        navAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                navAnimator = null;
            }
        });
    }

    /**
     * Builds the fragment for a tab id, logs a select_content event that names the tab, and
     * replaces the container's content. Any id not listed falls to the vehicle review fragment.
     */
    public void showFragment(int item) {
        Fragment fragment = null;
        Bundle params = new Bundle();
        final String KEY_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;
        final String KEY_ITEM_NAME = FirebaseAnalytics.Param.ITEM_NAME;
        final String KEY_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;

        params.putString(KEY_ITEM_ID, "Navigate");
        params.putString(KEY_CONTENT_TYPE, "Int");
        // Every navigation brings the bar back into view.
        setNavVisible(false);

        switch (item) {
            case R.id.forum:
                fragment = new ForumTabsFragment();
                params.putString(KEY_ITEM_NAME, "Forum");
                break;

            case R.id.manager:
                params.putString(KEY_ITEM_NAME, "Car_Manager");

                // The manager tab needs a signed-in user; guests get the register screen with a
                // car-specific slogan instead.
                if (ConfigClient.instance.getUserInfo() != null) {
                    fragment = new CarFragment();
                }
                else {
                    Bundle args = new Bundle();
                    fragment = new RegisterFragment();
                    args.putInt("SloganId", R.string.register_car_slogan);
                    fragment.setArguments(args);
                }
                break;

            case R.id.me:
                int tabIndex = MeFragment.DEFAULT_INDEX;
                Bundle args = new Bundle();
                fragment = new MeFragment();
                fragment.setArguments(args);
                params.putString(KEY_ITEM_NAME, "Account");
                break;

            case R.id.service:
                params.putString(KEY_ITEM_NAME, "Service");
                fragment = new ServiceFragment();
                break;

            case R.id.sale_car:
                params.putString(KEY_ITEM_NAME, "Sale_Car");
                fragment = new BuyCarFragment();
                break;

            default:
                params.putString(KEY_ITEM_NAME, "Vehicle_Review");
                fragment = new VehicleReviewFragment();
                break;
        }

        // analytics is assigned in onCreate before the first showFragment call, so it is set here.
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, fragment);
        // commitAllowingStateLoss lets a tab change go through even after state has been saved,
        // for example from a sync callback. The change may then be lost if the activity is
        // restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Takes the current account, applying a sign-in or sign-out since the saved one, and turns
     * message sync on or off.
     */
    public void applyAccount(UserAccount newAccount) {
        final UserAccount oldAccount = account;

        // Only a change between null and non-null counts. Swapping one signed-in account for
        // another, or null for null, only updates the field and the sync flag.
        if (oldAccount == null && newAccount != null) { // login
            FCMService.clearToken();
            incrementLaunchCount();
            // Redrawing the current tab lets screens that depend on the account, such as manager,
            // switch between register and car views.
            showFragment(navItemId);
        }
        else if (oldAccount != null && newAccount == null) { // logout
            FCMService.clearToken();
            showFragment(navItemId);
        }

        account = newAccount;
        // messageClient is created in onStart, which runs before onResume calls this method, and
        // onSyncComplete checks it for null first.
        messageClient.setSyncEnabled(newAccount != null);
    }

    /**
     * Counts launches for a signed-in user, asks FCMService for a token, offers a rating dialog on
     * the twelfth count, and starts a device-info upload. It is called from onCreate for an
     * existing account and from applyAccount on sign-in.
     */
    public void incrementLaunchCount() {
        final ConfigClient configClient = ConfigClient.instance;
        final String PREFERENCE_LAUNCH_COUNT = "RunThisVersionCount";

        configClient.getString("PushNotificationToken");
        FCMService.fetchToken(this);

        // The stored count defaults to 0, so the first call writes 1.
        int launchCount = configClient.getInt(0, PREFERENCE_LAUNCH_COUNT) + 1;
        // The new value is written through ConfigClient's content resolver at
        // contentUri/RunThisVersionCount/int; the last path segment names the value type.
        Uri uri = ConfigClient.contentUri.buildUpon()
                .appendPath(PREFERENCE_LAUNCH_COUNT)
                .appendPath("int")
                .build();
        ContentValues values = new ContentValues();

        values.put(PREFERENCE_LAUNCH_COUNT, launchCount);

        configClient.contentResolver.update(uri, values, null, null);
        // Because the test is for equality, the dialog is offered only on the call that moves the
        // count from 11 to 12, and never again after that.
        if (launchCount == 12) { // show a dialog to rate this app
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogFragment dialog = new RatingDialogFragment();
            String className = RatingDialogFragment.class.getName();

            // If a dialog with this class-name tag is already in the fragment manager, for example
            // after the activity was recreated, no second one is shown.
            if (fragmentManager.findFragmentByTag(className) == null) {
                dialog.show(fragmentManager, className);
            }
        }

        ServerSyncTask syncTask = new ServerSyncTask(this);
        syncTask.dialogHandler = new DialogDismissListener();
        syncTask.execute();
    }

    /**
     * Counts unread notifications in the local CarDatabase and shows the total as a badge on the
     * Me tab, removing the badge when the total is zero.
     */
    public void updateBadge() {
        // try-with-resources closes the database on every path, including the early return.
        try (CarDatabase database = new CarDatabase(this)) {
            database.open();

            int messageCount = NotificationDao.countUnread(database);

            if ("zh-TW".equals(getString(R.string.app_locale))) { // in Taiwan, messages in locale will be counted too
                messageCount += LocaleMessageCounter.countUnread(database);
            }

            if (messageCount == 0) {
                bottomNav.removeBadge(R.id.me);
                return;
            }

            BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.me);

            badge.setNumber(messageCount);
        }
    }

    /**
     * request returns the response from DeviceInfoWriter.uploadDeviceInfo, built with the given
     * api client.
     */
    public static final class ServerSyncTask extends ServerAsyncTask<Void, Integer> {
        public ServerSyncTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient api, Void... args) throws ServerException {
            return DeviceInfoWriter.uploadDeviceInfo(api);
        }
    }

    /**
     * Sends one purchase to the server and, on success, stores the returned user info as the
     * current account.
     */
    public static final class SubscriptionSyncTask extends ServerAsyncTask<Purchase, Integer> {
        public SubscriptionSyncTask(Main main) {
            super(main);
        }

        @Override
        public final ServerResponse request(ApiClient api, Purchase... args) throws ServerException {
            // Only the first argument is used; executing with no purchase throws
            // ArrayIndexOutOfBoundsException.
            return api.putSubscription(args[0]);
        }

        @Override
        public final void deliverResult(boolean succeed, ServerResponse response) {
            if (!succeed) {
                return;
            }

            // The cast expects putSubscription to return a UserInfoParser; any other response type
            // throws ClassCastException.
            ConfigClient.instance.putUserInfo(((UserInfoParser) response).getUserInfo());
        }
    }

    /**
     * Fetches subscription info from the server and copies its type and expiry onto the stored
     * account, then saves that account.
     */
    public static final class UserInfoTask extends ServerAsyncTask<Void, Integer> {
        public UserInfoTask(Main main) {
            super(main);
        }

        @Override
        public final ServerResponse request(ApiClient api, Void... args) throws ServerException {
            return api.getSubscriptionInfo();
        }

        @Override
        public final void deliverResult(boolean succeed, ServerResponse response) {
            if (!succeed) {
                return;
            }

            SubscriptionInfoParser info = (SubscriptionInfoParser) response;
            UserAccount user = ConfigClient.instance.getUserInfo();

            user.accountType = info.type;
            user.expiryTimeMillis = info.expiryTimeMillis;
            ConfigClient.instance.putUserInfo(user);
        }
    }

    /**
     * Receives the result of the inventory query started in onCreate. Any owned subscription whose
     * payload differs from this user's uuid is sent to the server. If no subscription is owned but
     * the account's type is still nonzero, the account is refreshed from the server.
     */
    public final IabHelper.QueryInventoryFinishedListener subscriptionListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // billingHelper is null after onDestroy, so a result that arrives late is dropped.
            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                result.toString();
                return;
            }

            String[] skus = {"basic_subscription",
                    "advance_subscription",
                    "pro1_subscription"};
            Purchase latest = null;
            UserAccount account = ConfigClient.instance.getUserInfo();

            if (account == null) { // no one signed in
                return;
            }

            // The three SKUs are checked in order, and latest ends as the last one owned; for
            // example, owning basic and pro1 leaves latest at pro1.
            for (String sku : skus) {
                if (inventory.purchaseMap.containsKey(sku)) {
                    Purchase next = inventory.purchaseMap.get(sku);

                    latest = next;
                    if (!account.uuid.equals(next.developerPayload)) {
                        // purchase payload differs from this account, send it to the server
                        new SubscriptionSyncTask(Main.this).execute(next);
                    }
                }
            }

            if (latest == null && account.accountType != 0) {
                // no subscription found but the account is still marked as paid, refresh it from the server
                new UserInfoTask(Main.this).execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        MobileAds.initialize(this, new AdsInitListener());

        App app = (App) getApplication();

        analytics = FirebaseAnalytics.getInstance(this);

        // The account is read here, so the first onResume's applyAccount sees no change for a user
        // who was already signed in; incrementLaunchCount then runs once, here, rather than twice.
        account = ConfigClient.instance.getUserInfo();
        if (account != null) {
            incrementLaunchCount();
        }

        // Restores the tab that was open before recreation.
        if (savedInstanceState != null) {
            navItemId = savedInstanceState.getInt("NAV_ITEM_ID");
        }

        bottomNav = findViewById(R.id.bottom_navigation_view);
        bottomNav.setOnNavigationItemSelectedListener(this);
        bottomNav.setSelectedItemId(navItemId);
        showFragment(navItemId);

        // setup in-app-billing connection
        billingHelper = new IabHelper(this);
        billingHelper.initialize();
        billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    result.toString();
                    return;
                }

                // Holding the activity's lock makes the checks and the billingChecked update act
                // as one step.
                synchronized (Main.this) {
                    if (billingHelper == null) {
                        return; // <= previously disposed
                    }

                    if (billingChecked) {
                        return;
                    }

                    UserAccount account = ConfigClient.instance.getUserInfo();

                    if (account == null) {
                        return; // <= guest, no need to verify
                    }

                    billingChecked = true;

                    // The store is queried only when expiry plus one day (86,400,000 ms) is
                    // already past; for example, an account expiring at time T is not checked
                    // until T + 24 h.
                    if (account.expiryTimeMillis + 86400000L > System.currentTimeMillis()) {
                        // <= account didn't expire recently, no need for client to verify again
                        return;
                    }

                    List<String> all = new ArrayList<>();

                    all.add("basic_subscription");
                    all.add("advance_subscription");
                    all.add("pro1_subscription");

                    try {
                        billingHelper.queryInventoryAsync(false, null, all, subscriptionListener);
                    }
                    catch (IabHelper.IabAsyncInProgressException ie) {
                        ie.getMessage();
                    }
                    catch (Exception ee) {
                        // ignored
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Objects.toString(data);
        if (billingHelper == null || billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return; // no billing helper, or it already handled the result
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The banner is destroyed along with the activity; onPause and onResume pause and resume
        // it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        // Setting billingHelper to null is what the setup and inventory callbacks check to ignore
        // results that arrive after destruction.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("NAV_ITEM_ID", navItemId);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Saving the id keeps the tab across recreation through onSaveInstanceState; returning
        // true shows the item as selected.
        showFragment(navItemId = item.getItemId());
        return true;
    }

    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    public void onResume() {
        super.onResume();

        // The account is read on every resume, so a sign-in or sign-out made in another screen is
        // applied here.
        final UserAccount newAccount = ConfigClient.instance.getUserInfo();
        applyAccount(newAccount);

        // The flag defaults to true, so the introduction opens on the first resume only and the
        // flag is then cleared.
        if (ConfigClient.instance.getBoolean("Introduction", true)) {
            NavigationActivity.startGraph(this, R.id.introduction);
            ConfigClient.instance.putBoolean("Introduction", false);
        }

        final FrameLayout container = findViewById(R.id.container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        FrameLayout frame = findViewById(R.id.ad_frame);
        // Accounts with a positive type never get the banner. Guests and free accounts get it when
        // isAdsExpired returns true.
        boolean adExpired = newAccount != null && newAccount.accountType > 0
                ? false
                : ConfigClient.instance.isAdsExpired();

        if (adExpired) {
            frame.setVisibility(View.VISIBLE);

            // The AdView is created once and kept across resumes; later resumes only load a new ad
            // into it.
            if (adView == null) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdListener(new AdEventListener());
                frame.addView(adView);
            }

            AdRequest.Builder builder = new AdRequest.Builder();

            adView.loadAd(builder.build());
            // The container's bottom margin is set to the banner height so the ad does not cover
            // the content; the margin returns to 0 when the frame is hidden.
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ad_view_banner_height);
        }
        else {
            frame.setVisibility(View.GONE);
            params.bottomMargin = 0;
        }

        container.setLayoutParams(params);

        // Resume runs whenever an AdView exists, even when the frame has since been hidden,
        // because the view is kept rather than destroyed.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The badge is recounted from the local database on each start.
        updateBadge();
        // A new SyncClient is bound on each start and released in onStop.
        serviceConnector = new com.lorrinor.service.SyncClient(this);
        serviceConnector.bind(new com.lorrinor.service.ReadyListener() {
            @Override
            public void onConnected() {
                // Once connected, a signed-in user has the service's sync paused.
                if (account != null) {
                    serviceConnector.pauseSync();
                }
            }

            @Override
            public void onSyncComplete(boolean dataUpdated) {
                // A sign-in or sign-out found here is applied now; onResume refreshes ads and
                // introduction state, and handles the change itself if the activity is stopped.
                final UserAccount newAccount = ConfigClient.instance.getUserInfo();

                // Returns unless the message client is bound and the sign-in state has flipped,
                // that is, exactly one of account and newAccount is null.
                if (messageClient == null || (account == null) == (newAccount == null)) {
                    return;
                }

                applyAccount(newAccount);
            }
        });
        // Bound after the sync service, which is why onSyncComplete checks messageClient for null
        // before calling applyAccount.
        messageClient = new com.lorrinor.message.MsgSyncClient(this);
        messageClient.bind(new com.lorrinor.message.MsgSyncClient.MessageListener() {
            @Override
            public void onSyncStateChanged(boolean sync) {
                // The badge is updated only when sync turns on; a change to off is ignored.
                if (!sync) {
                    return;
                }

                updateBadge();
            }

            // Connection and message events from this client are ignored.
            public void onConnected() {}
            public void onDisconnected() {}
            public void onMessageReceived(String carNumber, String message, Map<String, String> resArgs) {}
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both clients are unbound and set to null, so a sync callback arriving after stop finds
        // messageClient null and skips applyAccount.
        if (serviceConnector != null) {
            serviceConnector.unbind();
            serviceConnector = null;
        }

        if (messageClient != null) {
            messageClient.unbind();
            messageClient = null;
        }

        AppWidget.updateAll(this);
    }
}

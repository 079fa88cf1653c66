/*
 * Runs the app's main drawer screen: it picks and shows a content page, follows the user's sign-in
 * state, and works with a bound sync service, a message-sync client and an in-app billing helper.
 * onCreate starts billing setup, restores or chooses the current page, builds NavAdapter (whose
 * item ids are the page title resource ids), shows the page and binds SyncService. Once bound,
 * syncCallback reports sync progress, and each of its UI steps is posted to the main thread.
 * onResume compares signedIn with ConfigClient's stored user; when they differ it reloads the
 * drawer items, requests a sync and reruns the startup tasks. Inventory results start
 * SubscriptionTask or UserInfoTask, which write user info back to ConfigClient.
 */
package com.lorrinor;

import androidx.fragment.app.FragmentManager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorrinor.activity.RewardActivity;
import com.lorrinor.appwidget.AppWidget;
import com.lorrinor.iap.IabHelper;
import com.lorrinor.message.FCMService;
import com.lorrinor.server.ServerException;
import com.lorrinor.service.SyncService;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.BadgeTextView;
import com.lorrinor.widget.CircleImageView;

import app.billing.BillingResult;
import app.billing.Inventory;
import app.billing.Purchase;
import app.account.UserAccount;
import app.account2.RegisterFragment;
import app.config.AppPreferences;
import app.config.ConfigClient;
import app.dialog.RatingDialogFragment;
import app.forum.ForumTabsFragment;
import app.json.DeviceInfoWriter;
import app.lorlavo.callbacks.BuyCarFragment;
import app.lorlavo.task.ServerAsyncTask;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.parser.SubscriptionInfoParser;
import app.parser.UserInfoParser;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.car.CarFragment;
import com.lorrinor.fragments.message.MessageFragment;
import com.lorrinor.fragments.notification.NotificationFragment;
import com.lorrinor.fragments.vehicle.VehicleReviewFragment;
import com.lorrinor.message.MsgSyncClient;
import com.lorrinor.service.ISyncServiceBinder;
import com.lorrinor.service.ISyncServiceCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * onClick handles the drawer header and footer items, and onItemClick handles the drawer list.
 * Resources come in pairs across the lifecycle: billing and the service binding are set up in
 * onCreate and released in onDestroy, while the message client is set up in onStart and released
 * in onStop.
 */
public class Launcher extends RewardActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    //content fragment
    public int currentPage;
    /**
     * Set once the token fetch in onStart has run for a signed-in user, so later starts of the
     * same activity instance don't fetch it again; nothing in this class sets it back to false.
     */
    public boolean fcmRegistered = false;
    /**
     * Created in onStart and nulled in onStop, so onResume can use it only because onStart always
     * runs before onResume.
     */
    public MsgSyncClient accountManager;
    /**
     * Last known sign-in state. onResume compares it with ConfigClient to detect sign-in or
     * sign-out, it chooses the drawer item set and the car-manager page, and it is saved across
     * recreation under "isSignIn".
     */
    public boolean signedIn = false;
    /**
     * Limits queryInventoryIfDue to one query until the user signs out, when onResume clears it.
     */
    public boolean inventoryQueried = false;
    //---------------------------------------------------
    public DrawerLayout drawerLayout;
    public NavAdapter navAdapter;
    /**
     * Null after onDestroy; queryInventoryIfDue and inventoryListener both return early on null so
     * that late callbacks do nothing.
     */
    public IabHelper billingHelper;
    /**
     * Also serves as the view whose postDelayed(…, 0) moves sync callback work onto the main
     * thread.
     */
    public TextView syncTitle;
    public LinearLayout navHeader;
    public LinearLayout syncItem, upgradeItem;
    public Tracker tracker;
    /**
     * Stays null until onServiceConnected runs.
     */
    public ISyncServiceBinder syncServiceBinder = null;
    /**
     * Shown by onResume on sign-in and dismissed by either onStateChanged or onProgress in
     * syncCallback.
     */
    public ProgressDialog progressDialog;
    /////
    public static void queryInventoryIfDue(Launcher activity) {
        // Locks on the activity because both the billing setup listener and the sync state
        // callback call this method; the lock lets only one caller pass the flag check and set it.
        synchronized (activity) {
            // No query is made after the helper has been disposed, or once a query has already
            // been made for this sign-in.
            if (activity.billingHelper == null || activity.inventoryQueried) {
                return;
            }
            UserAccount account = ConfigClient.instance.getUserInfo();
            // With no user stored the flag stays false, so a call made after sign-in can still
            // query.
            if (account == null) {
                return;
            }
            // The flag is set before the due-time check, so a call made while not yet due also
            // stops further checks until sign-out.
            activity.inventoryQueried = true;
            long currentTime = System.currentTimeMillis();
            // The query is due 24 hours after the level expires: 24*60*60*1000 =
            // 86,400,000 ms. For example, expiryTimeMillis 1,000,000 gives a due time of
            // 87,400,000.
            long nextQueryTime = account.expiryTimeMillis + 24 * 60 * 60 * 1000;
            // Continuing the example above, a current time of 90,000,000 is past 87,400,000, so
            // the query runs; at 80,000,000 it would be skipped.
            if (nextQueryTime <= currentTime) {
                // These three SKUs must match skuArray in inventoryListener, which looks each of
                // them up in the returned purchase map.
                ArrayList<String> additionalSkuList = new ArrayList<>();
                additionalSkuList.add("basic_subscription");
                additionalSkuList.add("advance_subscription");
                additionalSkuList.add("pro1_subscription");
                try {
                    // The result is delivered asynchronously to inventoryListener.
                    activity.billingHelper.queryInventoryAsync(false, null, additionalSkuList,
                            activity.inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException async) {
                    //Do nothing
                    String msg = async.getMessage();
                } catch (Exception ex) {
                    //Do nothing
                }
            }
        }
    }
    /**
     * Fills the drawer header from the stored user. It is called on every resume and after each
     * sync state change, so that sign-in, sign-out and sync results show up in the header.
     */
    public void updateNavHeader() {
        CircleImageView avatar = (CircleImageView) navHeader.findViewById(R.id.avatar);
        TextView userName = (TextView) navHeader.findViewById(R.id.user_name);
        TextView userEmail = (TextView) navHeader.findViewById(R.id.user_email);
        ImageView verifyIcon = (ImageView) navHeader.findViewById(R.id.verify_icon);

        UserAccount account = ConfigClient.instance.getUserInfo();

        if (account != null) {
            userName.setText(account.nickname);
            userName.setVisibility(View.VISIBLE);
            userEmail.setText(account.email);
            syncItem.setVisibility(View.VISIBLE);
            // The upgrade entry is offered only to accounts whose type is 0.
            upgradeItem.setVisibility(account.accountType == 0 ? View.VISIBLE : View.GONE);
            // The icon is shown when the account is not verified and hidden once it is.
            verifyIcon.setVisibility(account.verified ? View.GONE : View.VISIBLE);

            if (account.avatar != null) {
                File file = Utility.getAvatarFile(this);
                if (file.exists()) {
                    // ImageView skips reloading when it is given the same URI again, so the URI is
                    // cleared first to make a changed avatar file show.
                    avatar.setImageURI(null);
                    avatar.setImageURI(Uri.fromFile(file));
                } else {
                    avatar.setImageResource(R.drawable.user);
                }
            } else {
                avatar.setImageResource(R.drawable.user);
            }

        } else {
            // Signed out: default avatar, a sign-in prompt in place of the email, and the
            // account-only rows hidden.
            avatar.setImageResource(R.drawable.user);
            userEmail.setText(getString(R.string.not_signin));
            userName.setVisibility(View.GONE);
            upgradeItem.setVisibility(View.GONE);
            syncItem.setVisibility(View.GONE);
            verifyIcon.setVisibility(View.GONE);
        }
    }
    /////
    public final int defaultPage() {
        // The zh-TW locale opens on the forum and every other locale opens on vehicle review. Each
        // of these pages is in every item list loadItems builds for its locale, so
        // selectItem(defaultPage()) always finds a match.
        if ("zh-TW".equals(getString(R.string.app_locale))) {
            return R.string.page_forum;
        } else {
            return R.string.page_vehicle_review;
        }
    }
    /**
     * Sets the title, picks the fragment for the page id, sends a screen-view hit, then replaces
     * whatever is in the container. For an id not handled here the title is still set, but the
     * fragment is left as it was.
     */
    public final void showPage(int pageId) {
        setTitle(pageId);
        Fragment fragment;
        switch (pageId) {
            case R.string.page_buy_car:
                fragment = new BuyCarFragment();
                tracker.setScreenName("Buy Car");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                break;
            case R.string.page_car_manager:
                tracker.setScreenName("Car_Manager");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                // Signed-out users get RegisterFragment with a car-specific slogan in place of the
                // car manager.
                if (signedIn) {
                    fragment = new CarFragment();
                } else {
                    RegisterFragment promptFragment = new RegisterFragment();
                    Bundle args = new Bundle();
                    args.putInt("SloganId", R.string.register_car_slogan);
                    promptFragment.setArguments(args);
                    fragment = promptFragment;
                }
                break;
            case R.string.page_forum:
                fragment = new ForumTabsFragment();
                tracker.setScreenName("Forum");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                break;
            case R.string.page_message:
                fragment = new MessageFragment();
                tracker.setScreenName("Message");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                break;
            case R.string.page_notification:
                fragment = new NotificationFragment();
                tracker.setScreenName("Notification");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                break;
            case R.string.page_vehicle_review:
                fragment = new VehicleReviewFragment();
                tracker.setScreenName("Vehicle Review");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                break;
            default:
                return;
        }
        FragmentManager fragMgr = getSupportFragmentManager();
        // Replace keeps exactly one page fragment in the container.
        fragMgr.beginTransaction().replace(R.id.container, fragment).commit();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    public final void runStartupTasks() {
        // Runs from onCreate on a fresh signed-in start and from onResume when a sign-in is
        // detected. It keeps a per-install run counter, shows the rating dialog on one run, and
        // uploads device info.
        final SharedPreferences pref = getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = null;
        // When the stored code differs from the fixed value (including a missing key, which reads
        // as 0), the whole preference file is cleared. This also resets RunThisVersionCount, so
        // the count starts over.
        if (pref.getInt("MagicCode", 0) != 20151110) {
            editor = pref.edit();
            editor.clear();
            editor.putInt("MagicCode", 20151110);
            editor.apply();
        }
        // The editor is reused if the reset branch already created one.
        if (editor == null) {
            editor = pref.edit();
        }
        int count = 0;
        if (editor != null) {
            // Each call adds one, so a stored 11 becomes 12 and triggers the dialog below; later
            // calls go past 12 and never show it again.
            count = pref.getInt("RunThisVersionCount", 0) + 1;
            editor.putInt("RunThisVersionCount", count);
        }
        if (editor != null) {
            // commit writes synchronously, so the next call reads the updated count.
            editor.commit();
        }
        // shown once, on the 12th run of this version
        if (count == 12) {
            androidx.fragment.app.DialogFragment dlgFrag = new RatingDialogFragment();
            FragmentManager fragMgr = getSupportFragmentManager();
            String className = RatingDialogFragment.class.getName();
            // The tag lookup avoids adding a second rating dialog when one is already attached,
            // for example after recreation.
            if (fragMgr.findFragmentByTag(className) == null) {
                dlgFrag.show(fragMgr, className);
            }
        }
///
        DataLoadTask dataLoadTask = new DataLoadTask(this);
        // Both dialog hooks are left empty for this task.
        dataLoadTask.dialogHandler = new ServerAsyncTask.DialogHandler() {
            @Override
            public void onShow() {
                //
            }

            @Override
            public void onDismiss() {
                //
            }
        };
        // Uploads device info through DeviceInfoWriter in the background.
        dataLoadTask.execute(new Void[0]);
    }
    /**
     * An example of the display: a stored 0 shows " --- ", and any other value is formatted with
     * Utility.localDateFormat.
     */
    public final synchronized void updateLastSyncTime() {
        // SyncService stores the time of its last finished sync; 0 means it never finished one.
        long syncTime = ConfigClient.instance.getLong("LastSyncTime");
        String timeString = syncTime == 0 ? null : Utility.localDateFormat.format(new Date(syncTime));
        if (timeString == null) {
            syncTitle.setText(getString(R.string.last_data_sync, " --- "));
        } else {
            syncTitle.setText(getString(R.string.last_data_sync, timeString));
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message = "Launcher onActivityResult(" + requestCode + "," + resultCode + "," + data;
        if (billingHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = drawerLayout;
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onClick(View v) {
        // One listener serves the header and three footer rows, told apart by view id.
        switch (v.getId()) {
            case R.id.nav_header:
                drawerLayout.closeDrawer(GravityCompat.START);
                // Without a user, tapping the header switches to the car manager page, which shows
                // the register prompt, and toasts a sign-in request; with a user it opens the user
                // info screen.
                if (ConfigClient.instance.getUserInfo() == null) {
                    currentPage = R.string.page_car_manager;
                    navAdapter.selectItem(currentPage);
                    showPage(currentPage);
                    Toast.makeText(this, getString(R.string.please_signin), Toast.LENGTH_SHORT).show();
                } else {
                    NavigationActivity.startGraph(this, R.id.user_info);
                }
                break;
            case R.id.sync_item:
                // Manual sync needs a connection; the progress and the result come back through
                // syncCallback.
                if (Utility.isNetworkAvailable(this) == false) {
                    Utility.showResourceDialog(R.string.alert_no_connect, this);
                    return;
                }
                try {
                    syncServiceBinder.requestSync();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.upgrade_item: {
                // The upgrade row closes the drawer and opens the purchase screen only when a
                // network is available.
                drawerLayout.closeDrawer(GravityCompat.START);
                if (Utility.isNetworkAvailable(this) == false) {
                    Utility.showResourceDialog(R.string.alert_no_connect, this);
                    return;
                }
                NavigationActivity.startGraph(this, R.id.purchase);
                break;
            }
            case R.id.report_item: {
                drawerLayout.closeDrawer(GravityCompat.START);
                NavigationActivity.startGraph(this, R.id.user_support);
                break;
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: signedIn must be known before NavAdapter is built, because loadItems
        // reads it, and syncTitle must be found before updateLastSyncTime uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        ////////////////////////
        tracker = ((App) getApplication()).getTracker();
        ////////////////////////
        ////////////////////////
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
// Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new IabHelper(this);
        // Turns the helper's debug logging off; the string is its log tag.
        billingHelper.enableDebugLogging(false, "IKNOW99");
// Start setup. This is asynchronous and the specified listener
// will be called once setup completes.
        billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // When setup fails, no inventory is queried here.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    String msg = "Problem setting up In-app Billing: " + result;
                    return;
                }
                // First inventory check, made once billing is ready; syncCallback.onStateChanged
                // repeats the check after each sync.
                queryInventoryIfDue(Launcher.this);
            }
        });
////////////////////////////////////////////////////////////////////////////////////////////////
// Changing the color of the StatusBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the app draws the status bar background itself, so it can set
            // its own color.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        }
////////////////////////////////////////////////////////////////////////////////////////////////
        if (savedInstanceState == null) {
            // Fresh start: a signed-in user opens on the car manager and the startup tasks run;
            // otherwise the locale's default page opens.
            signedIn = (ConfigClient.instance.getUserInfo() != null) ? true : false;
            if (signedIn) {
                currentPage = R.string.page_car_manager;
                runStartupTasks();
            } else {
                currentPage = defaultPage();
            }
        } else {
            // On recreation the saved page and sign-in state are used, so the startup tasks don't
            // run again.
            currentPage = savedInstanceState.getInt("navItemId");
            signedIn = savedInstanceState.getBoolean("isSignIn");
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView navList = (ListView) findViewById(R.id.nav_list);
        // Builds the item list from the current signedIn value.
        navList.setAdapter(navAdapter = new NavAdapter(this));
        navList.setOnItemClickListener(this);
        // Highlights the restored or chosen page before it is shown.
        navAdapter.selectItem(currentPage);
////////////////////////////////////////////////////////////////////

        showPage(currentPage);
        syncItem = (LinearLayout) findViewById(R.id.sync_item);
        syncItem.setOnClickListener(this);
        syncTitle = (TextView) findViewById(R.id.syn_title);
        upgradeItem = (LinearLayout) findViewById(R.id.upgrade_item);
        upgradeItem.setOnClickListener(this);
        findViewById(R.id.report_item).setOnClickListener(this);
///
        navHeader = (LinearLayout) findViewById(R.id.nav_header);
        navHeader.setOnClickListener(this);
        // Shows the last stored sync time right away; it updates later through syncCallback.
        updateLastSyncTime();
//////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////
        Intent serviceIntent = new Intent(this, SyncService.class); //Intent to connect Service
        // Restricts the intent to this app's package, so only its own SyncService matches.
        serviceIntent.setPackage(getPackageName());
// sets the component name and attempts to connect to the service
        bindService(serviceIntent, syncConnection, Context.BIND_AUTO_CREATE);
//////////////////////////////////////////////////////////////////////////////////

    }
    @Override
    public void onDestroy() {
        // Releases what onCreate set up: it disposes billing, removes the sync callback and
        // unbinds the service.
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
            // Nulling the helper makes any late inventory or setup callback return early.
            billingHelper = null;
        }
        if (syncServiceBinder != null) {
            try {
                syncServiceBinder.unregisterCallback(syncCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindService(syncConnection);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id comes from NavAdapter.getItemId, which is the page's title resource id, so a tap on
        // the current page does nothing.
        if (currentPage == id) {
            return;
        }
        navAdapter.selectItem(id);
        currentPage = (int) id;
        drawerLayout.closeDrawer(GravityCompat.START);

        // showPage runs 250 ms after closeDrawer starts. Because it reads currentPage when it
        // runs, two quick taps show only the last chosen page.
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPage(currentPage);
            }
        }, 250L);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        // Resume is where sign-in or sign-out done on other screens is picked up, by comparing the
        // stored signedIn with ConfigClient.
        super.onResume();

        //refresh the header after the user signs in or out
        updateNavHeader();
        //check whether the logged-in status were reversed
        boolean bNewLogin = (ConfigClient.instance.getUserInfo() != null) ? true : false;
        // Only a change in state rebuilds the drawer and the page.
        if (signedIn != bNewLogin) {
            signedIn = bNewLogin;
            // The messaging token is cleared on both sign-in and sign-out.
            FCMService.clearToken();
            if (signedIn) {
                // The dialog cannot be cancelled. onStateChanged or onProgress dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_waiting_for_sync));
                progressDialog.show();
                try {
                    // A fresh sign-in pulls the user's data right away; the dialog above waits for
                    // the result.
                    syncServiceBinder.requestSync();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Startup tasks run for the new user as they would on a signed-in launch.
                runStartupTasks();

            } else {
                // Lets the next account that signs in have its inventory checked.
                inventoryQueried = false;
            }
            signedIn = bNewLogin;
            // The item set depends on signedIn, so it is rebuilt before any selection.
            navAdapter.loadItems();
            // Example: a zh-TW user signs out while on the message page; the four-item list has no
            // message page, so the page falls back to the forum.
            if (!navAdapter.selectItem(currentPage)) {
                currentPage = defaultPage();
                navAdapter.selectItem(currentPage);
            }
            showPage(currentPage);
        }
        // This client was created in this activity's onStart.
        MsgSyncClient acctMgr = accountManager;
        // The client's flag and the remote service are updated on every resume, not only when the
        // state changes.
        acctMgr.setSyncEnabled(signedIn);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("navItemId", currentPage);
        outState.putBoolean("isSignIn", signedIn);
    }
    @Override
    public void onStart() {
        // A new client is made on every start and unbound in onStop; its listener ignores all
        // events.
        super.onStart();
//////////////////////////////////////////////////////////////////////////////////
        accountManager = new MsgSyncClient(this);
        accountManager.bind(new MsgSyncClient.MessageListener() {
            @Override
            public void onSyncStateChanged(boolean status) {
                if (status == false) {
                    return;
                }
            }
            @Override
            public void onConnected() {
            }
            @Override
            public void onDisconnected() {
            }
            @Override
            public void onMessageReceived(String title, String body, Map<String, String> data) {
            }
        });
////////////////////////////////////////////////////////////////////////////////////////////////
        AppPreferences config = AppPreferences.getInstance(this);
        // A null prefs object counts as "intro already shown".
        SharedPreferences introPrefs = config.prefs;
        // The flag defaults to true, so the first launch opens the introduction and then stores
        // false.
        if (introPrefs == null ? false : introPrefs.getBoolean("Introduction", true)) {
            NavigationActivity.startGraph(this, R.id.introduction);
            SharedPreferences.Editor editor = config.edit();
            if (editor != null) {
                editor.putBoolean("Introduction", false);
            }
            if (config.editor != null) config.editor.commit();
        } else {
            // Checks for an update notice and an old database only on starts where the
            // introduction was not shown.
            SharedPreferences versionPrefs = config.prefs;
            String versionName = versionPrefs != null ? versionPrefs.getString("VersionName", null) : null;
            // When the stored version name differs from the one in the code, it is stored and the
            // update notice is shown once.
            if ("3.11.01".equals(versionName) == false) {
                SharedPreferences.Editor editor = config.edit();
                if (editor != null) {
                    editor.putString("VersionName", "3.11.01");
                }
                if (config.editor != null) config.editor.commit();
                Utility.showResourceDialog(R.string.notice_update, this);
            }
//////////////////////////////////////////////////////////////////////////////////////////
            SharedPreferences conversionPrefs = config.prefs;
            // Handles the old local database: while the flag is true, each start either clears the
            // flag (no database file) or opens the conversion screen.
            if (conversionPrefs == null ? false : conversionPrefs.getBoolean("SecondChance", true)) {
                Context context = new ContextWrapper(this);
                File databasePath = context.getDatabasePath("iknow99.db");
                // With no old database there is nothing to convert, so the check stops for good.
                if (databasePath.exists() == false) {
                    // no old database to convert
                    SharedPreferences.Editor editor = config.edit();
                    if (editor != null) {
                        editor.putBoolean("SecondChance", false);
                    }
                    if (config.editor != null) config.editor.commit();
                } else {
                    // Opens the conversion destination of the car manager graph; this branch
                    // leaves the flag set.
                    Intent intent = new Intent(this, NavigationActivity.class);
                    intent.putExtra("Graphic", R.navigation.car_manager_graph);
                    intent.putExtra("StartDestination", R.id.data_conversion);
                    intent.putExtra("Title", "\u8cc7\u6599\u8f49\u63db");
                    startActivity(intent);
                }
            }
        }
        // Fetches the messaging token once per activity instance while signed in.
        if (signedIn && fcmRegistered == false) {
            String regId = ConfigClient.instance.getString(FCMService.TOKEN_KEY);
            FCMService.fetchToken(this);
            fcmRegistered = true;
        }
    }
    @Override
    public void onStop() {
        // Refreshes the home screen widgets whenever the activity leaves the foreground, then
        // releases the message client made in onStart.
        super.onStop();
        AppWidget.updateAll(this);
//////////////////////////////////////////////////////////////////////////////////
        MsgSyncClient acctMgr = accountManager;
        if (acctMgr != null) {
            acctMgr.unbind();
            accountManager = null;
        }
//////////////////////////////////////////////////////////////////////////
    }
    /**
     * Sync service callbacks. Each UI step is posted to syncTitle with zero delay, so it runs on
     * the main thread whatever thread delivers the callback.
     */
    public ISyncServiceCallback syncCallback = new ISyncServiceCallback.Stub() {
        public void onUploadStarted() throws RemoteException {
        }
        @Override
        public void onStateChanged(boolean realTime) {
            syncTitle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog dialog = progressDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    queryInventoryIfDue(Launcher.this);
                    updateLastSyncTime();
                    updateNavHeader();
                }
            }, 0);
        }
        // Text messages go through handler with code 1, which shows them as a toast on the main
        // thread.
        public void onMessage(String msg) {
            Message message = Message.obtain();
            message.obj = msg;
            message.what = 1;
            handler.sendMessage(message);
        }
        @Override
        public void onError() {

        }
        @Override
        public void onSyncRequested() {
        }
        @Override
        public void onProgress(final int errorState) {
            syncTitle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog dialog = progressDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    updateLastSyncTime();
                    int errorId = R.string.alert_server_fail;
                    switch (errorState) {
                        case -4:
                        case -3:
                            return;
                        case -1:
                            errorId = R.string.alert_certificate_fail;
                            break;
                        case -2:
                            errorId = R.string.alert_response_data_error;
                            break;
                        case -6:
                            errorId = R.string.alert_image_upload_failed;
                            break;
                        default:
                            errorId = R.string.alert_server_fail;
                            break;
                    }
                    Utility.showResourceDialog(errorId, Launcher.this);
                }
            }, 0);
        }

        @Override
        public void onStart() {
            // Shows the syncing label while a sync runs.
            syncTitle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncTitle.setText(R.string.data_syncing);
                }
            }, 0);
        }
    };
    /**
     * Runs once the bindService call in onCreate connects.
     */
    public ServiceConnection syncConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            String className = name.getClassName();
            // Wraps the raw binder in the AIDL interface.
            syncServiceBinder = ISyncServiceBinder.Stub.asInterface(service);
            try {
                // The callback is registered before any sync is requested, so that the start and
                // progress reports of that sync reach this activity.
                syncServiceBinder.registerCallback(syncCallback);
                // Offline, the callback stays registered but no sync is requested.
                if (Utility.isNetworkAvailable(Launcher.this) == false) {
                    return;
                }
                syncServiceBinder.requestSync();
                // Shows the syncing label directly when the service reports a sync in progress.
                if (syncServiceBinder.isSyncing()) {
                    syncTitle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncTitle.setText(R.string.data_syncing);
                        }
                    }, 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String text = (String) msg.obj;
                    Toast.makeText(Launcher.this, text, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    public IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // The activity may have been destroyed while the query ran.
            if (billingHelper == null) {
                return;
            }
            if (result.isFailure()) {
                String message = "Failed to query inventory: " + result;
                return;
            }
            String[] skuArray = {
                    "basic_subscription", "advance_subscription", "pro1_subscription"
            };
            UserAccount account = ConfigClient.instance.getUserInfo();
            Purchase validPurchase = null;
            // For each owned subscription whose developer payload isn't this user's uuid, the
            // purchase is sent to the server. validPurchase ends up as the last match found.
            for (String sku : skuArray) {
                if (inventory.purchaseMap.containsKey(sku)) {
                    validPurchase = inventory.purchaseMap.get(sku);
                    if (account.uuid.equals(validPurchase.developerPayload) == false) {
                        SubscriptionTask subscriptionTask = new SubscriptionTask(Launcher.this);
                        subscriptionTask.execute(new Purchase[]{validPurchase});
                    }
                }
            }
            // No subscription owned, yet the stored account is not type 0: the subscription info
            // is fetched again so the server's type and expiry replace the stored ones.
            if (validPurchase == null) {
                if (account.accountType != 0) {
                    UserInfoTask userInfoTask = new UserInfoTask(Launcher.this);
                    userInfoTask.execute(new Void[0]);
                }
            }
        }
    };
    /**
     * Fetches the subscription state from the server and copies its type and expiry into the
     * stored account; a failed request leaves the account unchanged.
     */
    public static class UserInfoTask extends ServerAsyncTask<Void, Integer> {
        public UserInfoTask(Context context) {
            super(context);
        }
        @Override
        public ServerResponse request(ApiClient client, Void[] params) throws ServerException {
            return client.getSubscriptionInfo();
        }
        @Override
        public void deliverResult(boolean success, ServerResponse object) {
            if (success == false) return;
            SubscriptionInfoParser userInfo = (SubscriptionInfoParser) object;
            UserAccount account = ConfigClient.instance.getUserInfo();
            // The refreshed expiryTimeMillis sets the next 24-hour inventory check window.
            account.accountType = userInfo.type;
            account.expiryTimeMillis = userInfo.expiryTimeMillis;
            ConfigClient.instance.putUserInfo(account);
        }
    }
    /**
     * Sends one purchase to the server and stores the user info returned by the server in place of
     * the local copy.
     */
    public static class SubscriptionTask extends ServerAsyncTask<Purchase, Integer> {
        public SubscriptionTask(Context context) {
            super(context);
        }
        @Override
        public ServerResponse request(ApiClient client, Purchase[] params) throws ServerException {
            // Only the first purchase in the array is sent.
            return client.putSubscription(params[0]);
        }
        @Override
        public void deliverResult(boolean success, ServerResponse object) {
            if (success == false) {
                return;
            }
            ConfigClient.instance.putUserInfo(((UserInfoParser) object).getUserInfo());
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    public class DataLoadTask extends ServerAsyncTask<Void, Integer> {
        /**
         * Uploads device info; it doesn't override deliverResult.
         */
        public DataLoadTask(Context context) {
            super(context);
        }
        @Override
        public ServerResponse request(ApiClient client, Void[] params) throws ServerException {
            return DeviceInfoWriter.uploadDeviceInfo(client);
        }
    }
    /**
     * 主頁面向量的介面卡
     */
    public class NavAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;

        /**
         * -1 means no row is highlighted until selectItem finds a match.
         */
        public int selectedIndex = -1;
        /**
         * Parallel arrays indexed by list position; loadItems always gives all three the same
         * length.
         */
        public int[] iconIds;
        public int[] titleIds;
        public int[] badgeCounts;

        public NavAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadItems();
        }

        /**
         * Finds the position whose title id equals the page id. With no match it keeps the
         * previous highlight and returns false, which onResume uses to fall back to the default
         * page.
         */
        public boolean selectItem(long selectedId) {
            boolean rc = false;
            for (int i = 0; i < titleIds.length; ++i) {
                int id = titleIds[i];
                if (selectedId == id) {
                    selectedIndex = i;
                    rc = true;
                    break;
                }
            }
            this.notifyDataSetChanged();
            return rc;
        }

        /**
         * Four item sets: signed in with zh-TW has 6, signed in elsewhere has 3, signed out with
         * zh-TW has 4, signed out elsewhere has 2; the car manager is first in each.
         */
        public final void loadItems() {
            if (signedIn) {
                if ("zh-TW".equals(getString(R.string.app_locale))) {
                    iconIds = new int[] {
                            R.drawable.ic_directions_car_white_24dp, R.drawable.ic_buy_a_car_white_24dp,
                            R.drawable.ic_rate_review_white_24dp, R.drawable.ic_forum_white_24dp,
                            R.drawable.ic_message_white_24dp,
                            R.drawable.ic_notifications_white_24dp
                    };
                    titleIds = new int[] {
                            R.string.page_car_manager, R.string.page_buy_car, R.string.page_vehicle_review,
                            R.string.page_forum,
                            R.string.page_message, R.string.page_notification
                    };
                    badgeCounts = new int[] {
                            0, 0, 0, 0, 0, 0
                    };
                } else {
                    iconIds = new int[] {
                            R.drawable.ic_directions_car_white_24dp,
                            R.drawable.ic_rate_review_white_24dp, R.drawable.ic_notifications_white_24dp
                    };
                    titleIds = new int[] {
                            R.string.page_car_manager, R.string.page_vehicle_review,
                            R.string.page_notification
                    };
                    badgeCounts = new int[] {
                            0, 0, 0
                    };
                }
            } else {
                if ("zh-TW".equals(getString(R.string.app_locale))) {
                    iconIds = new int[] {
                            R.drawable.ic_directions_car_white_24dp, R.drawable.ic_buy_a_car_white_24dp,
                            R.drawable.ic_rate_review_white_24dp, R.drawable.ic_forum_white_24dp
                    };
                    titleIds = new int[] {
                            R.string.page_car_manager, R.string.page_buy_car, R.string.page_vehicle_review,
                            R.string.page_forum
                    };
                    badgeCounts = new int[] {
                            0, 0, 0, 0
                    };
                } else {
                    iconIds = new int[] {
                            R.drawable.ic_directions_car_white_24dp,
                            R.drawable.ic_rate_review_white_24dp
                    };
                    titleIds = new int[] {
                            R.string.page_car_manager, R.string.page_vehicle_review
                    };
                    badgeCounts = new int[] {
                            0, 0
                    };
                }
            }
            this.notifyDataSetChanged();
        }

        public static final int INITIAL_INDEX = 0;

        @Override
        public int getCount() {
            // The row count comes from iconIds, which has the same length as titleIds.
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item object; the page is given by getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The title resource id doubles as the page id that onItemClick and showPage use.
            return titleIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given, so only new rows are inflated.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_nav_menu, parent, false);
            }

            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageResource(iconIds[position]);

            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(titleIds[position]);
            if (selectedIndex == position) {
                // -1 is opaque white, so the selected row shows a white title and icon on a dark
                // background.
                titleView.setTextColor(-1);
                iconView.setColorFilter(-1);
                view.setBackgroundColor(0xFF202020);

            } else {
                // Unselected rows are grey on the normal item background.
                titleView.setTextColor(0xFF888888);
                iconView.setColorFilter(0xFF888888);
                view.setBackgroundResource(R.drawable.item_nav_bg);
            }

            BadgeTextView badgeView = (BadgeTextView) view.findViewById(R.id.badge_text);

            // A zero count hides the badge. Counts above 99 show "99+", so 150 shows "99+" while
            // 42 shows "42".
            if (badgeCounts[position] == 0) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                if (badgeCounts[position] > 99) {
                    badgeView.setText("99+");
                } else {
                    badgeView.setText(String.valueOf(badgeCounts[position]));
                }
            }

            return view;
        }

    }
}

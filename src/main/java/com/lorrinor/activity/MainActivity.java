/*
 * Main Flutter screen that adds to the base sync wiring: it registers a native ad factory, routes
 * notification launches, shows the introduction once and rechecks the user's subscription. In
 * onCreate a signed-in user triggers a push-token fetch and a device-info upload. Billing setup
 * follows, and once the stored expiry is a day old the owned subscriptions are queried.
 * inventoryListener sends purchases whose payload names another user to the server, or refetches
 * subscription info when none is owned. Both tasks save the returned data into ConfigClient's user
 * info.
 */
package com.lorrinor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lorrinor.R;
import com.lorrinor.iap.IabHelper;
import com.lorrinor.message.FCMService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.ArrayList;
import java.util.Map;

import app.account.UserAccount;
import ads.NativeAdFactory;
import app.net.ApiClient;
import app.billing.BillingResult;
import app.billing.Purchase;
import app.config.ConfigClient;
import app.json.DeviceInfoWriter;
import com.lorrinor.DialogDismissListener;
import app.parser.ServerResponse;
import app.parser.SubscriptionInfoParser;
import app.parser.UserInfoParser;
import app.billing.Inventory;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

public class MainActivity extends BaseFlutterActivity {
    /**
     * Created in onCreate and disposed and nulled in onDestroy. The billing callbacks check it for
     * null so results that arrive after destruction are ignored.
     */
    public IabHelper billingHelper;
    /**
     * Guarded by the activity's monitor, so the subscription check runs at most once per activity
     * instance after a user is found.
     */
    public boolean subscriptionChecked = false;

    /**
     * Extras come from a push message. A missing type falls back to "inform", which, like any type
     * other than notification or chat, opens nothing.
     */
    public final void handleNotificationIntent(Bundle extras) {
        String type = extras.getString("type");
        if(type == null) {
            type = "inform";
        }

        Intent intent;
        switch(type) {
            // Both handled types open NavigationActivity on the car manager graph and differ only
            // in their start destination.
            case "notification":
                intent = new Intent(this, NavigationActivity.class);
                intent.putExtra("Graphic", R.navigation.car_manager_graph);
                intent.putExtra("StartDestination", R.id.notification);
                startActivity(intent);
                break;
            case "chat":
                intent = new Intent(this, NavigationActivity.class);
                intent.putExtra("Graphic", R.navigation.car_manager_graph);
                intent.putExtra("StartDestination", R.id.messagem);
                startActivity(intent);
                break;
        }
    }

    @Override
    public final void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine);

        // Unregisters with the same factory id used in configureFlutterEngine, after super has
        // cleaned up the engine.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "NativeAdFactoryMain");
    }

    @Override
    public final void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The Dart ad widgets must request exactly this factory id to get native ads built by
        // NativeAdFactory.
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "NativeAdFactoryMain", new NativeAdFactory(this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigClient config = ConfigClient.instance;
        // Push-token fetch and device-info upload only happen for a signed-in user.
        if(config.hasUserInfo()) {
            config.getString("PushNotificationToken");
            FCMService.fetchToken(this);

            PushTokenRegisterTask upload = new PushTokenRegisterTask(this);
            upload.dialogHandler = new DialogDismissListener();
            upload.execute();
        }

        // Check if this is a notification event
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The google.message_id key marks a launch from a tapped Firebase notification;
            // onNewIntent runs the same check for an activity that is already running.
            if(extras.containsKey("google.message_id")) {
                handleNotificationIntent(extras);
            }
        }

        billingHelper = new IabHelper(this);
        billingHelper.initialize();
        billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if(!result.isSuccess()) {
                    result.toString();
                    return;
                }

                // Check item status
                synchronized (MainActivity.this) {
                    // The lock makes testing and setting subscriptionChecked a single step, and
                    // the billingHelper check skips work if onDestroy has already run.
                    if(billingHelper != null) {
                        if(!subscriptionChecked) {
                            // Check if the subscription is still valid
                            UserAccount userInfo = ConfigClient.instance.getUserInfo();
                            if(userInfo != null) {
                                // Set only once a user is found, so a setup callback with no user
                                // still leaves the check open for later.
                                subscriptionChecked = true;

                                // Check if the date is expired!
                                if((userInfo.expiryTimeMillis + 86400000L) <= System.currentTimeMillis()) {
                                    // Query subscription items
                                    ArrayList skuList = new ArrayList();
                                    skuList.add("basic_subscription");
                                    skuList.add("advance_subscription");
                                    skuList.add("pro1_subscription");
                                    try {
                                        // Results arrive in inventoryListener. If the query
                                        // throws, including because another async operation is
                                        // running, no further check happens for this activity,
                                        // since subscriptionChecked is already true.
                                        billingHelper.queryInventoryAsync(false, null, skuList, inventoryListener);
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.getMessage();
                                    } catch (Exception e) {}
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if(billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if(extras != null) {
            if(extras.containsKey("google.message_id")) {
                handleNotificationIntent(extras);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Show the app intro once
        ConfigClient config = ConfigClient.instance;
        if(config.getBoolean("Introduction", true)) {
            NavigationActivity.startGraph(this, R.id.introduction);

            config.putBoolean("Introduction", false);
        }
    }

    public final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            // A null helper means the activity was destroyed after the query started, so the
            // result is dropped.
            if(billingHelper == null) {
                return;
            }

            if(result.isFailure()) {
                result.toString();
            } else {
                final String[] skus = {
                        "basic_subscription",
                        "advance_subscription",
                        "pro1_subscription"
                };

                UserAccount userInfo = ConfigClient.instance.getUserInfo();
                if(userInfo == null) {
                    return;
                }

                Purchase purchase = null;
                // purchase ends up as the last of the three SKUs found in the inventory, so it is
                // null only when none is owned.
                for(int i = 0; i < 3; i++) {
                    if(((Map) inv.purchaseMap).containsKey(skus[i])) {
                        purchase = (Purchase) ((Map) inv.purchaseMap).get(skus[i]);
                        // Check unmatched user ID
                        if(!userInfo.uuid.equals(purchase.developerPayload)) {
                            new PurchaseVerifyTask(MainActivity.this)
                                    .execute(purchase);
                        }
                    }
                }

                // No subscription purchase found, refresh the subscription from the server
                if(purchase == null) {
                    // With no owned subscription, account type 0 skips the refresh; any other type
                    // refetches subscription info from the server.
                    if(userInfo.accountType == 0) {
                        return;
                    }
                    new SubscriptionFetchTask(MainActivity.this)
                            .execute();
                }
            }
        }
    };

    /**
     * Uploads device info through DeviceInfoWriter; there is no deliverResult override here to
     * handle the response.
     */
    public static final class PushTokenRegisterTask extends ServerAsyncTask<Void, Integer> {
        public PushTokenRegisterTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Void... args) throws ServerException {
            return DeviceInfoWriter.uploadDeviceInfo(client);
        }
    }

    public static final class SubscriptionFetchTask extends ServerAsyncTask<Void, Integer> {
        public SubscriptionFetchTask(MainActivity activity) {
            super(activity);
        }

        @Override
        public final ServerResponse request(ApiClient client, Void... args) throws ServerException {
            return client.getSubscriptionInfo();
        }

        @Override
        public final void deliverResult(boolean noError, ServerResponse result) {
            if(!noError) {
                return;
            }

            // The cast depends on getSubscriptionInfo returning a SubscriptionInfoParser; only the
            // type and expiry are copied into the stored user info before it is saved.
            final SubscriptionInfoParser info = (SubscriptionInfoParser)result;
            final UserAccount userInfo = ConfigClient.instance.getUserInfo();
            userInfo.accountType = info.type;
            userInfo.expiryTimeMillis = info.expiryTimeMillis;
            ConfigClient.instance.putUserInfo(userInfo);
        }
    }

    public static final class PurchaseVerifyTask extends ServerAsyncTask<Purchase, Integer> {
        public PurchaseVerifyTask(MainActivity activity) {
            super(activity);
        }

        @Override
        public final ServerResponse request(ApiClient client, Purchase... args) throws ServerException {
            // Only the first argument is sent, so each task verifies a single purchase.
            return client.putSubscription(args[0]);
        }

        @Override
        public final void deliverResult(boolean noError, ServerResponse result) {
            if(!noError) {
                return;
            }

            final UserInfoParser info = (UserInfoParser)result;
            // On success the stored user info is replaced by the one parsed from the server
            // response.
            ConfigClient.instance.putUserInfo(info.getUserInfo());
        }
    }
}

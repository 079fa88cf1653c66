/*
 * Covers the upgrade screen for a free account on a device with no billing store. It also covers
 * the path that leads to that screen from the car list. Each test signs up against a fresh
 * StubServer and reaches screens through Flutter RouteHandle calls made on MainActivity. Because
 * no store ever answers, the purchase tests build a PlanItem and a Purchase by hand and feed them
 * to PurchaseTask. The account counts as upgraded only after the server has granted the purchase.
 */
package com.lorrinor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.car.CarFragment;
import com.lorrinor.fragments.purchase.PurchaseFragment;
import com.lorrinor.fragments.purchase.SubscriptionFragment;
import com.lorrinor.iap.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import app.account.UserAccount;
import app.billing.Purchase;
import app.config.BillingStoreInstance;
import app.config.ConfigClient;
import app.net.ApiClient;
import stubserver.StubServer;

/** The upgrade screen (dest purchase) for a free account, with no store on the device. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private StubServer server;
    private Context context;

    @Before
    public void signUp() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void withoutTheStoreNoPlanIsOfferedAndTheAccountStaysFree() throws Exception {
        NavigationActivity activity = open();
        assertTrue(Dart.texts(activity).contains(context.getString(R.string.introduction_title_0)));

        // The last page is the plan list; it waits for the store, which answers "unavailable".
        SubscriptionFragment plans = planPage(activity);
        // The store setup has finished with a failure, so the plan list never gets an adapter and
        // the progress box stays visible.
        assertTrue(plans.billingHelper.setupResult.isFailure());
        assertNull(plans.recyclerView.getAdapter());
        assertEquals(View.VISIBLE, plans.progressBox.getVisibility());

        // The free state is checked locally (account type 0), on the server (subscription type 0)
        // and in ad settings (ads still on).
        assertEquals(0, ConfigClient.instance.getUserInfo().accountType);
        assertEquals(0, new ApiClient(context).getSubscriptionInfo().type);
        assertTrue(BillingStoreInstance.isAdEnabled());
    }

    @Test
    public void onlyAPurchaseTheServerGrantedUpgradesTheStoredAccount() throws Exception {
        NavigationActivity activity = open();
        SubscriptionFragment plans = planPage(activity);
        // The PlanItem takes the page's billing helper and user, the two things PurchaseTask uses
        // in these tests.
        SubscriptionFragment.PlanItem plan = new SubscriptionFragment.PlanItem();
        plan.billing = plans.billingHelper;
        plan.user = plans.user;
        // What the store would hand back after a purchase; the test sets it, as there is no store.
        Purchase bought = new Purchase();
        bought.productId = "basic_subscription";
        // The purchase names the signed-in user's uuid as its payload.
        bought.developerPayload = plans.user.uuid;
        bought.purchaseTime = System.currentTimeMillis();

        bought.token = "made-up";
        // A token the server never issued is turned down, so the account stays free and ads stay
        // on.
        new SubscriptionFragment.PurchaseTask(activity, plan).onPurchaseFinished(IabHelper.result(0, "OK"), bought);
        Dart.idle(1500);
        assertEquals(context.getString(R.string.alert_purchase_failed),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, ConfigClient.instance.getUserInfo().accountType);
        assertTrue(BillingStoreInstance.isAdEnabled());

        // grantPurchaseForTest returns a token the server accepts for this account and product, so
        // the same purchase now upgrades the account.
        bought.token = server.grantPurchaseForTest("ann@x.example", "basic_subscription");
        new SubscriptionFragment.PurchaseTask(activity, plan).onPurchaseFinished(IabHelper.result(0, "OK"), bought);
        Dart.idle(1500);
        assertEquals(context.getString(R.string.account_upgrade_successed),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // After the upgrade the stored account type is 1 and ads are turned off.
        assertEquals(1, ConfigClient.instance.getUserInfo().accountType);
        assertFalse(BillingStoreInstance.isAdEnabled());
    }

    @Test
    public void buyingAPlanTheStoreGaveNoDetailsForStartsNoPurchase() {
        NavigationActivity activity = open();
        SubscriptionFragment plans = planPage(activity);
        SubscriptionFragment.PlanItem plan = new SubscriptionFragment.PlanItem();
        plan.billing = plans.billingHelper;
        plan.user = plans.user;
        // skuDetails stays null, as for a plan the store left out of its answer.
        new SubscriptionFragment.PurchaseTask(activity, plan).execute();
        // Without skuDetails no purchase starts: no SKU is recorded as being bought and no async
        // operation is left running.
        Dart.idle(1500);
        assertNull(plans.billingHelper.purchasingSku);
        assertFalse(plans.billingHelper.asyncInProgress);
        assertEquals(0, ConfigClient.instance.getUserInfo().accountType);
    }

    @Test
    public void atTheCarLimitAddingACarLeadsToTheUpgradeScreen() {
        // The stored account as the server reports it once a free account holds its 3 cars.
        UserAccount account = ConfigClient.instance.getUserInfo();
        // Setting the car count to the maximum makes the add-car action hit the limit without any
        // cars being created.
        account.numOfCars = account.maxCars;
        ConfigClient.instance.putUserInfo(account);
        MainActivity main = start();
        assertEquals("success", Dart.call(main, "RouteHandle", route("CarManager")).kind);
        NavigationActivity cars = (NavigationActivity) Dart.startNext();
        Dart.idle(1000);

        current(cars, CarFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_car));
        assertEquals(context.getString(R.string.alert_car_outnumber_if_upgrade),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the limit dialog starts a new activity for the upgrade screen.
        Dart.idle(200);
        NavigationActivity upgrade = (NavigationActivity) Dart.startNext();
        // current throws if PurchaseFragment is not shown, so this call is the assertion.
        current(upgrade, PurchaseFragment.class);
    }

    private SubscriptionFragment planPage(NavigationActivity activity) {
        ViewPager pager = current(activity, PurchaseFragment.class).getView().findViewById(R.id.viewPager);
        // Moves to page 2 and idles, so the plan page is created and its store setup has had time
        // to answer.
        pager.setCurrentItem(2);
        Dart.idle(1000);
        return (SubscriptionFragment) ((PurchaseFragment.PurchasePagerAdapter) pager.getAdapter()).pages[2];
    }

    /** From the start: the Flutter home asks for the route Subscription. */
    private NavigationActivity open() {
        MainActivity main = start();
        assertEquals("success", Dart.call(main, "RouteHandle", route("Subscription")).kind);
        NavigationActivity activity = (NavigationActivity) Dart.startNext();
        Dart.idle(1000);
        return activity;
    }

    private static MainActivity start() {
        // Runs Dart.idle before draining, so that any activity the first start opens is already
        // queued.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the first start's introduction
        }
        return main;
    }

    /**
     * Builds the argument map for a RouteHandle call, whose only key is "Name".
     */
    private static Map<String, Object> route(String name) {
        Map<String, Object> route = new HashMap<>();
        route.put("Name", name);
        return route;
    }

    /**
     * Searches the children of the primary navigation fragment for the first fragment of the given
     * type, and throws an AssertionError naming that type if none is shown.
     */
    private static <T extends Fragment> T current(NavigationActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }
}

/*
 * Drives the car screens of the app through RouteHandle replies on a signed-in MainActivity, with
 * a stub server restarted for each test. The wizard helper picks the second entry of each spec
 * spinner and fills the plate, and next() moves page by page; the database is read afresh after
 * each step to check what was saved. The main test then sets the odometer through the dashboard
 * keypad, renames the car in its settings screen and reads both home-screen widgets. Other tests
 * cover the case-insensitive plate refusal, the stored gas station, menu items with no car, and
 * the upgrade of a version 5 database.
 */
package com.lorrinor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorrinor.Dart.current;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.appwidget.Widget4x1;
import com.lorrinor.appwidget.Widget4x2;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.addCar.AddCarFragment;
import com.lorrinor.fragments.car.GasPriceListFragment;
import com.lorrinor.fragments.carSetting.CarSettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.addcar.ui.CarSpecFragment;
import app.car2.DashboardFragment;
import app.config.ComponentIcons;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.dialog.NumberKeypadDialog;
import app.model.CarProperty;
import app.net.ApiClient;
import stubserver.StubServer;

/**
 * A signed-in new user adds a car through the wizard (RouteHandle
 * AddVehicle), sets its odometer on the dashboard (CarManager), renames it in its settings and sees
 * it on both home-screen widgets; the plate check refuses a second car with the same plate; the
 * gas-price list stores the chosen station.
 */
@RunWith(RobolectricTestRunner.class)
public class CarManagerTest {
    private StubServer server;
    private Context context;
    private MainActivity main;

    @Before
    public void signUp() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        // Ann's user info is stored before MainActivity is built, so it starts signed in.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUserAddsACarSetsItsOdometerRenamesItAndSeesItOnTheWidgets() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Both widgets exist before any car does; their views are only read after the settings
        // screen stops.
        int small = widgets.createWidget(Widget4x1.class, R.layout.appwidget_4x1);
        int large = widgets.createWidget(Widget4x2.class, R.layout.appwidget_4x2);

        AddCarFragment wizard = addCarUpToPlate("ABC-1234");
        next(wizard);
        // From the plate page (2) one next saves and moves to page 3, a second reaches page 4.
        assertEquals(3, wizard.pager.getCurrentItem());
        next(wizard);
        assertEquals(4, wizard.pager.getCurrentItem());
        CarPropertyObject car = cars().get(0);
        assertEquals("ABC-1234", car.plate);
        // The new car becomes the current car as it is saved.
        assertEquals(car.id, ConfigClient.instance.getLong("CurrentCarId"));

        // The wizard has no odometer step: the keypad of the dashboard's car row sets it.
        NavigationActivity manager = route("CarManager");
        Fragment carFragment = current(manager);
        // With no nickname yet, the manager's title is the plate.
        assertEquals("ABC-1234", manager.getTitle().toString());
        DashboardFragment dashboard = null;
        // The last DashboardFragment among the child pages is kept; if none is found the keypad
        // step fails with a null pointer.
        for (Fragment page : carFragment.getChildFragmentManager().getFragments()) {
            if (page instanceof DashboardFragment) dashboard = (DashboardFragment) page;
        }
        enterOdometer(dashboard, "12000");
        // Two entries in a row; only the later value remains in the database and on screen.
        enterOdometer(dashboard, "12500");
        assertEquals(12500, cars().get(0).odometer);
        // The dashboard shows the value followed by the km unit string, as in "12500" plus
        // R.string.km.
        assertTrue(Dart.texts(manager).contains("12500" + context.getString(R.string.km)));
        // The catalogue's cars are zh-TW ones: their dashboard has the gas-price row (newest prices, first station).
        assertTrue(Dart.texts(manager).contains("今日油價：North Fuel"));

        // The settings item starts a new activity; Robolectric only records its intent, so the
        // test builds the activity from that intent itself.
        carFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_car_setting));
        ActivityController<NavigationActivity> settingsScreen = Robolectric.buildActivity(NavigationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Dart.idle(500);
        CarSettingFragment settings = (CarSettingFragment) current(settingsScreen.get());
        // The settings form is filled from the stored odometer.
        assertEquals("12500", settings.odometerInput.getText().toString());
        settings.nicknameInput.setText("Daily");
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        Dart.idle(200);
        // Done saves the form and finishes the screen.
        assertTrue(settingsScreen.get().isFinishing());
        // Leaving the settings screen refreshes the widgets.
        settingsScreen.pause().stop();
        assertEquals("Daily", cars().get(0).nickname);
        assertEquals(12500, cars().get(0).odometer);

        // The large widget shows the new nickname and the odometer formatted through
        // R.string.distance_km.
        View view = widgets.getViewFor(large);
        assertEquals("Daily", ((TextView) view.findViewById(R.id.nickname)).getText().toString());
        assertEquals(context.getString(R.string.distance_km, 12500),
                ((TextView) view.findViewById(R.id.odometer)).getText().toString());
        ImageView brand = widgets.getViewFor(small).findViewById(R.id.brand);
        // The brand is unchanged by the rename, so the car read before it still gives the expected
        // logo resource.
        assertEquals(ComponentIcons.getBrandLogo(car.carInfo.brand), shadowOf(brand.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void secondCarWithTheSamePlateIsRefusedByThePlateCheck() {
        AddCarFragment first = addCarUpToPlate("ABC-1234");
        next(first);
        next(first);
        assertEquals(1, cars().size());

        // A lowercase version of the first plate is refused, so the check treats plates without
        // regard to case.
        AddCarFragment second = addCarUpToPlate("abc-1234");
        next(second);
        assertEquals(context.getString(R.string.alert_plate_exist),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The wizard stays on the plate page (2) and nothing new is saved.
        assertEquals(2, second.pager.getCurrentItem());
        assertEquals(1, cars().size());
    }

    @Test
    public void theChosenGasStationIsStored() {
        // The car manager fetches the prices, the gas-price list shows them.
        route("CarManager");
        // Opening the car manager is what fetches and stores the price data the list reads.
        assertNotNull(ConfigClient.instance.getGasPriceInfo());
        GasPriceListFragment list = (GasPriceListFragment) current(route("GasPriceList"));
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_view);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // The third row of three is clicked; its station is stored under GasStationInfo as "B".
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("B", ConfigClient.instance.getString("GasStationInfo"));
    }

    @Test
    public void transferAndInfoLinkDoNothingWithoutACar() {
        Fragment carFragment = current(route("CarManager"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // what opening the screen started
        // Both items report handled (true), yet with no car neither starts an activity.
        assertTrue(carFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_transfer_car)));
        assertTrue(carFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_car_info_link_manage)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aVersion5DatabaseIsUpgradedAndReadsACarWithAnEmptyFuelCurve() {
        // Version 5 had no EventInfo table and none of the four CarProperty columns version 6 adds.
        cars();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("iknow99_v2.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE EventInfo");
        for (String column : new String[]{"InspExpireDate", "IdNumber", "Birthday", "InsuranceCompany"}) {
            old.execSQL("ALTER TABLE CarProperty DROP COLUMN " + column);
        }
        // Setting version 5 makes the next CarDatabase open run the upgrade from 5.
        old.setVersion(5);
        old.close();

        CarInfo info = new CarInfo();
        info.id = 7; info.etag = "i7"; info.brand = "Toyota"; info.model = "Yaris"; info.variant = "1.5"; info.locale = "zh-TW";
        CarProperty prop = new CarProperty();
        // The property points at car info 7 and has an empty fuel curve array, the case the read
        // must handle.
        prop.id = 1; prop.carInfoId = 7; prop.etag = "p1"; prop.plate = "ABC-1234"; prop.fuelCurve = new Double[0];
        // CarDatabase is used as a resource here, so it closes even when an assertion fails.
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            db.saveCarInfos(new ArrayList<>(Collections.singletonList(info)));
            db.saveCarProperties(new ArrayList<>(Collections.singletonList(prop)));
            assertEquals("ABC-1234", db.getCarProperty(1).plate);
        }
    }

    /** Runs the wizard (RouteHandle AddVehicle): a car, the first brand/year/model/variant, the plate. */
    private AddCarFragment addCarUpToPlate(String plate) {
        AddCarFragment wizard = (AddCarFragment) current(route("AddVehicle"));
        // Picking the car type loads the spec page, hence the wait before its spinners are read.
        wizard.carTypeFragment.getView().findViewById(R.id.car).performClick();
        Dart.idle(300);
        CarSpecFragment spec = wizard.carSpecFragment;
        pick(spec, spec.brandSpinner);
        pick(spec, spec.yearSpinner);
        pick(spec, spec.modelSpinner);
        pick(spec, spec.variantSpinner);
        // A car is only selected once all four spinners have been set.
        assertNotNull(spec.selectedCar);
        next(wizard);
        wizard.plateFragment.plateEdit.setText(plate);
        // The wizard is returned still on the plate page; callers decide whether to go on.
        return wizard;
    }

    private static void pick(CarSpecFragment spec, android.widget.Spinner spinner) {
        // More than one entry is required because position 1 is picked.
        assertTrue(spinner.getAdapter().getCount() > 1);
        spinner.setSelection(1);
        // The wait lets the work started by the selection finish before the next spinner is read.
        Dart.idle(300);
    }

    private static void next(AddCarFragment wizard) {
        // Checking that the next box is visible first makes a hidden button fail the test instead
        // of clicking in vain.
        assertEquals(View.VISIBLE, wizard.nextBox.getVisibility());
        wizard.getView().findViewById(R.id.next).performClick();
        Dart.idle(300);
    }

    private static void enterOdometer(DashboardFragment dashboard, String digits) {
        // Row 0 is the car row; clicking it opens the keypad dialog found below by its tag.
        dashboard.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dart.idle(100);
        NumberKeypadDialog keypad = (NumberKeypadDialog) dashboard.getChildFragmentManager().findFragmentByTag("NumberKeyPadDialog");
        View pad = keypad.getView();
        // Clear first, so digits never append to a value already shown.
        pad.findViewById(R.id.num_clear).performClick();
        int[] keys = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9};
        // Each character indexes the key table by its digit, for example '5' - '0' = 5 gives
        // R.id.num_5; any non-digit character throws.
        for (char c : digits.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
        pad.findViewById(R.id.num_yes).performClick();
        Dart.idle(200);
    }

    /**
     * Asks the bridge for the named route, asserts a "success" reply and takes the activity it
     * started.
     */
    private NavigationActivity route(String name) {
        Dart.Reply reply = Dart.call(main, "RouteHandle", Collections.singletonMap("Name", name));
        assertEquals("success", reply.kind);
        NavigationActivity activity = (NavigationActivity) Dart.startNext();
        // Lets the screen's delayed work (the car manager posts its pages 50 ms later) run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dart.idle(300);
        return activity;
    }

    private List<CarPropertyObject> cars() {
        // A new database is opened and closed for each read, so every call sees the rows saved so
        // far.
        CarDatabase db = new CarDatabase(context);
        db.open();
        ArrayList<CarPropertyObject> all = db.getAllCarProperties();
        db.close();
        return all;
    }
}

package com.lorrinor.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.ActionSendActivity;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.widget.InfoBox;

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

import java.util.ArrayList;
import java.util.List;

import app.car2.CarFormListFragment;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.model.CarInfo2;
import app.net.ApiClient;
import stubserver.StubServer;

/**
 * J12–J14, J16, J17, J19: a new user's car gets two fill-ups, a maintenance and an expense through
 * the forms; the records list, its filter and a tap on a record, the fuel analytics, and an ETC
 * top-up shared by another app.
 */
@RunWith(RobolectricTestRunner.class)
public class CarRecordsTest {
    private StubServer server;
    private Context context;
    private CarPropertyObject car;

    @Before
    public void newUserWithOneCar() throws Exception {
        server = StubServer.start(0);
        System.setProperty("lorrinor.server", "http://127.0.0.1:" + server.port());
        context = RuntimeEnvironment.getApplication();
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());

        CarInfo info = new CarInfo();
        info.id = 7; info.etag = "i7"; info.brand = "Toyota"; info.model = "Yaris"; info.variant = "1.5";
        info.type = 2; info.fuel = 0; info.year = 2020; info.fuelCapacity = 42; info.locale = "zh-TW";
        CarInfo2 prop = new CarInfo2();
        prop.id = 1; prop.carInfoId = 7; prop.etag = "p1"; prop.plate = "ABC-1234"; prop.owner = true;
        prop.odometer = 11800; prop.fuelCapacity = 42; prop.fuelCurve = new Double[]{0.0, 100.0}; prop.reserveFuelPCT = 10; prop.alertFuelPCT = 20;
        CarDatabase db = new CarDatabase(context);
        db.open();
        ArrayList<CarInfo> infos = new ArrayList<>();
        infos.add(info);
        db.saveCarInfos(infos);
        ArrayList<CarInfo2> props = new ArrayList<>();
        props.add(prop);
        db.saveCarProperties(props);
        car = db.getCarProperty(1);
        db.close();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fourRecordsAreListedFilteredOpenedAndAnalysed() {
        fuelUp("12000", "30", "30.5", null);
        fuelUp("12400", "28", null, "840");
        assertEquals(30.0, queryDouble("SELECT UnitPrice FROM CarFuel JOIN CarForm ON No=CarFormNo WHERE Odometer=12400"), 0.001);
        assertEquals(915.0, queryDouble("SELECT Amount FROM CarForm WHERE Odometer=12000"), 0.001);

        // Maintenance: the oil filter from the picker, then OK in its editor.
        CarFormFragment form = openForm(R.id.form_maintenance, 1, null);
        clickRow(form, (form.adapter.hasHeader ? 2 : 1) + 1);
        DialogFragment picker = dialog(form, "ComponentListDialog");
        ListView components = picker.getDialog().findViewById(R.id.list);
        int oilFilter = -1;
        for (int i = 0; i < components.getCount(); i++) {
            if ("Oil filter".equals(((app.model.BaseRecord) components.getItemAtPosition(i)).firstName)) oilFilter = i;
        }
        components.performItemClick(null, oilFilter, oilFilter);
        Dart.idle(200);
        dialog(form, "EditComponentDialog").getDialog().findViewById(R.id.ok).performClick();
        Dart.idle(200);
        ((TextView) form.getView().findViewById(R.id.title)).setText("Oil change");
        save(form);
        assertEquals("Oil filter", queryString("SELECT Name FROM CarComponent"));

        // Expense: parking 100.
        form = openForm(R.id.form_expense, 0, null);
        ((TextView) form.getView().findViewById(R.id.title)).setText("Parking");
        form.getView().findViewById(R.id.amount).performClick();
        keypad(form, "100");
        save(form);
        assertEquals(100.0, queryDouble("SELECT Amount FROM CarForm WHERE Title='Parking'"), 0.001);

        // The records list shows the four, filters to fuel only, and a tap opens that record.
        CarFormListFragment records = host(new CarFormListFragment());
        assertEquals("4", records.allButton.getText().toString());
        assertEquals(4, records.adapter.formCount);
        records.fuelButton.performClick();
        Dart.idle(100);
        assertEquals(2, records.adapter.formCount);
        records.list.measure(0, 0);
        records.list.layout(0, 0, 1000, 2000);
        records.list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity opened = Dart.startNext();
        assertTrue(opened instanceof NavigationActivity);
        assertEquals("12400", ((TextView) opened.findViewById(R.id.odometer)).getText().toString());

        // Analytics: 400 km on the 28 L that filled the tank up again.
        NavigationActivity analytics = open(R.id.car_fuel_analytics, carArgs());
        String economy = InfoBox.decimalFormat.format((float) (400 / 28.0));
        assertEquals(economy, ((InfoBox) analytics.findViewById(R.id.avg_economy)).valueView.getText().toString());
        assertEquals(economy, ((InfoBox) analytics.findViewById(R.id.last_economy)).valueView.getText().toString());
    }

    @Test
    public void fuelUpWithoutQuantityPriceOrTotalIsRefused() {
        CarFormFragment form = openForm(R.id.form_fuel, 2, null);
        form.getView().findViewById(R.id.odometer).performClick();
        keypad(form, "12000");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Dart.idle(100);
        assertEquals(context.getString(R.string.please_type_fuel_volume),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0.0, queryDouble("SELECT COUNT(*) FROM CarForm"), 0);
    }

    @Test
    public void sharedEtcTopUpOpensAPrefilledExpense() {
        Intent send = new Intent(context, ActionSendActivity.class).setAction(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_TEXT, "{\"Plate\":\"ABC-1234\",\"Amount\":300,\"Date\":\"2024/05/01\",\"Position\":\"Taipei\"}");
        Robolectric.buildActivity(ActionSendActivity.class, send).setup();
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !NavigationActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        Dart.idle(300);
        List<String> texts = Dart.texts(activity);
        assertTrue(texts.toString(), texts.contains("ETC儲值紀錄") && texts.contains("300") && texts.contains("ETC"));
        assertTrue(((CarFormFragment) current(activity)).form.category.contains("Taipei"));
    }

    /** Logs a fill-up: odometer, quantity, and the price or the total. */
    private void fuelUp(String odometer, String litres, String price, String total) {
        CarFormFragment form = openForm(R.id.form_fuel, 2, null);
        form.getView().findViewById(R.id.odometer).performClick();
        keypad(form, odometer);
        form.getView().findViewById(R.id.quantity).performClick();
        keypad(form, litres);
        if (price != null) {
            form.getView().findViewById(R.id.fuel_price).performClick();
            keypad(form, price);
        }
        if (total != null) {
            form.getView().findViewById(R.id.amount).performClick();
            keypad(form, total);
        }
        save(form);
    }

    private Bundle carArgs() {
        Bundle args = new Bundle();
        args.putSerializable("CarPropertyObject", car);
        return args;
    }

    private NavigationActivity open(int destination, Bundle args) {
        Intent intent = new Intent(context, NavigationActivity.class).putExtra("Graphic", R.navigation.car_manager_graph)
                .putExtra("StartDestination", destination).putExtra("Bundle", args);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(300);
        return activity;
    }

    private CarFormFragment openForm(int destination, int type, Bundle args) {
        NavigationActivity activity = open(destination, args != null ? args : CarFormFragment.createArguments(car, 0, type));
        return (CarFormFragment) current(activity);
    }

    private static Fragment current(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private void save(CarFormFragment form) {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Dart.idle(200);
    }

    private static androidx.recyclerview.widget.RecyclerView list(CarFormFragment form) {
        return form.getView().findViewById(R.id.list);
    }

    private static void clickRow(CarFormFragment form, int position) {
        androidx.recyclerview.widget.RecyclerView list = list(form);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Dart.idle(200);
    }

    private static DialogFragment dialog(Fragment host, String tag) {
        FragmentManager fm = host.getParentFragmentManager();
        fm.executePendingTransactions();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** Clears the number keypad the form opened, types the digits and confirms. */
    private static void keypad(Fragment host, String digits) {
        Dart.idle(100);
        DialogFragment keypad = dialog(host, "NumberKeyPadDialog");
        keypad.getView().findViewById(R.id.num_clear).performClick();
        for (char c : digits.toCharArray()) {
            int id = c == '.' ? R.id.num_point : new int[]{R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4,
                    R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9}[c - '0'];
            keypad.getView().findViewById(id).performClick();
        }
        keypad.getView().findViewById(R.id.num_yes).performClick();
        Dart.idle(100);
    }

    private <T extends Fragment> T host(T fragment) {
        fragment.setArguments(carArgs());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Dart.idle(100);
        return fragment;
    }

    private double queryDouble(String sql) {
        CarDatabase db = new CarDatabase(context);
        db.open();
        Cursor c = db.db.rawQuery(sql, null);
        double v = c.moveToNext() ? c.getDouble(0) : -1;
        c.close();
        db.close();
        return v;
    }

    private String queryString(String sql) {
        CarDatabase db = new CarDatabase(context);
        db.open();
        Cursor c = db.db.rawQuery(sql, null);
        String v = c.moveToNext() ? c.getString(0) : null;
        c.close();
        db.close();
        return v;
    }
}

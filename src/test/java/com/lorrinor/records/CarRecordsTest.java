/*
 * Robolectric tests that drive the app's car-records screens end to end, each against a stub
 * server that is started before the test and stopped after it. Setup signs up a user on that
 * server and writes one catalogue entry and one matching car into the local CarDatabase. Tests
 * then open screens through NavigationActivity with a navigation destination and an argument
 * bundle, type numbers through the keypad dialog, save through the form's menu item, and pause
 * with Dart.idle so queued work can finish. Results are checked on screen text, on raw SQL over
 * the local tables, or on what the stub server received. The helpers are used in that order:
 * openForm, keypad, save, then queryDouble or queryString.
 */
package com.lorrinor.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.ActionSendActivity;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.car.CarComponentHistoryFragment;
import com.lorrinor.fragments.car.ExpenseInfoFragment;
import com.lorrinor.fragments.car.MoreCharFragment;
import com.lorrinor.fragments.carInfoLink.CarInfoLinkFragment;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.fragments.support.CarSpecChangeFragment;
import com.lorrinor.fragments.support.ReportCarFragment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.account.ItemGroup;
import app.car2.CarChartFragment;
import app.car2.CarFormListFragment;
import app.car2.DashboardFragment;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.json.CarApi;
import app.model.CarProperty;
import app.model.CarStatus;
import app.model.DetailedItem;
import app.net.ApiClient;
import app.parser.CarListReader;
import stubserver.StubServer;

/**
 * A new user's car gets two fill-ups, a maintenance and an expense through
 * the forms; the records list, its filter and a tap on a record, the fuel analytics, and an ETC
 * top-up shared by another app; a form's photo and its upload, cost charts, component
 * reminders and history, vehicle-data reports and the car-info link.
 */
@RunWith(RobolectricTestRunner.class)
public class CarRecordsTest {
    /**
     * Stub server for the current test; its port is part of the link address the car-info-link
     * test expects.
     */
    private StubServer server;
    private Context context;
    /**
     * The car that the forms and charts work on, read back from the database after setup saves it
     * rather than the CarProperty built there.
     */
    private CarPropertyObject car;

    /**
     * Runs before each test, so every test starts with one signed-in user and one car with id 1 at
     * odometer 11800.
     */
    @Before
    public void newUserWithOneCar() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        // The sign-up reply's user info is stored in ConfigClient as the current user.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());

        CarInfo info = new CarInfo();
        // The catalogue entry's id 7 is the carInfoId that the property below points at, which
        // ties the car to this entry.
        info.id = 7; info.etag = "i7"; info.brand = "Toyota"; info.model = "Yaris"; info.variant = "1.5";
        info.type = 2; info.fuel = 0; info.year = 2020; info.fuelCapacity = 42; info.locale = "zh-TW";
        CarProperty prop = new CarProperty();
        prop.id = 1; prop.carInfoId = 7; prop.etag = "p1"; prop.plate = "ABC-1234"; prop.owner = true;
        // 11800 is the reading the component-reminder test measures its remaining distance from.
        prop.odometer = 11800; prop.fuelCapacity = 42; prop.fuelCurve = new Double[]{0.0, 100.0}; prop.reserveFuelPCT = 10; prop.alertFuelPCT = 20;
        CarDatabase db = new CarDatabase(context);
        db.open();
        ArrayList<CarInfo> infos = new ArrayList<>();
        infos.add(info);
        db.saveCarInfos(infos);
        ArrayList<CarProperty> props = new ArrayList<>();
        props.add(prop);
        db.saveCarProperties(props);
        // The car is read back by id 1, the id set above.
        car = db.getCarProperty(1);
        db.close();
    }

    @After
    public void stopServer() {
        server.stop();
        // Bound services stay real only for the test that asked (Dart.bindServices()).
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Records two fill-ups, a maintenance and an expense through the real forms, then checks the
     * records list, its fuel filter, opening a record, and the fuel analytics built from them.
     */
    @Test
    public void fourRecordsAreListedFilteredOpenedAndAnalysed() {
        // The first fill-up gives a price, so the total is derived: 30 L at 30.5 is 915, as
        // checked below.
        fuelUp("12000", "30", "30.5", null);
        // The second fill-up gives the total instead, so the unit price is derived: 840 over 28 L
        // is 30.
        fuelUp("12400", "28", null, "840");
        assertEquals(30.0, queryDouble("SELECT UnitPrice FROM CarFuel JOIN CarForm ON No=CarFormNo WHERE Odometer=12400"), 0.001);
        assertEquals(915.0, queryDouble("SELECT Amount FROM CarForm WHERE Odometer=12000"), 0.001);

        // Maintenance: the oil filter from the picker, then OK in its editor.
        CarFormFragment form = openForm(R.id.form_maintenance, 1, null);
        // The row clicked is the one after the first one or two rows: position 3 when the adapter
        // has a header, 2 without; it opens the component picker.
        clickRow(form, (form.adapter.hasHeader ? 2 : 1) + 1);
        DialogFragment picker = dialog(form, "ComponentListDialog");
        ListView components = picker.getDialog().findViewById(R.id.list);
        // Stays -1 if no item is named "Oil filter"; if several items match, the last one is
        // clicked.
        int oilFilter = -1;
        for (int i = 0; i < components.getCount(); i++) {
            if ("Oil filter".equals(((app.model.BaseRecord) components.getItemAtPosition(i)).firstName)) oilFilter = i;
        }
        components.performItemClick(null, oilFilter, oilFilter);
        Dart.idle(200);
        // OK in the component editor adds the part to the form before the title is set and the
        // form is saved.
        dialog(form, "EditComponentDialog").getDialog().findViewById(R.id.ok).performClick();
        Dart.idle(200);
        ((TextView) form.getView().findViewById(R.id.title)).setText("Oil change");
        save(form);
        // Only the picked component is expected in CarComponent, so reading the first row's Name
        // is enough.
        assertEquals("Oil filter", queryString("SELECT Name FROM CarComponent"));

        // Expense: parking 100.
        form = openForm(R.id.form_expense, 0, null);
        ((TextView) form.getView().findViewById(R.id.title)).setText("Parking");
        // Tapping the amount field opens the keypad dialog that keypad() then fills.
        form.getView().findViewById(R.id.amount).performClick();
        keypad(form, "100");
        save(form);
        assertEquals(100.0, queryDouble("SELECT Amount FROM CarForm WHERE Title='Parking'"), 0.001);

        // The records list shows the four, filters to fuel only, and a tap opens that record.
        CarFormListFragment records = host(new CarFormListFragment());
        // The all button's text is the count of every record, 4 here; the fuel filter then keeps
        // only the two fill-ups.
        assertEquals("4", records.allButton.getText().toString());
        assertEquals(4, records.adapter.formCount);
        records.fuelButton.performClick();
        Dart.idle(100);
        assertEquals(2, records.adapter.formCount);
        // Measuring and laying out the RecyclerView makes it bind view holders; without that,
        // findViewHolderForAdapterPosition returns null.
        records.list.measure(0, 0);
        records.list.layout(0, 0, 1000, 2000);
        records.list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity opened = Dart.startNext();
        assertTrue(opened instanceof NavigationActivity);
        // Position 0 after filtering is the fill-up at 12400, so the newer record is listed first.
        assertEquals("12400", ((TextView) opened.findViewById(R.id.odometer)).getText().toString());

        // Analytics: 400 km on the 28 L that filled the tank up again.
        NavigationActivity analytics = open(R.id.car_fuel_analytics, carArgs());
        // The value is formatted with InfoBox's own format from a float so the text matches
        // exactly: 12400 minus 12000 is 400 km over the 28 L of the second fill-up, about 14.29.
        String economy = InfoBox.decimalFormat.format((float) (400 / 28.0));
        assertEquals(economy, ((InfoBox) analytics.findViewById(R.id.avg_economy)).valueView.getText().toString());
        // With only one interval between the two fill-ups, the average and the last economy are
        // the same value.
        assertEquals(economy, ((InfoBox) analytics.findViewById(R.id.last_economy)).valueView.getText().toString());
    }

    /**
     * A fill-up saved with only the odometer must show the fuel-volume alert and store nothing.
     */
    @Test
    public void fuelUpWithoutQuantityPriceOrTotalIsRefused() {
        CarFormFragment form = openForm(R.id.form_fuel, 2, null);
        form.getView().findViewById(R.id.odometer).performClick();
        keypad(form, "12000");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Dart.idle(100);
        assertEquals(context.getString(R.string.please_type_fuel_volume),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // A COUNT(*) of 0 shows that the refused save wrote no CarForm row at all.
        assertEquals(0.0, queryDouble("SELECT COUNT(*) FROM CarForm"), 0);
    }

    /**
     * JSON shared to ActionSendActivity must open an expense form, prefilled from that JSON, for
     * the car whose plate matches.
     */
    @Test
    public void sharedEtcTopUpOpensAPrefilledExpense() {
        // ABC-1234 is the plate set on the car in setup.
        Intent send = new Intent(context, ActionSendActivity.class).setAction(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_TEXT, "{\"Plate\":\"ABC-1234\",\"Amount\":300,\"Date\":\"2024/05/01\",\"Position\":\"Taipei\"}");
        Robolectric.buildActivity(ActionSendActivity.class, send).setup();
        Intent next;
        // Drains the started activities until one targets NavigationActivity; if none does, next
        // ends up null and the assert below fails.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !NavigationActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        // The found intent is launched by hand, because Robolectric only records started
        // activities and does not run them.
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        Dart.idle(300);
        List<String> texts = Dart.texts(activity);
        // The text list is the failure message, so a miss prints everything on screen; the title,
        // the amount 300 and ETC must all be present.
        assertTrue(texts.toString(), texts.contains("ETC儲值紀錄") && texts.contains("300") && texts.contains("ETC"));
        // The shared Position value ends up in the form's category.
        assertTrue(((CarFormFragment) current(activity)).form.category.contains("Taipei"));
    }

    /**
     * An ACTION_SEND with no EXTRA_TEXT must show the data-error alert instead of opening a form.
     */
    @Test
    public void sharedJsonWithoutTextShowsTheDataError() {
        Intent send = new Intent(context, ActionSendActivity.class).setAction(Intent.ACTION_SEND).setType("application/json");
        Robolectric.buildActivity(ActionSendActivity.class, send).setup();
        assertEquals("資料錯誤，無法建立表單，請確認資料是否正確！",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * A CreateForm route call for car id 999, which setup never stored, must start no activity.
     */
    @Test
    public void createFormForAnUnknownCarOpensNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the home screen's own start
        Map<String, Object> form = new HashMap<>();
        form.put("Title", "Parking");
        form.put("Amount", 100.0);
        form.put("Date", "2024-01-01");
        Map<String, Object> args = new HashMap<>();
        args.put("Name", "CreateForm");
        args.put("CarId", 999);
        args.put("Type", 2);
        args.put("Form", form);
        // The call still reports success, so only the absence of a started activity tells this
        // case apart.
        assertEquals("success", Dart.call(main, "RouteHandle", args).kind);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void removedRecordOpensAsANewForm() {
        // A stored record that a sync then marked removed.
        saveRecord(4, 100);
        // Only one record exists, so the first No returned is that record's number.
        int no = (int) queryDouble("SELECT No FROM CarForm");
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            db.db.execSQL("UPDATE CarForm SET Remove=1");
        }
        // createArguments with that number asks to open the stored record; because it is flagged
        // removed, the form kind comes back as NO_FORM, as for a new form.
        CarFormFragment form = openForm(R.id.form_expense, 0, CarFormFragment.createArguments(car, no, 0));
        assertEquals(CarFormFragment.NO_FORM, form.form.kind);
    }

    /**
     * A fuel price with a decimal point must survive the keypad under a locale that writes
     * decimals with a comma.
     */
    @Test
    public void keypadConfirmsADecimalOnACommaLocale() {
        // The default locale is restored in finally so that later tests do not run under German
        // formatting.
        Locale before = Locale.getDefault();
        // The keypad's number format takes the locale it is first loaded under.
        Locale.setDefault(Locale.GERMANY);
        try {
            CarFormFragment form = openForm(R.id.form_fuel, 2, null);
            form.getView().findViewById(R.id.odometer).performClick();
            keypad(form, "12000");
            form.getView().findViewById(R.id.quantity).performClick();
            keypad(form, "30");
            form.getView().findViewById(R.id.fuel_price).performClick();
            // The '.' in the digits is pressed as the keypad's point key.
            keypad(form, "2.5");
            // Opened again, the keypad holds 2.5; confirming keeps it.
            form.getView().findViewById(R.id.fuel_price).performClick();
            Dart.idle(100);
            // The reopened keypad is confirmed without clearing, so the value it already holds
            // must come back unchanged.
            dialog(form, "NumberKeyPadDialog").getView().findViewById(R.id.num_yes).performClick();
            save(form);
            // Reading 2.5 back from UnitPrice shows the decimal part was neither lost nor misread
            // on confirm.
            assertEquals(2.5, queryDouble("SELECT UnitPrice FROM CarFuel"), 0.001);
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * A fuel type picked from the cached price table must fill the price in the car's volume unit
     * but store the table's per-litre price.
     */
    @Test
    public void fuelTypeFromThePriceTableKeepsThePerLitrePriceForAGallonCar() {
        // The cached gas prices (per litre): one station, 95 at 30.
        ConfigClient.instance.putString("GasPriceInfo", "{\"Code\":0,\"MultiStatus\":[{\"Time\":0,"
                + "\"PriceChange\":{\"Gas\":0,\"Diesel\":0},\"Station\":[{\"Id\":\"A\",\"Name\":\"North Fuel\",\"Price\":{\"Gas95\":30.0}}]}]}");
        // The volume unit is changed before the form opens, so the form is built with gallons.
        car.setVolumeUnit(1); // US gallons
        CarFormFragment form = openForm(R.id.form_fuel, 2, null);
        form.getView().findViewById(R.id.odometer).performClick();
        keypad(form, "12000");
        form.getView().findViewById(R.id.quantity).performClick();
        keypad(form, "5");
        form.getView().findViewById(R.id.fuel_type).performClick();
        ListView types = dialog(form, "FuelTypeDialog").getDialog().findViewById(R.id.list);
        for (int i = 0; i < types.getCount(); i++) {
            // Clicks the list entry whose text equals this string exactly.
            if ("95無鉛".equals(types.getItemAtPosition(i))) types.performItemClick(null, i, i);
        }
        Dart.idle(100);
        // The field shows the price per gallon; the record keeps the table's price per litre.
        assertEquals("113.56", ((TextView) form.getView().findViewById(R.id.fuel_price)).getText().toString());
        // The 113.56 checked above is 30 per litre times about 3.785 litres in a US gallon.
        save(form);
        // The stored price is back at 30 per litre, not the per-gallon 113.56.
        assertEquals(30.0, queryDouble("SELECT UnitPrice FROM CarFuel"), 0.01);
    }

    /**
     * A photo picked for an expense must be saved with the form, uploaded by the sync that
     * follows, and then downloadable with the same bytes.
     */
    @Test
    public void photoAttachedToAFormIsKeptAndUploadedBySync() throws Exception {
        // Photos need a verified account: a Google sign-in is one. The car is on the server too.
        ConfigClient.instance.putUserInfo(new ApiClient(context).fetchProfile(
                new URL("http://127.0.0.1:" + server.port() + "/oauth/2.0/google?code=cy@x.example"), null).getUserInfo());
        // serverCar creates the car on the stub server as well, which gives the server car id used
        // for the download below.
        CarPropertyObject serverCar = serverCar();
        // Gives the external storage directory nonzero block counts in Robolectric's StatFs
        // shadow, so free-space queries on it return space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        File picture = new File(context.getCacheDir(), "receipt.jpeg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small real JPEG is written so the bytes downloaded later can be compared against
            // it.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Dart.bindServices();

        CarFormFragment form = openForm(R.id.form_expense, 0, CarFormFragment.createArguments(serverCar, 0, 0));
        ((TextView) form.getView().findViewById(R.id.title)).setText("Car wash");
        list(form).measure(0, 0);
        list(form).layout(0, 0, 1000, 5000);
        GridView grid = form.gridHolder.gridView;
        // Clicks the last cell of the photo grid; the first item of the dialog that follows must
        // lead to an ACTION_GET_CONTENT request.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        Dart.idle(100);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(form.requireActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The file's URI is returned as a successful result to that request, which must add
        // exactly one attachment to the form.
        shadowOf(form.requireActivity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(1, form.attachmentAdapter.attachments.size());
        save(form);

        // Saved with the form, then the sync the save asks for uploads it.
        String uuid = queryString("SELECT UUID FROM CarFormAttachment");
        assertNotNull(uuid);
        // Polls up to 200 times with 50 ms pauses, about 10 s, until the attachment row is marked
        // uploaded; queryDouble gives -1 while no row exists.
        for (int i = 0; i < 200 && queryDouble("SELECT Uploaded FROM CarFormAttachment") != 1; i++) Dart.idle(50);
        assertEquals(1.0, queryDouble("SELECT Uploaded FROM CarFormAttachment"), 0);
        File back = new File(context.getCacheDir(), "back.jpeg");
        // The photo is fetched back from the stub server by car id and UUID, and it must match the
        // original byte for byte.
        CarApi.downloadAttachment(new ApiClient(context), back, serverCar.id, uuid, true);
        assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(back.toPath())));
    }

    /**
     * The cost chart, its more screen and the expense breakdown must all add up the three stored
     * records.
     */
    @Test
    public void costChartsShowTheTotalsOfTheSavedRecords() {
        // As the checks below show, types 2, 1 and 4 count as fuel, maintenance and expense.
        saveRecord(2, 900);
        saveRecord(1, 300);
        saveRecord(4, 100); // parking
        CarChartFragment chart = host(new CarChartFragment());
        assertEquals("300 $", chart.maintenanceCostText.getText().toString());
        assertEquals("900 $", chart.fuelCostText.getText().toString());
        assertEquals("100 $", chart.expenseCostText.getText().toString());
        // The total is 900 + 300 + 100 = 1300, which is also the pie's base: the slices come to
        // about 7.69, 23.08 and 69.23 percent.
        assertEquals("1300 $", chart.amountCostText.getText().toString());
        // Slices: expenses, maintenance, fuel, in percent of the year's total.
        assertEquals(Arrays.asList(100 * 100 / 1300f, 300 * 100 / 1300f, 900 * 100 / 1300f), values(chart.pieChart.getData()));
        // Bars run December to January: this month holds the year's total, then only the fuel.
        int bar = 11 - Calendar.getInstance().get(Calendar.MONTH);
        // The month index comes from Calendar; in May, for example, MONTH is 4, so the bar index
        // is 7, and after the fuel button only the 900 remains there.
        assertEquals(1300f, values(chart.barChart.getData()).get(bar), 0.01);
        chart.fuelButton.performClick();
        assertEquals(900f, values(chart.barChart.getData()).get(bar), 0.01);

        // The more button opens a screen whose total and pie values must equal this fragment's.
        chart.getView().findViewById(R.id.more).performClick();
        MoreCharFragment more = (MoreCharFragment) current((AppCompatActivity) Dart.startNext());
        assertEquals("1300 $", more.amountCostView.getText().toString());
        assertEquals(values(chart.pieChart.getData()), values(more.pieChart.getData()));

        // The only expense is parking, so the breakdown has one slice of 100, labelled by entry 2
        // of form_types.
        chart.getView().findViewById(R.id.expense_info).performClick();
        ExpenseInfoFragment expenses = (ExpenseInfoFragment) current((AppCompatActivity) Dart.startNext());
        assertEquals("100 $", ((TextView) expenses.getView().findViewById(R.id.cost_parking)).getText().toString());
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.form_types)[2]), expenses.PieChart.getData().getXVals());
        assertEquals(Arrays.asList(100f), values(expenses.PieChart.getData()));
    }

    /**
     * An oil-filter reminder on the dashboard must show the remaining distance, open the filter's
     * history, and open an earlier install from there.
     */
    @Test
    public void componentReminderOpensItsHistoryAndAPastInstall() {
        // Two installs 1000 km apart, each valid for 5000 km; the reminder counts from the later
        // one.
        maintenance(10000, 5000);
        maintenance(11000, 5000); // the car is at 11800: 800 km into 5000
        DashboardFragment dashboard = host(new DashboardFragment());
        dashboard.recyclerView.measure(0, 0);
        dashboard.recyclerView.layout(0, 0, 1000, 5000);
        List<String> shown = Dart.texts(dashboard.requireActivity());
        // The remaining distance is 5000 minus the 800 km driven since 11000, which gives 4200.
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.rest_odometer_km, 4200)));
        // Every component row on the dashboard is clicked, and the history screen it starts is
        // taken next.
        for (int i = 0; i < dashboard.adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = dashboard.recyclerView.findViewHolderForAdapterPosition(i);
            if (row instanceof DashboardFragment.ComponentViewHolder) row.itemView.performClick();
        }

        NavigationActivity history = (NavigationActivity) Dart.startNext();
        List<String> texts = Dart.texts(history);
        // The current install covers 11000 to 16000, which is its odometer plus 5000 valid km.
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.odometer_range_value_km, 11000, 16000)));
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.distance_km, 10000)));
        CarComponentHistoryFragment fragment = (CarComponentHistoryFragment) current(history);
        // Row 2 of the history opens the install saved at 10000, so that form shows odometer
        // 10000.
        fragment.historyList.findViewHolderForAdapterPosition(2).itemView.performClick();
        Dart.idle(300);
        assertEquals("10000", ((TextView) history.findViewById(R.id.odometer)).getText().toString());
    }

    /**
     * Both the missing-model report and the spec correction must reach the stub server with the
     * values entered.
     */
    @Test
    public void missingModelAndSpecCorrectionReportsReachTheServer() {
        NavigationActivity activity = open(R.id.car_spec_change, carArgs());
        CarSpecChangeFragment spec = (CarSpecChangeFragment) current(activity);

        // The missing-model form, from the spec screen's report button.
        activity.findViewById(R.id.report).performClick();
        Dart.idle(300);
        ReportCarFragment report = (ReportCarFragment) current(activity);
        // The report's brand and year spinners are set by position, not by text.
        report.brandSpinner.setSelection(1);
        report.yearSpinner.setSelection(2);
        report.modelEdit.setText("Nova");
        report.variantEdit.setText("1.0 Eco");
        report.displacementEdit.performClick();
        // The displacement keypad is found under its own tag instead of the form keypad's tag.
        keypad(report, "TAG_NUMBER_INPUT_DIALOG", "998");
        report.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        Dart.idle(1000);
        // The first report on the server carries the form as text in its Content entry, where the
        // displacement appears as the number 998.0.
        String sent = String.valueOf(server.reports().get(0).get("Content"));
        assertTrue(sent, sent.contains("\"Model\":\"Nova\"") && sent.contains("\"Displacement\":998.0"));
        // After the send, the screen returns to the spec fragment.
        assertTrue(current(activity) instanceof CarSpecChangeFragment);

        // The right spec for the car: brand, year, model and variant from the catalogue.
        choose(spec.brandSpinner, "Auster");
        // Choices are made in order, and choose waits until each spinner is enabled before picking
        // from it.
        choose(spec.yearSpinner, "2020");
        choose(spec.modelSpinner, "Pico");
        choose(spec.variantSpinner, "1.5 Sport");
        spec.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        Dart.idle(1000);
        sent = String.valueOf(server.reports().get(1).get("Content"));
        // The second report must name the car's plate and the chosen catalogue entry, compared
        // through selectedCar's toString.
        assertTrue(sent, sent.contains("ABC-1234") && sent.contains(spec.selectedCar.toString()));
    }

    /**
     * A car-info link must be created on the server, shown again when the screen reopens, and
     * removed after confirmation.
     */
    @Test
    public void carInfoLinkIsCreatedShownAgainAndDeleted() throws Exception {
        Bundle args = new Bundle();
        // This screen reads the car under the key CarProperty, not CarPropertyObject as carArgs
        // uses, and it gets a car that the server knows.
        args.putSerializable("CarProperty", serverCar());
        CarInfoLinkFragment link = (CarInfoLinkFragment) current(open(R.id.car_info_link, args));
        assertEquals(context.getString(R.string.none), link.linkView.getText().toString());
        link.okButton.performClick();
        Dart.idle(500);
        String address = link.linkView.getText().toString();
        // The link must point at the stub server's port under /link/.
        assertTrue(address, address.startsWith("http://127.0.0.1:" + server.port() + "/link/"));

        // Opened again, the screen shows the same link; deleting it asks first.
        link = (CarInfoLinkFragment) current(open(R.id.car_info_link, args));
        assertEquals(address, link.linkView.getText().toString());
        link.okButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button is pressed, the screen shows none and the button returns to
        // its create label.
        Dart.idle(500);
        assertEquals(context.getString(R.string.none), link.linkView.getText().toString());
        assertEquals(context.getString(R.string.create_car_info_link), link.okButton.getText().toString());
    }

    /** Logs a fill-up: odometer, quantity, and the price or the total. */
    private void fuelUp(String odometer, String litres, String price, String total) {
        CarFormFragment form = openForm(R.id.form_fuel, 2, null);
        form.getView().findViewById(R.id.odometer).performClick();
        keypad(form, odometer);
        form.getView().findViewById(R.id.quantity).performClick();
        keypad(form, litres);
        // Passing null for the price or the total skips that field, so the form must derive it
        // from the other values.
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

    /** Creates this car on the server for the signed-in user and saves it locally, as a sync would. */
    private CarPropertyObject serverCar() throws Exception {
        CarProperty prop = new CarProperty();
        // carInfoId 102 matches the catalogue entry saved locally below, so the stored car
        // resolves to that entry.
        prop.carInfoId = 102;
        prop.plate = "XYZ-9";
        prop.odometer = 5000;
        CarListReader created = Dart.createCar(context, prop);
        CarInfo info = new CarInfo();
        info.id = 102; info.etag = "i102"; info.brand = "Auster"; info.model = "Pico"; info.variant = "1.2 Base";
        info.type = 2; info.fuel = 0; info.year = 2020; info.fuelCapacity = 40; info.locale = "zh-TW";
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            db.saveCarInfos(new ArrayList<>(Arrays.asList(info)));
            db.saveCarProperties(created.cars);
            // The car is read back by the id the server assigned to the first car in its reply.
            return db.getCarProperty(created.cars.get(0).id);
        }
    }

    /** Saves a record of this type and amount for the car, as a form's save does. */
    private void saveRecord(int type, double amount) {
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            // createForm builds a record of this type for the car; insertForms then stores it.
            CarStatus form = db.createForm(car, type);
            // The amount is set on distance, and the cost-chart test reads it back as each
            // record's cost.
            form.distance = amount;
            form.label = "Record " + type;
            db.insertForms(new ArrayList<>(Arrays.asList(form)));
        }
    }

    /** Saves a maintenance at this odometer that installs an oil filter good for validDistance km. */
    private void maintenance(int odometer, int validDistance) {
        try (CarDatabase db = new CarDatabase(context)) {
            db.open();
            // A type 1 record is cast to ItemGroup so that a part can be added to its itemList.
            ItemGroup form = (ItemGroup) db.createForm(car, 1);
            // score holds the odometer, which is where the component test expects the install's
            // range to start.
            form.score = odometer;
            form.label = "Oil change";
            DetailedItem part = new DetailedItem();
            // Each part's make is built from its odometer, so the two installs differ.
            part.make = "part-" + odometer;
            part.name = "Oil filter";
            part.property = 1;
            part.validDistance = validDistance;
            form.itemList.add(part);
            db.insertForms(new ArrayList<>(Arrays.asList((CarStatus) form)));
        }
    }

    /** The values of a chart's first data set, in order. */
    private static List<Float> values(ChartData<?> data) {
        List<Float> out = new ArrayList<>();
        // Only the first data set is read, and getVal gives each entry's value.
        for (Entry e : data.getDataSets().get(0).getYVals()) out.add(e.getVal());
        return out;
    }

    /** Picks the spinner's item with this text once the server's list has filled it. */
    private static void choose(Spinner spinner, String text) {
        // Waits up to 100 pauses of 50 ms, about 5 s, for the spinner to be enabled; if the text
        // is never found nothing is selected, and if it appears more than once the last match
        // wins.
        for (int i = 0; i < 100 && !spinner.isEnabled(); i++) Dart.idle(50);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i, false);
        }
        Dart.idle(500);
    }

    /**
     * The fragments and screens opened with these args read the car under the key
     * CarPropertyObject.
     */
    private Bundle carArgs() {
        Bundle args = new Bundle();
        args.putSerializable("CarPropertyObject", car);
        return args;
    }

    private NavigationActivity open(int destination, Bundle args) {
        // The intent carries the car-manager graph, the destination to start at, and that
        // destination's arguments.
        Intent intent = new Intent(context, NavigationActivity.class).putExtra("Graphic", R.navigation.car_manager_graph)
                .putExtra("StartDestination", destination).putExtra("Bundle", args);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(300);
        return activity;
    }

    private CarFormFragment openForm(int destination, int type, Bundle args) {
        // Without args, a new form of the given type is requested with record number 0.
        NavigationActivity activity = open(destination, args != null ? args : CarFormFragment.createArguments(car, 0, type));
        return (CarFormFragment) current(activity);
    }

    private static Fragment current(AppCompatActivity activity) {
        // The activity's primary navigation fragment hosts the graph, and the primary fragment of
        // its child manager is the destination currently shown.
        return activity.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private void save(CarFormFragment form) {
        // Saving goes through the form's own menu handler with a fake save item.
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
        // Pending transactions run first so that a dialog shown just before can be found by its
        // tag; an unknown tag gives null.
        fm.executePendingTransactions();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** Clears the number keypad the form opened, types the digits and confirms. */
    private static void keypad(Fragment host, String digits) {
        keypad(host, "NumberKeyPadDialog", digits);
    }

    private static void keypad(Fragment host, String tag, String digits) {
        Dart.idle(100);
        DialogFragment keypad = dialog(host, tag);
        // Clearing first replaces any value the keypad already holds instead of appending to it.
        keypad.getView().findViewById(R.id.num_clear).performClick();
        for (char c : digits.toCharArray()) {
            // Characters map to keys by c - '0', so '7' picks num_7; any character other than 0-9
            // and '.' falls outside the array and throws.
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
        // The theme is set before setup because it must be in place when the activity is created,
        // and AppCompat needs an AppCompat theme.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // commitNow attaches the fragment synchronously, so its views exist by the time host
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Dart.idle(100);
        return fragment;
    }

    private double queryDouble(String sql) {
        CarDatabase db = new CarDatabase(context);
        db.open();
        Cursor c = db.db.rawQuery(sql, null);
        // Returns -1 when the query gives no row, which the upload poll relies on.
        double v = c.moveToNext() ? c.getDouble(0) : -1;
        c.close();
        db.close();
        return v;
    }

    private String queryString(String sql) {
        CarDatabase db = new CarDatabase(context);
        db.open();
        Cursor c = db.db.rawQuery(sql, null);
        // Returns null when the query gives no row.
        String v = c.moveToNext() ? c.getString(0) : null;
        c.close();
        db.close();
        return v;
    }
}

/*
 * Fills the 4x2 home-screen widget with a summary of one car: its name, odometer, average and
 * latest fuel economy, latest cost, a fuel-level bar and three range estimates. onUpdate opens
 * CarDatabase once, reads the signed-in user from ConfigClient and, for each widget id, fills a
 * single shared RemoteViews before pushing it to the AppWidgetManager. Clicks are wired to
 * MainActivity and, through setNavigationClickIntent from the parent AppWidget, to the car-setting
 * and form screens. With no user or no car it falls back to bindAction, which writes placeholders;
 * otherwise it queries the car's fuel records and writes formatted values. An incoming intent
 * whose action is "NotSignIn" makes onReceive show a toast.
 */
package com.lorrinor.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lorrinor.R;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.carSetting.CarSettingFragment;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.fragments.form.ExpenseFragment;
import com.lorrinor.fragments.form.FuelFragment;
import com.lorrinor.fragments.form.MaintenanceFragment;
import com.lorrinor.util.Utility;

import app.config.ConfigClient;
import app.config.ComponentIcons;
import app.database.CarDatabase;
import app.account.FuelEntry;
import app.account.UserAccount;

public class Widget4x2 extends AppWidget {
    
    @Override
    public final void bindAction(Context context, RemoteViews remoteViews, String action) {
        // The parent runs first, and then every text field listed here is overwritten with
        // placeholders whatever the action is, so "NotSignIn" and "NoCar" produce the same text.
        // The nickname field shows the no-cars string, and the last fuel-up line keeps its date
        // prefix.
        super.bindAction(context, remoteViews, action);
        
        remoteViews.setTextViewText(R.id.nickname, context.getString(R.string.no_cars_data));
        remoteViews.setTextViewText(R.id.odometer, "---");
        remoteViews.setTextViewText(R.id.avg_eco, "---");
        remoteViews.setTextViewText(R.id.last_eco, "---");
        remoteViews.setTextViewText(R.id.last_cost, "---");
        remoteViews.setTextViewText(R.id.avg_distance, "---");
        remoteViews.setTextViewText(R.id.max_distance, "---");
        remoteViews.setTextViewText(R.id.min_distance, "---");
        remoteViews.setTextViewText(R.id.last_fuelup,
                context.getString(R.string.app_last_fuelup_date) + "---");
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Every intent still reaches the parent receiver; only the "NotSignIn" action adds a short
        // toast on top.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action.equals("NotSignIn"))
            Toast.makeText(context, R.string.alert_not_sign_in, Toast.LENGTH_SHORT).show();
    }
    
    @SuppressLint("ResourceType")
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A single RemoteViews is built once and reused for every widget id. Any field set while
        // handling one id stays set for the next id unless it is written again.
        RemoteViews dm2x2appWidget = new RemoteViews(context.getPackageName(), R.layout.appwidget_4x2);
        
        // The database is opened once before the loop and closed once after it, so every query
        // below must run between those two calls.
        CarDatabase db = new CarDatabase(context);
        db.open();
        // The user is read once; a null user sends every widget id to the placeholder branch.
        final UserAccount user = ConfigClient.instance.getUserInfo();
        // Declared outside the loop, but it is reassigned for each widget id from the same config
        // value, so all widgets of this provider show the same car.
        CarPropertyObject carProp = null;
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
    
            final Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent;
            // From API level S onward, a PendingIntent must state whether it is mutable, so
            // FLAG_MUTABLE is added there. Request code 0 together with FLAG_UPDATE_CURRENT means
            // every widget id shares one PendingIntent, whose extras are refreshed each time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            else
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    
            // Attach an on-click listener that opens the main screen
            dm2x2appWidget.setOnClickPendingIntent(R.id.main, pendingIntent);
            
            if (user == null){
                bindAction(context, dm2x2appWidget, "NotSignIn");
            }
            else {
    
    
                // The car chosen in config is tried first. If it no longer exists in the database,
                // the first stored car is used instead, and only when both lookups return null
                // does the widget show placeholders.
                long carPropId = ConfigClient.instance.getLong("CurrentCarId");
                carProp = db.getCarProperty(carPropId);
                if (carProp == null)
                    carProp = db.getFirstCarProperty();
                if (carProp == null) {
                    // If the carProp is still null, we can tell the users to perform some actions.
                    bindAction(context, dm2x2appWidget, "NoCar");
                } else {
                    // Update the view
                    dm2x2appWidget.setImageViewResource(R.id.brand, ComponentIcons.getBrandLogo(carProp.carInfo.brand));
        
                    //bind navigation intent
                    setNavigationClickIntent(context, dm2x2appWidget, R.id.brand, R.id.car_setting, CarSettingFragment.createArguments(carProp));
                    
                    int defaultMaintenanceIndex = MaintenanceFragment.defaultIndex;
                    // Each of the three form buttons passes the car with 0 and a different last
                    // value: 1 for maintenance, 2 for fuel and 0 for expense. Each button targets
                    // its own form destination.
                    setNavigationClickIntent(context, dm2x2appWidget, R.id.maintenance, R.id.form_maintenance, CarFormFragment
                            .createArguments(carProp, 0, 1));
        
                    int defaultFuelIndex = FuelFragment.defaultIndex;
                    setNavigationClickIntent(context, dm2x2appWidget, R.id.fuel, R.id.form_fuel, CarFormFragment
                            .createArguments(carProp, 0, 2));
        
                    int defaultExpenseIndex = ExpenseFragment.defaultIndex;
                    setNavigationClickIntent(context, dm2x2appWidget, R.id.money, R.id.form_expense, CarFormFragment
                            .createArguments(carProp, 0, 0));
        
                    
                    // A null nickname falls back to the plate; an empty but non-null nickname is
                    // shown as is.
                    if (carProp.nickname != null)
                        dm2x2appWidget.setTextViewText(R.id.nickname, carProp.nickname);
                    else
                        dm2x2appWidget.setTextViewText(R.id.nickname, carProp.plate);
        
                    // A distance unit of 0 uses the km string with the raw odometer. Any other
                    // value uses the mile string with the odometer passed through
                    // Utility.kilometersToMilesRounded, so the stored odometer is treated as
                    // kilometres.
                    if (carProp.getDistanceUnit() == 0)
                        dm2x2appWidget.setTextViewText(R.id.odometer, context
                                .getString(R.string.distance_km, carProp.odometer));
                    else
                        dm2x2appWidget.setTextViewText(R.id.odometer, context
                                .getString(R.string.distance_mile, Utility
                                        .kilometersToMilesRounded(carProp.odometer)));
        
                    // The economy type returned by the car is used directly as an index into this
                    // string array, so it has to fall within the array's bounds.
                    String[] ecoUnitString = context.getResources().getStringArray(R.array.fuel_efficiency_unit);
                    int eco_unit_index = carProp.getFuelEconomyType();
        
                    // This raw average is kept unconverted because it feeds the range estimates
                    // below. The display value is converted separately into the car's economy
                    // unit.
                    float avg_eco = db.getAverageEconomy(carProp.id);
                    // A result of zero or less is taken to mean there is no average yet. Only the
                    // placeholder is written then, and the unit label is left as it was.
                    if (avg_eco > 0) {
                        double value = Utility.convertFuelEconomy(db.getAverageEconomy(carProp.id), eco_unit_index);
                        dm2x2appWidget.setTextViewText(R.id.avg_eco, decimalFormat.format(value));
                        dm2x2appWidget.setTextViewText(R.id.avg_eco_unit, ecoUnitString[eco_unit_index]);
                    } else
                        dm2x2appWidget.setTextViewText(R.id.avg_eco, "---");
        
                    // Latest fuel-up that already has a following fuel-up, so its economy is known
                    long lastCostingCarPropId = carProp.id;
                    // Picks the non-removed fuel-up with the highest odometer among those that
                    // have a following fuel-up UUID. This is the latest record whose
                    // distance-based figures can be complete.
                    String lastCostingQuery = "SELECT No,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment,Title,Comment,Location,LastModifiedUser,Dirty,UUID,FuelType,Sop,Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID FROM CarForm JOIN CarFuel ON CarFuel.CarFormNo=CarForm.No WHERE Remove=0 AND NextCarFuelUUID NOT NULL AND CarpropertyId="
                            + lastCostingCarPropId + " ORDER BY odometer DESC LIMIT 1";
                    FuelEntry fuelEntry = null;
                    // The cursor is closed right after at most one row is read, whether or not a
                    // row was found.
                    Cursor lastCostingCursor = db.db.rawQuery(lastCostingQuery, null);
                    if (lastCostingCursor.moveToNext())
                        fuelEntry = db.readForm(lastCostingCursor);
                    lastCostingCursor.close();
        
                    if (fuelEntry != null) {
                        dm2x2appWidget.setTextViewText(R.id.last_eco, decimalFormat.format(Utility
                                .convertFuelEconomy(fuelEntry.consumption, eco_unit_index)));
                        dm2x2appWidget.setTextViewText(R.id.last_eco_unit, ecoUnitString[eco_unit_index]);
            
                        if (carProp.getDistanceUnit() == 0) {
                            dm2x2appWidget.setTextViewText(R.id.last_cost, decimalFormat.format(fuelEntry.averageCost));
                            dm2x2appWidget.setTextViewText(R.id.last_cost_unit, context.getString(R.string.avg_fuel_cost_km));
                        }
                        else {
                            // The stored average cost is multiplied by this fixed factor and
                            // labelled with the per-mile string. For example, 2.0 becomes about
                            // 3.22.
                            double value = fuelEntry.averageCost * 1.6093471050262451;
                            dm2x2appWidget.setTextViewText(R.id.last_cost, decimalFormat.format(value));
                            dm2x2appWidget.setTextViewText(R.id.last_cost_unit, context.getString(R.string.avg_fuel_cost_mile));
                        }
                    } else {
                        dm2x2appWidget.setTextViewText(R.id.last_eco, "---");
                        dm2x2appWidget.setTextViewText(R.id.last_cost, "---");
                    }
        
                    // fuelEntry is reused here for the newest fuel-up of any kind, which may
                    // differ from the one chosen above. It drives the fuel bar, the available fuel
                    // and the last fuel-up date.
                    fuelEntry = db.getLatestFuel(carProp.id);
                    Bitmap fuelBar;
                    if (fuelEntry != null) {
                        fuelBar = createFuelBar(fuelEntry.startLevel, fuelEntry.endLevel, carProp.reserveFuelPCT);
            
                        // Usable fuel is capacity times the percentage left above the reserve. For
                        // example, 50 × (80 − 10) / 100 = 35.
                        double avaliableFuel = carProp.fuelCapacity * (fuelEntry.endLevel - carProp.reserveFuelPCT) / 100.0;
            
                        // This is the distance driven since the latest fuel-up, taken as the
                        // current odometer minus that entry's score field.
                        double lastUnitDistance = carProp.odometer - fuelEntry.score;
            
                        // The range is the average economy times the available fuel, minus what
                        // has already been driven. For example, 12 × 35 − 300 = 120. When there is
                        // no average (0), the result goes negative and is clamped to 0.
                        int distance_to_empty = (int) (avg_eco * avaliableFuel - lastUnitDistance);
                        if (distance_to_empty < 0)
                            distance_to_empty = 0;
                        if (carProp.getDistanceUnit() == 0) {
                            dm2x2appWidget.setTextViewText(R.id.avg_distance, String.valueOf(distance_to_empty));
                            dm2x2appWidget.setTextViewText(R.id.avg_distance_unit, context.getString(R.string.km));
                        } else {
                            // Like the odometer, the range is computed in kilometres and converted
                            // only for display.
                            dm2x2appWidget.setTextViewText(R.id.avg_distance, String.valueOf(Utility
                                    .kilometersToMilesRounded(distance_to_empty)));
                            dm2x2appWidget.setTextViewText(R.id.avg_distance_unit, context.getString(R.string.mile));
                        }
            
                        // Estimate the range from the best quarter of fuel economies
                        long carprop_id = carProp.id;
                        // Counts only non-removed fuel-ups that have a following fuel-up, the same
                        // set the economy averages below draw from.
                        Cursor caculableFuelEntryCursor = db.db.rawQuery(
                                "SELECT COUNT(CarFormNo) FROM CarFuel JOIN CarForm ON CarForm.No = CarFuel.CarFormNo WHERE Remove=0 AND CarpropertyId = ? AND CarFuel.NextCarFuelUUID IS NOT NULL",
                                new String[]{String.valueOf(carprop_id)});
                        int count = 0;
                        if (caculableFuelEntryCursor.moveToNext())
                            count = caculableFuelEntryCursor.getInt(0);
                        caculableFuelEntryCursor.close();
            
                        float max_eco = 0;
                        if (count == 0)
                            max_eco = 0;
                        else {
                            // The top quarter is rounded to the nearest whole record, with a
                            // minimum of one. For example, 10 gives 2.5 + 0.5, so 3; 6 gives 2; 5
                            // gives 1.75, so 1; and any count under 4 is forced to 1.
                            float avg_count = count / 4.0f;
                            int top = (int) (avg_count + 0.5f);
                            if (count < 4)
                                top = 1;
                
                            // Averages the economies of the highest `top` records. Passing the
                            // limit as a bound argument lets SQLite treat it as the LIMIT value.
                            Cursor max_eco_cursor = db.db.rawQuery(
                                    "SELECT avg(Fuel.Economy) FROM (" +
                                            "SELECT CarFuel.Economy  FROM CarFuel JOIN CarForm ON CarForm.No = CarFuel.CarFormNo WHERE Remove=0 AND CarpropertyId = ? AND CarFuel.NextCarFuelUUID IS NOT NULL ORDER BY CarFuel.Economy DESC LIMIT ? " +
                                            ") AS Fuel",
                                    new String[]{String.valueOf(carprop_id), String.valueOf(top)});
                            if (max_eco_cursor.moveToNext())
                                max_eco = max_eco_cursor.getFloat(0);
                            max_eco_cursor.close();
                        }
            
                        // The same formula as the average range is used, but with the best-quarter
                        // economy, so this is normally the largest of the three estimates.
                        double maxCost = max_eco * avaliableFuel - lastUnitDistance;
                        distance_to_empty = (int) maxCost;
                        if (distance_to_empty < 0)
                            distance_to_empty = 0;
                        if (carProp.getDistanceUnit() == 0) {
                            dm2x2appWidget.setTextViewText(R.id.max_distance, String.valueOf(distance_to_empty));
                            dm2x2appWidget.setTextViewText(R.id.max_distance_unit, context.getString(R.string.km));
                        } else {
                            dm2x2appWidget.setTextViewText(R.id.max_distance, String.valueOf(Utility
                                    .kilometersToMilesRounded(distance_to_empty)));
                            dm2x2appWidget.setTextViewText(R.id.max_distance_unit, context.getString(R.string.mile));
                        }
            
                        // Estimate the range from the worst quarter of fuel economies
                        carprop_id = carProp.id;
                        // The count is queried again with the same filter; it must match the set
                        // used by the ascending query just below.
                        caculableFuelEntryCursor = db.db.rawQuery(
                                "SELECT COUNT(CarFormNo) FROM CarFuel JOIN CarForm ON CarForm.No = CarFuel.CarFormNo WHERE Remove=0 AND CarpropertyId = ? AND CarFuel.NextCarFuelUUID IS NOT NULL",
                                new String[]{String.valueOf(carprop_id)});
                        count = 0;
                        if (caculableFuelEntryCursor.moveToNext())
                            count = caculableFuelEntryCursor.getInt(0);
                        caculableFuelEntryCursor.close();
            
                        float min_eco = 0;
                        if (count == 0)
                            min_eco = 0;
                        else {
                            // The rounding rule is the same as for the best quarter, so both
                            // averages cover the same number of records.
                            float avg_count = count / 4.0f;
                            int top = (int) (avg_count + 0.5f);
                            if (count < 4)
                                top = 1;
                
                            // Ascending order makes this the mean of the worst `top` economies,
                            // which gives the smallest range estimate.
                            Cursor min_eco_cursor = db.db.rawQuery(
                                    "SELECT avg(Fuel.Economy) FROM (" +
                                            "SELECT CarFuel.Economy  FROM CarFuel JOIN CarForm ON CarForm.No = CarFuel.CarFormNo WHERE Remove=0 AND CarpropertyId = ? AND CarFuel.NextCarFuelUUID IS NOT NULL ORDER BY CarFuel.Economy ASC LIMIT ? " +
                                            ") AS Fuel",
                                    new String[]{String.valueOf(carprop_id), String.valueOf(top)});
                            if (min_eco_cursor.moveToNext())
                                min_eco = min_eco_cursor.getFloat(0);
                            min_eco_cursor.close();
                        }
            
                        // With no countable records min_eco stays 0, so the range comes out
                        // negative and is clamped to 0.
                        distance_to_empty = (int) (min_eco * avaliableFuel - lastUnitDistance);
                        if (distance_to_empty < 0)
                            distance_to_empty = 0;
                        if (carProp.getDistanceUnit() == 0) {
                            dm2x2appWidget.setTextViewText(R.id.min_distance, String.valueOf(distance_to_empty));
                            dm2x2appWidget.setTextViewText(R.id.min_distance_unit, context.getString(R.string.km));
                        } else {
                            dm2x2appWidget.setTextViewText(R.id.min_distance, String.valueOf(Utility
                                    .kilometersToMilesRounded(distance_to_empty)));
                            dm2x2appWidget.setTextViewText(R.id.min_distance_unit, context.getString(R.string.mile));
                        }
                        // The date comes from the newest fuel-up, not from the entry used for the
                        // last economy and cost.
                        dm2x2appWidget.setTextViewText(R.id.last_fuelup,
                                                       context.getString(R.string.app_last_fuelup_date) + fuelEntry.getDate());
                    } else {
                        // With no fuel-up at all the bar is drawn from all-zero levels, and the
                        // three range fields fall back to placeholders.
                        fuelBar = createFuelBar(0, 0, 0);
                        dm2x2appWidget.setTextViewText(R.id.max_distance, "---");
                        dm2x2appWidget.setTextViewText(R.id.avg_distance, "---");
                        dm2x2appWidget.setTextViewText(R.id.min_distance, "---");
                        dm2x2appWidget.setTextViewText(R.id.last_fuelup,
                                                       context.getString(R.string.app_last_fuelup_date) + "---");
                    }
                    // The bar is set in both branches, so each car-found path replaces the image
                    // left from an earlier widget id.
                    dm2x2appWidget.setImageViewBitmap(R.id.fuelbar, fuelBar);
                }
            }
    
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, dm2x2appWidget);
        }
        
        // The database is closed only after every widget id has been pushed to the manager.
        db.close();
    }
}

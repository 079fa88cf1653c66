package com.lorrinor.appwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.carSetting.CarSettingFragment;
import com.lorrinor.fragments.form.CarFormFragment;

import app.account.FuelEntry;
import app.account.UserAccount;
import app.config.ComponentIcons;
import app.config.ConfigClient;
import app.database.CarDatabase;

/**
 * Updates each 4x1 widget using a shared RemoteViews and an opened car database. Signed-out users
 * get the fallback binding with the "NotSignIn" toast. Otherwise the current car is taken from the
 * "CurrentCarId" setting, falling back to the first stored car. Its brand logo and four navigation
 * taps are bound, and the fuel gauge is drawn from its latest fuel entry. With no car at all, the
 * "NoCar" binding is used. The database is closed after every widget has been pushed.
 */
public class Widget4x1 extends AppWidget {
    @Override
    @SuppressLint("ResourceType")
    public final void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIds) {
        super.onUpdate(context, widgetManager, widgetIds);
        CarDatabase database = new CarDatabase(context);
        database.open();

        UserAccount userAccount = ConfigClient.instance.getUserInfo();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_4x1);

        // The account and car do not depend on the widget id, so every widget receives the same
        // views.
        for (int widgetId : widgetIds) {
            if (userAccount == null) {
                bindAction(context, remoteViews, "NotSignIn");
            } else {
                // A stored id with no matching car falls back to the first car in the database.
                CarPropertyObject current_car = database.getCarProperty(
                        ConfigClient.instance.getLong("CurrentCarId"));
                if (current_car == null) {
                    current_car = database.getFirstCarProperty();
                }
                if (current_car != null) {
                    remoteViews.setImageViewResource(R.id.brand,
                            ComponentIcons.getBrandLogo(current_car.carInfo.brand));
                    setNavigationClickIntent(context, remoteViews, R.id.brand,
                            R.id.car_setting,
                            CarSettingFragment.createArguments(current_car));
                    // The forms differ only by the third argument to createArguments: 1 for
                    // maintenance, 2 for fuel, 0 for expense.
                    setNavigationClickIntent(context, remoteViews, R.id.maintenance,
                            R.id.form_maintenance,
                            CarFormFragment.createArguments(current_car,
                                    0, 1));
                    setNavigationClickIntent(context, remoteViews, R.id.fuel,
                            R.id.form_fuel,
                            CarFormFragment.createArguments(current_car,
                                    0, 2));
                    setNavigationClickIntent(context, remoteViews, R.id.money,
                            R.id.form_expense,
                            CarFormFragment.createArguments(current_car,
                                    0, 0));

                    FuelEntry fuelEntry = database.getLatestFuel(current_car.id);
                    // The entry's start and end levels become the solid and translucent fills, and
                    // the car's reserve percentage becomes the gauge's zero point. With no fuel
                    // entry the gauge is drawn empty.
                    if (fuelEntry != null) {
                        remoteViews.setImageViewBitmap(R.id.fuelbar,
                                createFuelBar(fuelEntry.startLevel, fuelEntry.endLevel,
                                        current_car.reserveFuelPCT));
                    } else remoteViews.setImageViewBitmap(R.id.fuelbar,
                            createFuelBar(0, 0, 0));
                } else {
                    bindAction(context, remoteViews, "NoCar");
                }
            }
            // Pushed once per widget id inside the loop, after that iteration's bindings are set.
            widgetManager.updateAppWidget(widgetId, remoteViews);
        }
        database.close();
    }
}

/*
 * Applies a number entered on the keypad as the dashboard car's odometer. It converts miles to
 * kilometres when the car's distance unit is 1 and adds odometerOffset. It raises the result to
 * the highest odometer stored for the car, with an alert, and caps it at 9999999, with another
 * alert. It then saves the car, reloads the dashboard adapter and calls pauseSync on its
 * refreshService.
 */
package app.car2;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import app.database.CarDatabase;
import app.dialog.NumberKeypadDialog;

public final class OdometerChangeListener implements NumberKeypadDialog.OnNumberSetListener {

    public final DashboardFragment fragment;

    public OdometerChangeListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onNumberSet(double d, int n) {
        DashboardFragment dashboard = fragment;
        // The fraction is dropped, and the incoming n is overwritten on the next line.
        int i = (int) d;
        n = (dashboard.carProperty.getDistanceUnit() == 1) ? Utility.milesToKilometers(i) : i;
        n += dashboard.carProperty.odometerOffset;
        CarDatabase carDatabase = new CarDatabase(dashboard.getContext());
        carDatabase.open();
        i = carDatabase.getMaxOdometer(dashboard.carProperty.id);
        // With a stored maximum of 50000 and a computed 48000, the odometer stays at 50000.
        if (n < i) {
            dashboard.carProperty.odometer = i;
            Utility.showResourceDialog(R.string.alert_adjust_odometer, dashboard.getContext());
        }
        else {
            dashboard.carProperty.odometer = n;
        }
        i = dashboard.carProperty.odometer;
        if (i > 9999999) {
            dashboard.carProperty.odometer = 9999999;
            Utility.showResourceDialog(R.string.alert_over_max_odometer, dashboard.getContext());
        }
        carDatabase.updateCarProperty(dashboard.carProperty, true);
        carDatabase.close();
        dashboard.adapter.loadComponents(dashboard.carProperty);
        dashboard.adapter.notifyDataSetChanged();
        dashboard.refreshService.pauseSync();

    }
}

/*
 * Lets the user edit a vehicle's tank capacity and its reserve and alert fuel levels, showing each
 * amount in the volume unit picked on a spinner. The capacity is kept in liters in fuelCapacity.
 * Tapping the read-only capacity field opens a NumberKeypadDialog with the value converted to the
 * current unit, and onNumberSet converts the entry back. The reserve and alert seek bars and the
 * FuelupBar widget write percentages and bar values into shared fields, and updateCapacityTexts
 * turns those into the displayed amounts. The unit fields start from UnitPreference in
 * onCreateView and change through onItemSelected.
 */
package app.addcar.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrinor.R;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.FuelupBar;

import java.text.DecimalFormat;

import app.config.UnitPreference;
import app.dialog.NumberKeypadDialog;

public class CarFuelFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, NumberKeypadDialog.OnNumberSetListener,
        FuelupBar.OnFuelupBarChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Shared formatter for every amount shown here; it keeps at most three decimals, so 12.3456
     * prints as 12.346 and 40.0 prints as 40.
     */
    public static final DecimalFormat FORMAT = new DecimalFormat("#.###");

    public FuelupBar fuelupBar;
    public SeekBar reserveBar, alertBar;
    public Spinner distanceSpinner, efficiencySpinner, volumeSpinner;
    public TextView efficiencyLabel, barCapacityText, barCapacityUnitText,
            capacityLabel, capacityUnitText, reserveFuelText, reserveFuelUnitText,
            descriptionText, alertPctText;
    public TableLayout barBox;

    public EditText capacityInput;

    public CarInfo car;

    /**
     * Tank capacity in liters; gallon figures are derived from it only for display and keypad
     * input.
     */
    public double fuelCapacity = 0;
    /**
     * Percentages from the reserve and alert seek bars; reservePct scales fuelCapacity into the
     * reserve amount in updateCapacityTexts.
     */
    public int reservePct = 10, alertPct = 10; // percent
    /**
     * Spinner positions used as unit codes: volume 1 and 2 select the gallon branches, and any
     * other value means liters.
     */
    public int distanceUnit = 0, volumeUnit = 0, efficiencyUnit = 0;
    /**
     * Bar values reported by the FuelupBar or copied from the reserve bar. alertValue is used as a
     * percentage of capacity for barCapacityText, so the default 100 shows the full tank.
     */
    public int reserveValue = 100, alertValue = 100; // bar value

    /**
     * Opens the keypad for the capacity field. Returning when a dialog with this tag already
     * exists stops a second tap from stacking two keypads. The dialog gets the capacity in the
     * selected unit; for example, volumeUnit 1 turns the stored liters into US gallons. The result
     * comes back through onNumberSet because listener is this fragment.
     */
    @Override
    public final void onClick(View v) {
        FragmentManager fm = getFragmentManager();
        if(fm.findFragmentByTag("NumberKeyPadDialog") != null) return;

        double value = fuelCapacity;
        String unit;
        switch (volumeUnit) {
        case 1: // gallon-US
            unit = getString(R.string.fuel_capacity_gallon_us);
            value = Utility.gallonsUsFromLiters(fuelCapacity);
            break;
        case 2: // gallon-UK
            unit = getString(R.string.fuel_capacity_gallon_uk);
            value = Utility.gallonsUkFromLiters(fuelCapacity);
            break;
        default: // liter
            unit = getString(R.string.fuel_capacity_liter);
            break;
        }
        NumberKeypadDialog dialog = NumberKeypadDialog.newInstance(2, v.getId(), unit);
        dialog.setValue(value);
        dialog.listener = this;
        dialog.show(getFragmentManager(), "NumberKeyPadDialog");
    }

    /**
     * Receives the keypad result in the displayed unit and stores it as liters. A zero entry
     * raises an alert, and the capacity falls back to car.fuelCapacity, so car has to be set by
     * then. In both cases the texts are redrawn, so the field shows the stored value again.
     */
    @Override
    public final void onNumberSet(double value, int type) {
        if (value == 0) {
            Utility.showResourceDialog(R.string.alert_fuel_capacity_cant_zero, getContext());
            fuelCapacity = car.fuelCapacity;
        } else {
            switch (volumeUnit) {
            case 1: // GALLON_US
                fuelCapacity = Utility.litersFromUsGallons(value);
                break;
            case 2: // GALLON_UK
                fuelCapacity = Utility.litersFromUkGallons(value);
                break;
            default: // LITER
                fuelCapacity = value;
                break;

            }
        }
        updateCapacityTexts();
    }

    /**
     * The saved units are read first so that each spinner's setSelection starts on the user's
     * preference. That selection then drives onItemSelected, which sets the unit labels.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_car_fuel, container, false);

        // setup spinner
        UnitPreference unitPreference = new UnitPreference(getContext());
        distanceUnit = unitPreference.getDistanceUnit();
        volumeUnit = unitPreference.getVolumeUnit();
        efficiencyUnit = unitPreference.getFuelEconomyType();

        barCapacityText = (TextView) v.findViewById(R.id.fuelbar_capacity);
        barCapacityUnitText = (TextView) v.findViewById(R.id.fuelbar_capacity_unit);
        descriptionText = (TextView) v.findViewById(R.id.fm_car_fuel_description);
        barBox = (TableLayout) v.findViewById(R.id.car_fuel_bar_box);
        efficiencyLabel = (TextView) v.findViewById(R.id.fule_efficiency_label);

        fuelupBar = (FuelupBar) v.findViewById(R.id.fuelbar);
        fuelupBar.setFuelupBarChangeListener(this);

        capacityLabel = (TextView) v.findViewById(R.id.customr_capacity_label);
        capacityInput = (EditText) v.findViewById(R.id.customr_fuelcapacity);
        // The capacity field never takes focus or shows a cursor, so a tap reaches onClick and the
        // keypad dialog instead of the soft keyboard.
        capacityInput.setCursorVisible(false);
        capacityInput.setFocusableInTouchMode(false);
        capacityInput.setOnClickListener(this);

        capacityUnitText = (TextView) v.findViewById(R.id.customr_fuelcapacity_unit);

        reserveFuelText = (TextView) v.findViewById(R.id.car_reserve_fuel);
        reserveFuelUnitText = (TextView) v.findViewById(R.id.car_reserve_fuel_unit);
        reserveBar = (SeekBar) v.findViewById(R.id.car_reserve_fuel_bar);
        reserveBar.setOnSeekBarChangeListener(this);

        alertPctText = (TextView) v.findViewById(R.id.car_alert_fuel_pct);
        alertBar = (SeekBar) v.findViewById(R.id.car_alert_fuel_bar);
        alertBar.setOnSeekBarChangeListener(this);

        // The spinners come last: onItemSelected, which may run as soon as a selection is set,
        // writes the unit texts found above.
        distanceSpinner = (Spinner) v.findViewById(R.id.distance);
        distanceSpinner.setOnItemSelectedListener(this);

        Resources resources = getContext().getResources();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(), R.layout.simple_spinner_item_right,
                resources.getStringArray(R.array.unit_distance));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distanceSpinner.setAdapter(adapter);
        distanceSpinner.setSelection(distanceUnit);

        volumeSpinner = (Spinner) v.findViewById(R.id.volume);
        volumeSpinner.setOnItemSelectedListener(this);

        adapter = new ArrayAdapter<>(
                getContext(), R.layout.simple_spinner_item_right,
                resources.getStringArray(R.array.unit_volume));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        volumeSpinner.setAdapter(adapter);
        volumeSpinner.setSelection(volumeUnit);

        efficiencySpinner = (Spinner) v.findViewById(R.id.fule_efficiency);
        efficiencySpinner.setOnItemSelectedListener(this);
        adapter = new ArrayAdapter<>(
                getContext(), R.layout.simple_spinner_item_right,
                resources.getStringArray(R.array.fuel_efficiency_unit));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        efficiencySpinner.setAdapter(adapter);
        efficiencySpinner.setSelection(efficiencyUnit);

        return v;
    }

    /**
     * Records the chosen unit for the spinner that changed. For volume, the three unit labels are
     * rewritten and updateCapacityTexts recomputes every amount from fuelCapacity. Switching from
     * liters to US gallons therefore relabels and converts the amounts without changing the stored
     * liters.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (parent.getId()) {
        case R.id.distance:
            distanceUnit = pos;
            break;
        case R.id.volume:

            // For an electric car, both capacity labels read kWh and the method stops here.
            // volumeUnit keeps its previous value, the reserve unit label is left as it was, and
            // no amounts are recomputed.
            if (car != null && car.isEV()) {
                barCapacityUnitText.setText("kWh");
                capacityUnitText.setText("kWh");
                break;
            }
            volumeUnit = pos;
            switch (volumeUnit) {
            case 1: // US-gallon
                barCapacityUnitText.setText(R.string.gallon_us);
                capacityUnitText.setText(R.string.gallon_us);
                reserveFuelUnitText.setText(R.string.gallon_us);
                break;
            case 2: // UK-gallon
                barCapacityUnitText.setText(R.string.gallon_uk);
                capacityUnitText.setText(R.string.gallon_uk);
                reserveFuelUnitText.setText(R.string.gallon_uk);
                break;
            default: // Liter
                barCapacityUnitText.setText(R.string.liter);
                capacityUnitText.setText(R.string.liter);
                reserveFuelUnitText.setText(R.string.liter);
                break;
            }
            updateCapacityTexts();
            break;
        case R.id.fule_efficiency:
            efficiencyUnit = pos;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Leave blank
    }

    /**
     * Rewrites the capacity field, the reserve amount and the bar amount from fuelCapacity in the
     * current volume unit. The reserve uses reservePct and the bar amount uses alertValue, each as
     * a percentage of capacity. For example, 50 liters with reservePct 10 and alertValue 100 shows
     * 50, 5 and 50 in the liter branch.
     */
    public final void updateCapacityTexts() {
        double value;

        switch (volumeUnit) {
        case 1: // US-gallon
            capacityInput.setText(FORMAT.format(Utility.gallonsUsFromLiters(fuelCapacity)));
            // The percentage is applied in liters first and the result is converted afterwards, so
            // the gallon figure is that share of the tank expressed in gallons.
            value = Utility.gallonsUsFromLiters(fuelCapacity * reservePct / 100d);
            reserveFuelText.setText(FORMAT.format(value));

            value = Utility.gallonsUsFromLiters(fuelCapacity * alertValue / 100d);
            barCapacityText.setText(FORMAT.format(value));
            break;
        case 2: // UK-gallon
            capacityInput.setText(FORMAT.format(Utility.gallonsUkFromLiters(fuelCapacity)));
            value = Utility.gallonsUkFromLiters(fuelCapacity * reservePct / 100d);
            reserveFuelText.setText(FORMAT.format(value));

            value = Utility.gallonsUkFromLiters(fuelCapacity * alertValue / 100d);
            barCapacityText.setText(FORMAT.format(value));
            break;
        default: // liter
            capacityInput.setText(FORMAT.format(fuelCapacity));
            value = fuelCapacity * reservePct / 100d;
            reserveFuelText.setText(FORMAT.format(value));

            value = fuelCapacity * alertValue / 100d;
            barCapacityText.setText(FORMAT.format(value));
            break;
        }
    }

    /**
     * Called by the FuelupBar when its values move; it stores both bar values and refreshes the
     * amounts that depend on them.
     */
    @Override
    public final void onValueChanged(int reserve, int alert) {
        reserveValue = reserve;
        alertValue = alert;

        updateCapacityTexts();
    }

    /**
     * No per-touch handling is done; value changes arrive through onValueChanged.
     */
    @Override
    public final void onTouchEvent(MotionEvent event) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Ignore
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Ignore
    }

    /**
     * The reserve bar updates both its percentage and its bar value and redraws the amounts. The
     * alert bar updates only its percentage and label.
     */
    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (bar.getId()) {
        case R.id.car_reserve_fuel_bar:
            reservePct = progress;
            reserveValue = progress;
            updateCapacityTexts();
            break;
        case R.id.car_alert_fuel_bar:
            alertPct = progress;
            alertPctText.setText(String.valueOf(progress));
            break;
        }
        // After either bar moves, alertValue takes the value of reserveValue, and the FuelupBar
        // receives the current thresholds and values so the widget follows both seek bars.
        alertValue = reserveValue;
        fuelupBar.updateThresholds(alertPct, reservePct);
        fuelupBar.setValues(reserveValue, alertValue);
    }
}

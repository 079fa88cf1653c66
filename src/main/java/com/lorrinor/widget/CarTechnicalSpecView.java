/*
 * Shows one CarInfo as text rows inflated from a layout and rebuilds all of them in refresh
 * whenever the car, the distance unit or the volume unit is set. Each of the three setters stores
 * its value and then calls refresh, so they may come in any order. Until a car is set, refresh
 * does nothing and the rows keep what the layout gives them. Units are plain ints: distance 0 is
 * km and any other value is miles; volume 1 is US gallons, 2 is UK gallons and anything else is
 * litres.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrinor.R;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.util.Utility;

import java.text.DecimalFormat;

import app.config.ComponentIcons;

/**
 * The catalogue spec of a car (brand, model, type, fuel, horsepower, displacement or range, tank
 * or battery capacity) in the chosen units, with a button (id bt_modify) to ask for a correction.
 * A click listener set on this view is the button's.
 */
public class CarTechnicalSpecView extends LinearLayout {

    /**
     * At most two decimals with trailing zeros dropped: 2.0 shows "2", 1.5 shows "1.5", 1.456
     * shows "1.46".
     */
    public final DecimalFormat numberFormat = new DecimalFormat("#.##");
    public final ImageView brandIcon;
    public final TextView modelText, typeText, fuelText, horsepowerText, displacementLabel,
            displacementText, capacityLabel, capacityText;
    public CarInfo carInfo;
    public int distanceUnit = 0;
    public int volumeUnit = 0;

    public CarTechnicalSpecView(Context context) {
        this(context, null);
    }

    public CarTechnicalSpecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflated with attachToRoot true, so the rows become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_car_technical_spec, this, true);
        brandIcon = findViewById(R.id.brandIcon);
        modelText = findViewById(R.id.car_model);
        typeText = findViewById(R.id.car_type);
        fuelText = findViewById(R.id.car_fuel);
        horsepowerText = findViewById(R.id.car_horsepower);
        displacementLabel = findViewById(R.id.car_displacement_label);
        displacementText = findViewById(R.id.car_displacement);
        capacityLabel = findViewById(R.id.car_fuelcapacity_label);
        capacityText = findViewById(R.id.car_fuelcapacity);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        findViewById(R.id.bt_modify).setOnClickListener(listener);
    }

    public void setCarInfo(CarInfo carInfo) {
        this.carInfo = carInfo;
        refresh();
    }

    public void setDistanceUnit(int distanceUnit) {
        this.distanceUnit = distanceUnit;
        refresh();
    }

    public void setVolumeUnit(int volumeUnit) {
        this.volumeUnit = volumeUnit;
        refresh();
    }

    /**
     * Same rules as the spec step of the add-car wizard: an electric car shows its range (stored in
     * km) and battery kWh, others the displacement and the tank in the volume unit; zero shows
     * "none".
     */
    public void refresh() {
        CarInfo car = carInfo;
        // With no car yet the unit setters can run first without failing; the text is filled in
        // once setCarInfo arrives.
        if (car == null) return;
        Context context = getContext();
        brandIcon.setImageResource(ComponentIcons.getBrandLogo(car.brand));
        modelText.setText(car.brand + " " + car.model + " " + car.variant + " (" + car.year + ")");
        typeText.setText(ComponentIcons.getTypeName(car.type));
        fuelText.setText(ComponentIcons.getFuelName(car.fuel));
        if (car.horsepower == 0) {
            horsepowerText.setText(R.string.none);
        } else {
            horsepowerText.setText(numberFormat.format(car.horsepower) + " hp");
        }
        // The electric branch returns early so the displacement and tank rows below never
        // overwrite the range and battery text.
        if (car.isEV()) {
            displacementLabel.setText(R.string.range);
            if (distanceUnit == 0) {
                // Range is rounded to whole km, e.g. 412.6 gives 413.
                displacementText.setText(context.getString(R.string.distance_km, Math.round(car.displacement)));
            } else {
                // Any other distance unit converts the stored km to miles through Utility.
                displacementText.setText(context.getString(R.string.distance_mile, Utility.kilometersToMiles(car.displacement)));
            }
            capacityLabel.setText(R.string.battery_capacity);
            // Battery capacity stays in kWh whatever volumeUnit is.
            capacityText.setText(numberFormat.format(car.fuelCapacity) + " kWh");
            return;
        }
        displacementLabel.setText(R.string.car_displacement);
        // A displacement of 0 shows the "none" string instead of "0 cc".
        if (car.displacement == 0) {
            displacementText.setText(R.string.none);
        } else {
            displacementText.setText(numberFormat.format(car.displacement) + " cc");
        }
        capacityLabel.setText(R.string.car_fuel_capacity);
        // fuelCapacity is stored in litres and converted only for units 1 and 2; any other value,
        // including 0, shows litres unchanged.
        switch (volumeUnit) {
            case 1:
                capacityText.setText(numberFormat.format(Utility.gallonsUsFromLiters(car.fuelCapacity)) + " " + context.getString(R.string.gallon_us));
                break;
            case 2:
                capacityText.setText(numberFormat.format(Utility.gallonsUkFromLiters(car.fuelCapacity)) + " " + context.getString(R.string.gallon_uk));
                break;
            default:
                capacityText.setText(numberFormat.format(car.fuelCapacity) + " " + context.getString(R.string.liter));
                break;
        }
    }
}

/*
 * A label-value-unit box that shows one vehicle statistic (cost, efficiency, odometer or
 * quantity), converted from metric into the unit settings held in its fields. setUnit, or the
 * individual setters, must run before a show method, because each show method reads those fields
 * when it formats. The show and showLast methods set the title and then delegate to
 * showAverageCost, showOdometer, showEconomy or showConsumption, which set the value and unit.
 * Most of these show "---" for a zero value.
 */
package com.lorrinor.widget;

import app.util.Helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.text.DecimalFormat;

public class InfoBox extends LinearLayout {

    //Decimal Formatter for display numbers
    public static final DecimalFormat decimalFormat = new DecimalFormat("#.###");
    /**
     * Shared by all instances and loaded by the first box constructed. Index economyType selects
     * both the unit label and the conversion in showEconomy.
     */
    public static String[] fuelEconomyUnits;
    public static String[] energyEfficiencyUnits;
    /**
     * 0 is kilometres. showAverageCost converts only for 1, while showOdometer converts for any
     * value other than 0.
     */
    public int distanceUnit = 0;
    public int volumeUnit = 0;
    public int economyType = 0;
    public boolean electric = false;
    public final TextView titleView, valueView, unitView;

    public InfoBox(Context context) {
        this(context, null);
    }


    public InfoBox(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root and then added with -1, -1, which is MATCH_PARENT, so the inner
        // layout fills this box.
        View v = inflater.inflate(R.layout.info_box, null);
        titleView = v.findViewById(R.id.title);
        valueView = v.findViewById(R.id.value);
        unitView = v.findViewById(R.id.unit);
        final Resources resources = getResources();
        if (fuelEconomyUnits == null) {
            fuelEconomyUnits = resources.getStringArray(R.array.fuel_efficiency_unit);
        }
        if (energyEfficiencyUnits == null) {
            energyEfficiencyUnits = resources.getStringArray(R.array.energy_efficiency);
        }
        addView(v, -1, -1);
    }

    public final void showAverageCost(final double d) {
        // Cost per kilometer scaled to cost per mile
        double averageCost = this.distanceUnit != 1
                ? d
                : d * 1.6093471050262451;
        if (this.distanceUnit != 1) {
            Helpers.setBoxText(this, R.string.avg_fuel_cost_km, unitView);
        } else {
            Helpers.setBoxText(this, R.string.avg_fuel_cost_mile, unitView);
        }
        if (averageCost == 0.0D) {
            valueView.setText("---");
        } else {
            valueView.setText(decimalFormat.format(averageCost));
        }
    }

    public final void showEfficiency(final float f) {
        if (this.electric) {
            Helpers.setBoxText(this, R.string.avg_energy_efficiency, titleView);
        } else {
            Helpers.setBoxText(this, R.string.avg_fuel_efficiency, titleView);
        }
        this.showEconomy(f);
    }

    public final void showOdometer(int i) {
        if (this.distanceUnit == 0) {
            Helpers.setBoxText(this, R.string.km, unitView);
        } else {
            unitView.setText(getContext().getString(R.string.mile));
            i = Utility.kilometersToMilesRounded(i);
        }
        // Zero is shown as "---" rather than 0, so an unknown odometer is not confused with a real
        // reading.
        if ((float) i == 0) {
            valueView.setText("---");
        } else {
            valueView.setText(decimalFormat.format(i));
        }
    }

    public final void showEconomy(double d) {
        if (this.electric) {
            // An out-of-range economyType is reset to 0 and kept. The field is changed as a side
            // effect, and later calls use the default unit.
            if (economyType < energyEfficiencyUnits.length) {
                unitView.setText(energyEfficiencyUnits[this.economyType]);
            } else {
                economyType = 0;
                unitView.setText(energyEfficiencyUnits[0]);
            }
            if (d == 0) {
                valueView.setText("---");
                return;
            }
            d = Utility.convertFuelConsumption(d, this.economyType);
        } else {
            if (economyType < fuelEconomyUnits.length) {
                unitView.setText(fuelEconomyUnits[this.economyType]);
            } else {
                economyType = 0;
                unitView.setText(fuelEconomyUnits[0]);
            }
            if (d == 0) {
                valueView.setText("---");
                return;
            }
            // The value arrives in the unit of index 0 and is converted to match the label chosen
            // above. Index 0 and unknown indexes fall through unchanged.
            switch (this.economyType) {
                case 1:
                    d = Utility.litersFromUsGallons(d);
                    break;
                case 2:
                    d = Utility.litersFromUkGallons(d);
                    break;
                case 3:
                    d = Utility.kilometersToMiles(d);
                    break;
                case 4:
                    d *= 2.3521413803100586;
                    break;
                case 5:
                    d *= 2.824794292449951;
                    break;
                case 6:
                    d = Utility.kmPerLiterToLitersPer100Km(d);
                    break;
                case 7:
                    d = Utility.kmPerLiterToUsGallonsPer100Miles(d);
                    break;
                case 8:
                    d = Utility.kmPerLiterToUkGallonsPer100Miles(d);
                    break;
                default:

            }
        }
        valueView.setText(decimalFormat.format(d));
    }

    public final void showLastAverageCost(final double d) {
        // Sets the title directly from the string resource, then reuses showAverageCost for the
        // value and unit.
        String averageCost = getContext().getString(R.string.last_avg_cost);
        titleView.setText(averageCost);
        this.showAverageCost(d);
    }

    public final void showLastConsumption(final double d) {
        if (this.electric) {
            Helpers.setBoxText(this, R.string.last_energy_consumption, titleView);
        } else {
            Helpers.setBoxText(this, R.string.last_fuel_consumption, titleView);
        }
        this.showConsumption(d);
    }

    public final void showLastEconomy(final double d) {
        if (this.electric) {
            Helpers.setBoxText(this, R.string.last_energy_efficiency, titleView);
        } else {
            Helpers.setBoxText(this, R.string.last_fuel_economy, titleView);
        }
        this.showEconomy(d);
    }

    public final void showLastOdometer(final int i) {
        if (this.electric) {
            Helpers.setBoxText(this, R.string.last_charge_odometer, titleView);
        } else {
            Helpers.setBoxText(this, R.string.last_fuelup_odometer, titleView);
        }
        this.showOdometer(i);
    }

    public final void showMonthConsumption(final double d) {
        if (this.electric) {
            Helpers.setBoxText(this, R.string.this_month_charge_quantity, titleView);
        } else {
            Helpers.setBoxText(this, R.string.this_month_consumption, titleView);
        }
        this.showConsumption(d);
    }

    public final void showMonthQuantity(final double d) {
        if (this.electric) {
            Helpers.setBoxText(this, R.string.this_month_charge_quantity, titleView);
        } else {
            Helpers.setBoxText(this, R.string.this_month_quantity, titleView);
        }
        this.showConsumption(d);
    }

    public final void showTotalQuantity(final double d) {
        if (this.electric) {
            Helpers.setBoxText(this, R.string.total_charge_quantity, titleView);
        } else {
            Helpers.setBoxText(this, R.string.total_quantity, titleView);
        }
        this.showConsumption(d);
    }

    public final void showConsumption(double consumption) {
        if (this.electric) {
            // Electric quantities are shown in kWh without conversion, and unlike the fuel branch
            // a zero shows as 0 rather than "---".
            valueView.setText(decimalFormat.format(consumption));
            unitView.setText("kWh");
        } else {
            // Volume unit 1 is US gallons, 2 is UK gallons, and anything else stays in litres.
            switch (this.volumeUnit) {
                case 1:
                    consumption = Utility.gallonsUsFromLiters(consumption);
                    Helpers.setBoxText(this, R.string.gallon_us, unitView);
                    break;
                case 2:
                    consumption = Utility.gallonsUkFromLiters(consumption);
                    Helpers.setBoxText(this, R.string.gallon_uk, unitView);
                    break;
                default:
                    Helpers.setBoxText(this, R.string.liter, unitView);
            }
            if (consumption == 0.0) {
                valueView.setText("---");
            } else {
                valueView.setText(decimalFormat.format(consumption));
            }
        }
    }

    public void setDistanceUnit(int unit) {
        this.distanceUnit = unit;
    }

    public void setEV(boolean electric) {
        this.electric = electric;
    }

    public void setEconomyType(int type) {
        this.economyType = type;
    }

    public void setUnit(CarPropertyObject info) {
        setEV(info.carInfo.isEV());
        setDistanceUnit(info.getDistanceUnit());
        setVolumeUnit(info.getVolumeUnit());
        setEconomyType(info.getFuelEconomyType());
    }

    public void setVolumeUnit(int unit) {
        this.volumeUnit = unit;

    }

}

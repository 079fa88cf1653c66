/*
 * Adds refuelling details for combustion cars to the base record row. bind runs the base binding
 * and splits status.label on commas into seven parts. It always shows the fuel type label,
 * quantity and price, converted from liters to the car's volume unit. If the first part is
 * "false", the statistics texts show "---" and parsing stops. Otherwise consumption, cost per
 * distance and fuel economy are shown in the car's units. The volume unit is read twice: once for
 * quantity and price, once for consumption.
 */
package app.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import app.model.CarStatus;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing fuel record.
 */
public final class FuelRecordViewHolder extends BaseRecordViewHolder {

    public static final int DEFAULT_VALUE = 0;

    public final TextView fuelTypeText;
    public final TextView fuelQuantityText;
    public final TextView fuelConsumptionText;
    public final TextView fuelPriceText;
    public final TextView avgFuelCostText;
    public final TextView avgFuelEconomyText;

    public FuelRecordViewHolder(@NonNull final View view) {
        super(view);

        this.fuelPriceText = view.findViewById(R.id.fuel_price);
        this.avgFuelEconomyText = view.findViewById(R.id.avg_fuel_economy);
        this.fuelQuantityText = view.findViewById(R.id.fuel_quantity);
        this.avgFuelCostText = view.findViewById(R.id.avg_fuel_cost);
        this.fuelTypeText = view.findViewById(R.id.fuel_type);
        this.fuelConsumptionText = view.findViewById(R.id.fuel_consumption);
    }

    @Override
    public void bind(@NonNull final CarPropertyObject carInfo, @NonNull final CarStatus status) {
        // Runs first so the shared fields and this.status are set; the rest only fills the
        // fuel-specific texts.
        super.bind(carInfo, status);

        final Context context = this.itemView.getContext();
        if (context == null) return;

        // Needs at least seven parts, since index 6 is read before anything else; a shorter label
        // throws ArrayIndexOutOfBoundsException. A non-numeric number part makes Float.valueOf
        // throw NumberFormatException. Any first part other than exactly "false" counts as
        // enabled.
        final String[] fuelData = status.label.split(",");
        // 1st part: "false" when the statistics are off
        // 2nd part: fuel quantity in liters
        // 3rd part: price per liter
        // 4th part: average refueling cost per km
        // 5th part: fuel economy in km per liter
        // 6th part: fuel consumption in liters
        // 7th part: fuel type label

        final boolean enabled = !"false".equals(fuelData[0]);
        final String fuelType = fuelData[6];
        this.fuelTypeText.setText(fuelType);

        final float fuelQuantity = Float.valueOf(fuelData[1]);
        final float fuelPrice = Float.valueOf(fuelData[2]);

        // Quantity and price are stored per liter. Utility converts them for the two gallon units,
        // while the default branch shows them unchanged.
        switch (carInfo.getVolumeUnit()) {
            case 1: // 1 - US gallon, 2 - UK gallon, otherwise liter
                this.fuelQuantityText.setText(context.getString(
                        R.string.value_volume_gallon_us,
                        Utility.gallonsUsFromLiters(fuelQuantity))
                );
                this.fuelPriceText.setText(context.getString(
                        R.string.value_fuel_price_gallon_us,
                        Utility.litersFromUsGallons(fuelPrice))
                );
                break;

            case 2:
                this.fuelQuantityText.setText(context.getString(
                        R.string.value_volume_gallon_uk,
                        Utility.gallonsUkFromLiters(fuelQuantity))
                );
                this.fuelPriceText.setText(context.getString(
                        R.string.value_fuel_price_gallon_uk,
                        Utility.litersFromUkGallons(fuelPrice))
                );
                break;

            default:
                this.fuelQuantityText.setText(context.getString(R.string.value_volume_liter, fuelQuantity));
                this.fuelPriceText.setText(context.getString(R.string.value_fuel_price_liter, fuelPrice));
                break;
        }

        // Quantity, price and type stay visible when statistics are off. The early return skips
        // parsing parts 4 to 6, so they need not be numeric then.
        if (!enabled) {
            this.avgFuelEconomyText.setText("---");
            this.avgFuelCostText.setText("---");
            this.fuelConsumptionText.setText("---");
            return;
        }

        final float avgFuelCost = Float.valueOf(fuelData[3]);
        final float fuelEfficiency = Float.valueOf(fuelData[4]);
        final float fuelConsumptionPer100Km = Float.valueOf(fuelData[5]);

        // Uses the same volume-unit choice as the quantity above, so a car set to US gallons shows
        // both values in US gallons.
        switch (carInfo.getVolumeUnit()) {
            case 1: // 1 - US gallon, 2 - UK gallon, otherwise liter
                this.fuelConsumptionText.setText(
                        context.getString(R.string.value_volume_gallon_us,
                                Utility.gallonsUsFromLiters(fuelConsumptionPer100Km)));
                break;

            case 2:
                this.fuelConsumptionText.setText(
                        context.getString(R.string.value_volume_gallon_uk,
                                Utility.gallonsUkFromLiters(fuelConsumptionPer100Km)));
                break;

            default:
                this.fuelConsumptionText.setText(
                        context.getString(R.string.value_volume_liter, fuelConsumptionPer100Km));
                break;
        }

        if (carInfo.getDistanceUnit() == 0) {
            this.avgFuelCostText.setText(context.getString(
                    R.string.value_avg_fuel_cost_km, avgFuelCost));

        } else { // mile
            // Cost per km times about 1.609, the kilometres in a mile, gives cost per mile; 0.10
            // per km shows as about 0.161.
            this.avgFuelCostText.setText(context.getString(
                    R.string.value_avg_fuel_cost_mile, avgFuelCost * 1.6093471050262451));
        }

        // Every case ends in break, so case order has no effect, and default sitting before case 3
        // does not change which branch runs.
        switch (carInfo.getFuelEconomyType()) {
            case 6:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_fuel_economy_l_100km,
                        Utility.kmPerLiterToLitersPer100Km(fuelEfficiency)));
                break;

            case 4:
                // Multiplying km per liter by about 2.352 gives US miles per gallon; 10 km/L shows
                // as about 23.52.
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_fuel_economy_mpg_us, fuelEfficiency * 2.3521413803100586));
                break;

            case 5:
                // Multiplying km per liter by about 2.825 gives UK miles per gallon, so 10 km/L
                // shows as about 28.25.
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_fuel_economy_mpg_uk, fuelEfficiency * 2.824794292449951));
                break;

            case 1:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_fuel_economy_km_gallon_us,
                        Utility.litersFromUsGallons(fuelEfficiency)));
                break;

            case 2:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_fuel_economy_km_gallon_uk,
                        Utility.litersFromUkGallons(fuelEfficiency)));
                break;

            case 7:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_fuel_economy_gallon_us_100mile,
                        Utility.kmPerLiterToUsGallonsPer100Miles(fuelEfficiency)));
                break;

            case 8:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_fuel_economy_gallon_uk_100mile,
                        Utility.kmPerLiterToUkGallonsPer100Miles(fuelEfficiency)));
                break;

            // Economy types without their own case, including 0, show km per liter unchanged.
            default:
                this.avgFuelEconomyText.setText(
                        context.getString(R.string.value_fuel_economy_km_l, fuelEfficiency));
                break;

            case 3:
                this.avgFuelEconomyText.setText(
                        context.getString(R.string.value_fuel_economy_mile_l,
                                Utility.kilometersToMiles(fuelEfficiency)));
                break;
        }
    }
}

/*
 * Adds charging details for electric cars to the base record row. bind runs the base binding, then
 * splits status.label on commas into seven parts. It always shows the charged kWh, the price per
 * kWh and the power type label. When the first part is "false", the three statistics texts show
 * "---". Otherwise they show consumption, cost per distance in the car's distance unit, and energy
 * efficiency in the form chosen by the car's fuel economy type.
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
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing electric record.
 */
public final class ElectricRecordViewHolder extends BaseRecordViewHolder {

    public static final int DEFAULT_VALUE = 0;

    public final TextView fuelTypeText;
    public final TextView fuelQuantityText;
    public final TextView fuelConsumptionText;
    public final TextView fuelPriceText;
    public final TextView avgFuelCostText;
    public final TextView avgFuelEconomyText;

    public ElectricRecordViewHolder(@NonNull final View view) {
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
        // Must run first so the shared row fields and this.status are set before the charging
        // fields.
        super.bind(carInfo, status);

        final Context context = this.itemView.getContext();
        if (context == null) return;

        // The label needs at least seven parts, because index 6 is always read; a shorter label
        // throws ArrayIndexOutOfBoundsException. A non-numeric number part makes valueOf throw
        // NumberFormatException. Any first part other than exactly "false" counts as enabled.
        final String[] chargingData = status.label.split(",");
        // 1st part: "false" when the statistics are off
        // 2nd part: charged quantity in kWh
        // 3rd part: price per kWh
        // 4th part: average charging cost per km
        // 5th part: energy efficiency
        // 6th part: energy consumption in kWh
        // 7th part: power type label

        final boolean enabled = !"false".equals(chargingData[0]);
        final String fuelType = chargingData[6];
        this.fuelTypeText.setText(fuelType);

        final float fuelQuantity = Float.valueOf(chargingData[1]); // kWh
        final String fuelQuantityText = context.getString(R.string.value_volume_kwh, fuelQuantity);
        this.fuelQuantityText.setText(fuelQuantityText);

        final float pricePerKwh = Float.valueOf(chargingData[2]);
        final String fuelPriceText = context.getString(R.string.value_price_kwh, pricePerKwh);
        this.fuelPriceText.setText(fuelPriceText);

        // Quantity, price and type stay visible when statistics are off. The early return also
        // skips parsing parts 4 to 6, so they need not be numeric in that case.
        if (!enabled) {
            this.avgFuelEconomyText.setText("---");
            this.avgFuelCostText.setText("---");
            this.fuelConsumptionText.setText("---");
            return;
        }

        final double fuelEfficiency = Double.valueOf(chargingData[5]);
        this.fuelConsumptionText
                .setText(context.getString(R.string.value_volume_kwh, fuelEfficiency));

        final double avgFuelCost = Double.valueOf(chargingData[3]);

        if (carInfo.getDistanceUnit() == 0) {
            this.avgFuelCostText.setText(context.getString(
                    R.string.value_avg_fuel_cost_km, avgFuelCost));

        } else { // mile
            // Cost per kilometre times about 1.609, the kilometres in a mile, gives cost per mile;
            // 0.05 per km shows as about 0.08.
            this.avgFuelCostText.setText(context.getString(
                    R.string.value_avg_fuel_cost_mile, avgFuelCost * 1.60934710502624f));
        }

        // The fifth part is converted once by Utility for the car's economy type, and each case
        // below may convert it again for display.
        final double convertedFuelEfficiency = Utility.convertFuelConsumption(
                Double.parseDouble(chargingData[4]), carInfo.getFuelEconomyType());

        switch (carInfo.getFuelEconomyType()) {
            case 1:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_energy_efficiency_mi_kwh,
                        Utility.kilometersToMiles(convertedFuelEfficiency)));
                break;

            case 2:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_energy_efficiency_kWh_100km,
                        Utility.kmPerLiterToLitersPer100Km(convertedFuelEfficiency)));
                break;

            case 3:
                // For example, 6.2 becomes 100 / (6.2 × 0.62137), about 25.96; a zero value gives
                // Infinity in double arithmetic.
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_energy_efficiency_kWh_100mi,
                        100d / (convertedFuelEfficiency * 0.62137d)));
                break;

            // Any other economy type, including 0, shows the converted value as km per kWh without
            // further change.
            default:
                this.avgFuelEconomyText.setText(context.getString(
                        R.string.value_energy_efficiency_km_kwh, convertedFuelEfficiency));
                break;
        }
    }
}

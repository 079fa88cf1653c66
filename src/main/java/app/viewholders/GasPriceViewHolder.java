/*
 * Holds the four text views of a row that pairs a gasoline price and a diesel price, each with a
 * text for its price type. The constructor looks the views up once. There is no binding or click
 * logic, so callers set every text through the public fields.
 */
package app.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing gas and diesel prices
 * with their price types.
 */
public final class GasPriceViewHolder extends RecyclerView.ViewHolder {

    public static final int DEFAULT_VALUE = 0;

    public final TextView dieselPriceText;
    public final TextView dieselPriceTypeText;
    public final TextView gasPriceText;
    public final TextView gasPriceTypeText;

    public GasPriceViewHolder(@NonNull final View view) {
        super(view);

        this.gasPriceTypeText = view.findViewById(R.id.gas_price_type);
        this.dieselPriceTypeText = view.findViewById(R.id.diesel_price_type);
        this.gasPriceText = view.findViewById(R.id.gas_price);
        this.dieselPriceText = view.findViewById(R.id.diesel_price);
    }
}

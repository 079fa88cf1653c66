/*
 * Holds the text views of one row of today's fuel prices: the gas98, gas95, gas92 and diesel
 * texts, the price change and today's price. Views are looked up once in the constructor. There is
 * no bind method, so callers fill the views through the public fields.
 */
package app.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing today fuel price.
 */
public final class FuelPriceViewHolder extends RecyclerView.ViewHolder {

    public static final int DEFAULT_VALUE = 0;

    public final TextView dieselText;
    public final TextView gas98Text;
    public final TextView gas95Text;
    public final TextView gas92Text;
    public final TextView priceChangeText;
    public final TextView todayPriceText;

    public FuelPriceViewHolder(@NonNull final View itemView) {
        super(itemView);

        this.todayPriceText = itemView.findViewById(R.id.today_price);
        this.gas98Text = itemView.findViewById(R.id.gas98);
        this.gas95Text = itemView.findViewById(R.id.gas95);
        this.gas92Text = itemView.findViewById(R.id.gas92);
        this.dieselText = itemView.findViewById(R.id.diesel);
        this.priceChangeText = itemView.findViewById(R.id.price_change);
    }
}

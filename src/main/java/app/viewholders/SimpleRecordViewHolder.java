/*
 * Adds an icon and a one-line title, both chosen by status.level, to the base record row. The icon
 * comes from the charge icon map for electric cars and from the expense icon map otherwise,
 * falling back to a money icon. For level 2 the title is built from the comma-separated label as a
 * quantity plus the type label. Every other level shows the label text as is.
 */
package app.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import app.config.ComponentIcons;
import app.model.CarStatus;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing simple record.
 */
public final class SimpleRecordViewHolder extends BaseRecordViewHolder {

    public static final int DEFAULT_VALUE = 0;

    public final ImageView icon;
    public final TextView title;

    public SimpleRecordViewHolder(@NonNull final View view) {
        super(view);

        this.icon = view.findViewById(R.id.icon);
        this.title = view.findViewById(R.id.title);
    }

    @Override
    public void bind(@NonNull final CarPropertyObject carInfo, @NonNull final CarStatus status) {
        super.bind(carInfo, status);

        final int level = status.level;
        // The same level can give different icons for electric and non-electric cars, because each
        // uses its own map.
        Integer resId = carInfo.carInfo.isEV() ? ComponentIcons.chargeIcons.get(level) :
                ComponentIcons.expenseIcons.get(level);
        if (resId == null) {
            resId = R.drawable.ic_money;
        }

        this.icon.setImageResource(resId);

        final Context context = this.itemView.getContext();
        // The icon is already set before this check, so a missing context only leaves the title
        // unchanged.
        if (context == null) return;

        switch (level) {
            default:
                this.title.setText(status.label);
                break;

            // Level 2 reads the label in the same seven-part layout as the fuel and charging rows.
            // Part 2 is the quantity, shown in kWh for electric cars or converted by volume unit
            // otherwise. Part 7 is the type label, appended after a comma and a space.
            case 2: {
                final String[] splitData = status.label.split(",");
                final StringBuilder builder = new StringBuilder();
                final float quantity = Float.valueOf(splitData[1]);

                if (carInfo.carInfo.isEV()) {
                    builder.append(context.getString(R.string.value_volume_kwh, quantity));

                } else {
                    switch (carInfo.getVolumeUnit()) {
                        case 1:
                            builder.append(context.getString(R.string.value_volume_gallon_us,
                                    Utility.gallonsUsFromLiters(quantity)));
                            break;

                        case 2:
                            builder.append(context.getString(R.string.value_volume_gallon_uk,
                                    Utility.gallonsUkFromLiters(quantity)));
                            break;

                        default:
                            builder.append(context.getString(R.string.value_volume_liter, quantity));
                            break;
                    }
                }

                builder.append(", ").append(splitData[6]); // fuel type label

                this.title.setText(builder.toString());

                break;
            }
        }
    }
}

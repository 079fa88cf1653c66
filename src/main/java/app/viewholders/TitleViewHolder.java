/*
 * A record row whose bind runs the full base binding and then puts status.label in its title text.
 * A title row therefore also gets the base date, amount, icons and odometer.
 */
package app.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;

import app.model.CarStatus;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing title.
 */
public final class TitleViewHolder extends BaseRecordViewHolder {

    public static final int DEFAULT_VALUE = 0;

    public final TextView titleText;

    public TitleViewHolder(@NonNull final View view) {
        super(view);

        this.titleText = view.findViewById(R.id.title);
    }

    @Override
    public void bind(@NonNull final CarPropertyObject carInfo, @NonNull final CarStatus status) {
        super.bind(carInfo, status);

        this.titleText.setText(status.label);
    }
}

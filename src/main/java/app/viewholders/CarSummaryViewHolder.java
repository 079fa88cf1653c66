/*
 * Holds the views of one car summary card, looked up once from the item layout so an adapter can
 * fill them without repeated findViewById calls. It has no bind or click logic of its own. Callers
 * set the texts, icon, rating and inspection row directly through the public fields.
 */
package app.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing car summary info.
 */
public final class CarSummaryViewHolder extends RecyclerView.ViewHolder {

    public static final int DEFAULT_VALUE = 0;

    public final ImageView icon;

    public final TextView nickname;
    public final TextView odometerText;
    public final TextView carAgeText;
    public final TextView paiExpireText;
    public final TextView reviewScoreText;
    public final TextView inspectionDateText;

    public final RatingBar ratingBar;

    /**
     * Exposed as the whole table row, so callers get the row itself and not only its date text.
     */
    public final TableRow inspectionRow;

    public CarSummaryViewHolder(@NonNull final View view) {
        super(view);

        this.icon = view.findViewById(R.id.icon);
        this.nickname = view.findViewById(R.id.nickname);
        this.odometerText = view.findViewById(R.id.odometer);
        this.carAgeText = view.findViewById(R.id.car_age);
        this.paiExpireText = view.findViewById(R.id.pai_expire);
        this.reviewScoreText = view.findViewById(R.id.review_score);
        this.ratingBar = view.findViewById(R.id.ratingbar);
        this.inspectionDateText = view.findViewById(R.id.inspection_date);
        this.inspectionRow = view.findViewById(R.id.inspection_row);
    }
}

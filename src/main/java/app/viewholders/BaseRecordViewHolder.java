/*
 * Binds one record row of a RecyclerView. The constructor looks up the row's child views once and
 * registers the holder as the row's click handler. bind then fills those views from a CarStatus
 * and the car's unit settings. Subclasses override bind, call this version first, and add their
 * own fields. A tap hands the status saved by the latest bind to the RecordClickListener, if one
 * is set.
 */
package app.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.text.DecimalFormat;

import app.config.ComponentIcons;
import app.model.CarStatus;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} for showing record items.
 */
public class BaseRecordViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    /**
     * Shows up to three decimals and drops trailing zeros, so 12.3456 becomes "12.346" and 5.0
     * becomes "5".
     */
    public static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("#.###");

    public final ImageView paymentIcon;

    public final View statusView;

    public final TextView dateText;
    public final TextView amountText;
    public final TextView commentText;
    public final TextView odometerText;

    public final ImageView attachIcon;

    /**
     * Status from the most recent bind; it is null until bind runs, and onClick passes it on as
     * is.
     */
    public CarStatus status;

    /**
     * Optional; while it is null, taps on the row do nothing.
     */
    public RecordClickListener clickListener;

    public BaseRecordViewHolder(@NonNull final View view) {
        super(view);
        // The holder itself handles taps anywhere on the row and forwards them through onClick.
        view.setOnClickListener(this);

        this.paymentIcon = view.findViewById(R.id.payment);
        this.dateText = view.findViewById(R.id.date);
        this.amountText = view.findViewById(R.id.amount);
        this.commentText = view.findViewById(R.id.comment);
        this.odometerText = view.findViewById(R.id.odometer);

        this.statusView = view.findViewById(R.id.form_status);

        this.attachIcon = view.findViewById(R.id.form_attach_img);
        // Icon and tint are set once here because bind never changes them; bind only toggles the
        // icon's visibility.
        this.attachIcon.setImageResource(R.drawable.ic_attach_file_white_23pt);
        this.attachIcon.setColorFilter(ContextCompat.getColor(view.getContext(),
                R.color.oceans));
    }

    @CallSuper
    public void bind(@NonNull final CarPropertyObject carInfo, @NonNull final CarStatus status) {
        this.status = status;

        // The attachment icon shows only when the status carries at least one item.
        if (status.items.size() > 0) {
            this.attachIcon.setVisibility(View.VISIBLE);

        } else {
            this.attachIcon.setVisibility(View.GONE);
        }

        boolean hideStatusView = true;

        // The status dot shows when notifications are on or the record changed; it is then drawn
        // red if synced and blue if not.
        if (status.notifyEnabled ||
                status.changed) {
            hideStatusView = false;
        }

        if (hideStatusView) {
            this.statusView.setVisibility(View.GONE);

        } else {
            this.statusView.setVisibility(View.VISIBLE);

            if (status.synced) {
                this.statusView.setBackgroundResource(R.drawable.circle_red);

            } else {
                this.statusView.setBackgroundResource(R.drawable.circle_blue);
            }
        }

        // status.count picks the payment icon; a count with no entry in the map falls back to the
        // cash icon.
        final int paymentType = status.count;
        Integer resId = ComponentIcons.paymentIcons.get(paymentType);
        if (resId == null) {
            resId = R.drawable.ic_cash;
        }
        this.paymentIcon.setImageResource(resId);

        this.dateText.setText(status.getDate());

        final String amount = NUMBER_FORMAT.format(status.distance);
        this.amountText.setText(amount);

        if (status.category == null) {
            this.commentText.setVisibility(View.GONE);

        } else {
            this.commentText.setVisibility(View.VISIBLE);

            // The comment is cut to 30 characters before line breaks become spaces, so a
            // 45-character comment shows only its first 30 characters, on one line.
            if (status.category.length() > 30) {
                this.commentText.setText(
                        status.category.substring(0, 30).replace('\n', ' '));

            } else {
                this.commentText.setText(
                        status.category.replace('\n', ' '));
            }
        }

        final Context context = this.itemView.getContext();
        // Without a context, the odometer text keeps whatever an earlier bind left in it.
        if (context == null) return;

        // Distance unit 0 shows status.score as kilometres; any other value converts it to rounded
        // miles first.
        if (carInfo.getDistanceUnit() == 0) {
            this.odometerText.setText(context.getString(R.string.distance_km, status.score));

        } else {
            this.odometerText.setText(context.getString(R.string.distance_mile,
                    Utility.kilometersToMilesRounded(status.score)));
        }
    }

    @Override
    public final void onClick(final View v) {
        // Read once into a local so the null check and the call use the same listener.
        final RecordClickListener listener = this.clickListener;

        if (listener != null) {
            listener.onRecordClick(this.status);
        }
    }

    /**
     * Implemented by the list owner to react to taps on a record row.
     */
    public interface RecordClickListener {

        void onRecordClick(@NonNull final CarStatus status);
    }
}

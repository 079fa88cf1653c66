/*
 * Chart value formatter for the MPAndroidChart library that renders each plotted number through
 * the decimal format held by a VehicleReviewDetailFragment. The entry, data set index and view
 * port arguments are ignored, so every value is formatted the same way.
 */
package app.vehicle.ui;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.lorrinor.fragments.vehicle.VehicleReviewDetailFragment;

public final class ReviewValueFormatter implements ValueFormatter {
    public final VehicleReviewDetailFragment fragment;

    public ReviewValueFormatter(VehicleReviewDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // The fragment's format is read on every call rather than copied, so the formatter always
        // follows the fragment's current field.
        return fragment.decimalFormat.format(value);
    }
}

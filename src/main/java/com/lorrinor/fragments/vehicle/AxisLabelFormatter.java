/*
 * Formats chart Y-axis labels as truncated whole numbers and leaves any value below one blank, so
 * 2.7 shows as "2" and 0.5 shows nothing.
 */
package com.lorrinor.fragments.vehicle;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public final class AxisLabelFormatter implements YAxisValueFormatter {
    @Override
    public final String getFormattedValue(float value, YAxis yAxis) {
        if (value < 1) {
            return "";
        } else {
            return String.valueOf((int) value);
        }
    }
}

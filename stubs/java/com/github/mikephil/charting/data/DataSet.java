// Stand-in for MPAndroidChart (v2 API) DataSet: holds its entries, label and the style settings it
// is given (colors, value text, axis side, formatter); draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    protected final List<T> mYVals;
    protected final String mLabel;
    protected final List<Integer> mColors = new ArrayList<>();
    protected int mValueTextColor;
    protected float mValueTextSize = 17f;
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    protected ValueFormatter mValueFormatter;
    protected boolean mDrawValues = true;

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<T>() : yVals;
        mLabel = label;
        mColors.add(0xFF8CEAFF);
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(int[] colors) {
        mColors.clear();
        for (int color : colors) mColors.add(color);
    }

    public void setColors(List<Integer> colors) {
        mColors.clear();
        mColors.addAll(colors);
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    /**
     * Stores the size as given, unlike the library, which converts it from dp to pixels first.
     */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    /**
     * A null formatter is stored here, unlike the library, which ignores null.
     */
    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}

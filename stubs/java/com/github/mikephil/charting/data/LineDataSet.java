// Stand-in for MPAndroidChart (v2 API) LineDataSet: line entries plus the line style; draws nothing.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    protected float mLineWidth = 2.5f;
    protected int mCircleColor;
    protected float mCircleSize = 4f;
    protected int mFillColor;
    protected boolean mDrawCubic;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /**
     * Kept as given, unlike the library, which clamps the width to 0.2–10 and converts it from dp
     * to pixels.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setDrawCubic(boolean enabled) {
        mDrawCubic = enabled;
    }
}

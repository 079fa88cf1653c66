// Stand-in for MPAndroidChart AxisBase (v2 API plus the axis-title setters the app's chart fork
// has): holds the axis settings it is given; draws nothing.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;
    protected boolean mDrawTitle = true;
    protected String mTitle;
    protected float mTitleSize = 10f;
    protected int mTitleColor;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setDrawTitle(boolean enabled) {
        mDrawTitle = enabled;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleSize(float size) {
        mTitleSize = size;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }
}

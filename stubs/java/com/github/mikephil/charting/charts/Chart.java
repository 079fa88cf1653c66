// Stand-in for MPAndroidChart (v2 API) Chart: the base of the chart Views. It holds the data and
// settings it is given and draws nothing; getData() returns what setData got.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected String mDescription = "Description";
    protected float mDescriptionTextSize;
    protected int mDescriptionColor;
    protected boolean mTouchEnabled = true;
    protected boolean mLogEnabled;
    protected float mExtraLeftOffset, mExtraTopOffset, mExtraRightOffset, mExtraBottomOffset;
    protected Highlight[] mIndicesToHighlight;
    protected final Legend mLegend = new Legend();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Removes the data, as the real Chart.clear(): the chart shows as empty. */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
    }

    public void setDescriptionTextSize(float size) {
        mDescriptionTextSize = size;
    }

    public void setDescriptionColor(int color) {
        mDescriptionColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = left;
        mExtraTopOffset = top;
        mExtraRightOffset = right;
        mExtraBottomOffset = bottom;
    }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /** No animation: the chart is shown at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingOption option) {
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }
}

// Stand-in for MPAndroidChart (v2 API) XAxis: holds its position and label settings; draws nothing.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    protected XAxisPosition mPosition = XAxisPosition.TOP;
    protected int mLabelsToSkip = -1;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = count < 0 ? 0 : count;
    }
}

// Stand-in for MPAndroidChart (v2 API) PieDataSet: slice entries plus the slice spacing; draws nothing.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {
    protected float mSliceSpace;
    protected float mShift = 18f;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSliceSpace(float degrees) {
        mSliceSpace = degrees;
    }

    public void setSelectionShift(float shift) {
        mShift = shift;
    }
}

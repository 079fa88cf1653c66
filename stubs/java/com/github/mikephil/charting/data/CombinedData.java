// Stand-in for MPAndroidChart (v2 API) CombinedData: x labels plus the bar and line data shown in one
// chart; each setData also adds that data's sets to this data's set list, as in the library.
package com.github.mikephil.charting.data;

public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private BarData mBarData;
    private LineData mLineData;
    private boolean mHighlightEnabled = true;

    public CombinedData(String[] xVals) {
        super(xVals);
    }

    public void setData(BarData data) {
        mBarData = data;
        mDataSets.addAll(data.getDataSets());
    }

    public void setData(LineData data) {
        mLineData = data;
        mDataSets.addAll(data.getDataSets());
    }

    public BarData getBarData() {
        return mBarData;
    }

    public LineData getLineData() {
        return mLineData;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }
}

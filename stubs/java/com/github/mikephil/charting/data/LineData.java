// Stand-in for MPAndroidChart (v2 API) LineData: x labels plus line data sets.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData() {
        super();
    }
}

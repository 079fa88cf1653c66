// Stand-in for MPAndroidChart (v2 API) PieData: slice labels plus the one pie data set.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {
    public PieData(String[] xVals, PieDataSet dataSet) {
        this(xVals == null ? null : Arrays.asList(xVals), dataSet);
    }

    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, toList(dataSet));
    }

    private static List<PieDataSet> toList(PieDataSet dataSet) {
        List<PieDataSet> sets = new ArrayList<>();
        if (dataSet != null) sets.add(dataSet);
        return sets;
    }
}

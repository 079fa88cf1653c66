// Stand-in for MPAndroidChart (v2 API) BarLineScatterCandleBubbleDataProvider: a chart that can hand
// back its data.
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.ChartData;

public interface BarLineScatterCandleBubbleDataProvider {
    ChartData<?> getData();
}

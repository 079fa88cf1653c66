/*
 * Static helper that returns the ChartData a chart data provider currently holds by delegating to
 * the provider's getData.
 */
package app.chart;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.BarLineScatterCandleBubbleDataProvider;

public final class ChartDataUtil
{
  public static ChartData getChartData(BarLineScatterCandleBubbleDataProvider paramBarLineScatterCandleBubbleDataProvider)
  {
    return paramBarLineScatterCandleBubbleDataProvider.getData();
  }
}

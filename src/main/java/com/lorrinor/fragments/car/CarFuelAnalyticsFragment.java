/*
 * Shows a car's fuel statistics, or energy statistics for electric cars. onCreate reads the
 * CarPropertyObject argument, sets the title by car type and creates the database helper.
 * onCreateView fills info boxes with this month's figures, all-time totals and the last linked
 * fill, then sets up a year spinner and an empty combined chart. Picking a year calls
 * onItemSelected, which queries the average, minimum and maximum economy for each month of that
 * year and redraws the chart as bars plus two lines. Each of those two methods opens and closes
 * the database itself, so the helper built in onCreate must exist before either runs.
 */
package com.lorrinor.fragments.car;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.InfoBox;

import java.util.ArrayList;
import java.util.HashMap;

import app.database.CarDatabase;

import app.model.Point3D;

public class CarFuelAnalyticsFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    public static final int defaultSelection = 0;
    /**
     * Filled from the fragment arguments in onCreate; every later method dereferences it, so the
     * arguments must carry it.
     */
    public CarPropertyObject carProperty;
    public CarDatabase database;
    /**
     * Kept as a field so onItemSelected can swap in new data after onCreateView has configured it.
     */
    public CombinedChart chart;

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The argument key must be "CarPropertyObject"; the title lines below read carInfo from
        // the result straight away.
        if (bundle != null) carProperty = (CarPropertyObject) bundle.getSerializable("CarPropertyObject");
        setHasOptionsMenu(true);
        if (carProperty.carInfo.isEV()) getActivity().setTitle(R.string.fm_energy_analytics);
        else getActivity().setTitle(R.string.fm_fuel_analytics);
        this.database = new CarDatabase(getContext());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fm_fuel_analytics, container, false);
        TextView analyticsLabel = (TextView) view.findViewById(R.id.yearly_analytics_label);
        // Chosen by the EV flag here and later indexed by the car's economy type to get the left
        // axis title.
        final String[] economyType;
        final boolean isEV = carProperty.carInfo.isEV();
        if(isEV){
            analyticsLabel.setText(R.string.yearly_energy_analytics);
            economyType = getResources().getStringArray(R.array.energy_efficiency);
        }else{
            analyticsLabel.setText(R.string.yearly_fuel_analytics);
            economyType = getResources().getStringArray(R.array.fuel_efficiency_unit);
        }
        // Opened once for all queries below and closed after the last-fill lookup; the spinner and
        // chart setup after that do not use the database.
        database.open();
        // Read while the database is open; it later becomes the spinner's items.
        final ArrayList<Integer> yearList = database.getYears(carProperty.id);

        InfoBox avgEconomyIB = (InfoBox) view.findViewById(R.id.avg_economy);
        avgEconomyIB.setEV(isEV);
        avgEconomyIB.setEconomyType(carProperty.getFuelEconomyType());
        avgEconomyIB.showEfficiency(database.getAverageEconomy(carProperty.id));

        InfoBox monthConsumption = (InfoBox) view.findViewById(R.id.this_month_consumption);
        monthConsumption.setEV(isEV);
        monthConsumption.setVolumeUnit(carProperty.getVolumeUnit());
        // Sums Consumption for the current calendar month, counting only non-removed records that
        // have a NextCarFuelUUID link. An aggregate without GROUP BY yields one row, so the 0f
        // fallback only covers a cursor with no row at all.
        Cursor consumptionCursor = database.db.rawQuery("SELECT SUM(Consumption) FROM CarFuel JOIN CarForm ON CarForm.NO=CarFuel.CarFormNO WHERE strftime('%Y-%m',Date)=strftime('%Y-%m','now') AND CarFuel.NextCarFuelUUID IS NOT NULL AND Remove=0  AND CarPropertyId=?",
                new String[]{String.valueOf(carProperty.id)});
        float consumption = consumptionCursor.moveToNext() ? consumptionCursor.getFloat(0) : 0f;
        consumptionCursor.close();
        monthConsumption.showMonthConsumption(consumption);

        InfoBox monthAvgCost = (InfoBox) view.findViewById(R.id.this_month_avg_cost);
        monthAvgCost.setEV(isEV);
        monthAvgCost.setDistanceUnit(carProperty.getDistanceUnit());
        // Averages the AvgCost column over this month's linked records, converting Date to local
        // time before matching its year and month against 'now'.
        Cursor avgCostCursor = database.db.rawQuery("SELECT AVG(AvgCost) FROM CarFuel JOIN CarForm ON CarForm.NO=CarFuel.CarFormNO WHERE strftime('%Y-%m',datetime(Date,'localtime'))=strftime('%Y-%m','now') AND CarFuel.NextCarFuelUUID IS NOT NULL AND Remove=0  AND CarPropertyId=?",
                new String[]{String.valueOf(carProperty.id)});
        float avgCost = avgCostCursor.moveToNext() ? avgCostCursor.getFloat(0) : 0f;
        avgCostCursor.close();
        monthAvgCost.titleView.setText(monthAvgCost.getContext().getString(R.string.this_month_avg_cost));
        monthAvgCost.showAverageCost(avgCost);

        InfoBox monthQuantity = (InfoBox) view.findViewById(R.id.this_month_quantity);
        monthQuantity.setEV(isEV);
        monthQuantity.setVolumeUnit(carProperty.getVolumeUnit());
        // Unlike the consumption and cost queries, there is no NextCarFuelUUID filter here, so
        // every non-removed record in the month counts, including one with no following link.
        Cursor quantityCursor = database.db.rawQuery("SELECT SUM(quantity) FROM CarFuel JOIN CarForm ON CarForm.NO=CarFuel.CarFormNO WHERE strftime('%Y-%m',datetime(Date,'localtime'))=strftime('%Y-%m','now') AND Remove=0  AND CarPropertyId=?",
                new String[]{String.valueOf(carProperty.id)});
        float quantity = quantityCursor.moveToNext() ? quantityCursor.getFloat(0) : 0f;
        quantityCursor.close();
        monthQuantity.showMonthQuantity(quantity);

        InfoBox totalQuantityIB = (InfoBox) view.findViewById(R.id.total_quantity);
        totalQuantityIB.setEV(isEV);
        totalQuantityIB.setVolumeUnit(carProperty.getVolumeUnit());
        // All-time total for the car; each quantity is rounded to three decimals before summing,
        // and the result is read as a double.
        Cursor totalCursor = database.db.rawQuery("SELECT SUM(round(quantity,3)) FROM CarFuel JOIN CarForm ON CarForm.NO=CarFuel.CarFormNO WHERE Remove=0  AND CarPropertyId=?",
                new String[]{String.valueOf(carProperty.id)});
        double totalQuantity = totalCursor.moveToNext() ? totalCursor.getDouble(0) : 0.0;
        totalCursor.close();
        totalQuantityIB.showTotalQuantity(totalQuantity);

        InfoBox lastFuelEconomy = (InfoBox) view.findViewById(R.id.last_economy);
        lastFuelEconomy.setEV(isEV);
        lastFuelEconomy.setEconomyType(carProperty.getFuelEconomyType());

        InfoBox lastFuelConsumption = (InfoBox) view.findViewById(R.id.last_consumption);
        lastFuelConsumption.setEV(isEV);
        lastFuelConsumption.setVolumeUnit(carProperty.getVolumeUnit());

        InfoBox lastAvgCost = (InfoBox) view.findViewById(R.id.last_avg_cost);
        lastAvgCost.setEV(isEV);
        lastAvgCost.setDistanceUnit(carProperty.getDistanceUnit());

        // The returned point packs the last linked fill as x = average cost, y = consumption, z =
        // economy; null means there is none, and all three boxes show zero.
        Point3D last = database.findLinkedFuel(carProperty.id);
        if (last == null) {
            lastFuelEconomy.showLastEconomy(0.0);
            lastFuelConsumption.showLastConsumption(0.0);
            lastAvgCost.showLastAverageCost(0.0);
        } else {
            lastFuelEconomy.showLastEconomy(last.z);
            lastFuelConsumption.showLastConsumption(last.y);
            lastAvgCost.showLastAverageCost(last.x);
        }
        database.close();

        final Spinner yearSpinner = (Spinner) view.findViewById(R.id.year_spinner);
        final ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, yearList);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        // The Spinner reports its initial selection once it is laid out, so the chart fills
        // without user action; with an empty year list nothing is selected and the chart keeps no
        // data.
        yearSpinner.setOnItemSelectedListener(this);
        chart = (CombinedChart) view.findViewById(R.id.chart);
        chart.setDescription(null);
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(true);
        chart.setDrawBarShadow(false);
        // The chart is display-only: touch, drag and scaling are all off.
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        // BAR comes first so the two line series are painted over the bars.
        chart.setDrawOrder(new CombinedChart.DrawOrder[] {CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER});
        YAxis rightYAxis = chart.getAxisRight();
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setDrawAxisLine(false);
        rightYAxis.setDrawLabels(false);
        rightYAxis.setDrawTitle(false);

        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setTextSize(12f);
        leftYAxis.setTitleColor(Color.BLACK);
        // An economy type past the end of the unit array falls back to the first title instead of
        // indexing out of range.
        if(carProperty.getFuelEconomyType() < economyType.length)
            leftYAxis.setTitle(economyType[carProperty.getFuelEconomyType()]);
        else leftYAxis.setTitle(economyType[0]);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTitleSize(12f);
        xAxis.setTitleColor(Color.BLACK);
        xAxis.setTitle(getString(R.string.month));
        return view;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds the Integer years from yearList, so this cast matches its items.
        int selectedYear = (Integer) parent.getSelectedItem();

        database.open();
        // One slot per month; keys: 0 = average, 1 = minimum, 2 = maximum economy
        final ArrayList<HashMap<Integer, Double>> yearData = new ArrayList<>();
        // Twelve null placeholders let set(monthIndex) below target any month; months without rows
        // stay null.
        for (int month = 0; month < 12; month++) {
            yearData.add(null);
        }
        // The year bounds are written into the SQL as '<year>-01-01' and '<year>-12-31'; dates are
        // converted to local time and compared as YYYY-MM-DD text, which sorts in calendar order.
        Cursor cursor = database.db.rawQuery("SELECT strftime('%m',datetime(Date,'localtime')) AS Month,AVG(Economy),MAX(Economy),MIN(Economy) FROM CarFuel JOIN CarForm ON CarForm.No=CarFuel.CarFormNo WHERE strftime('%Y-%m-%d',datetime(Date,'localtime')) >= date('"
                + selectedYear + "-01-01') AND strftime('%Y-%m-%d',datetime(Date,'localtime')) <= date('" + selectedYear
                + "-12-31')  AND Remove=0 AND CarPropertyId=? AND CarFuel.NextCarFuelUUID IS NOT NULL GROUP BY Month",
                new String[]{String.valueOf(carProperty.id)});
        while (cursor.moveToNext()) {
            // '%m' yields a two-digit month, e.g. "03" parses to 3 and lands in slot 2.
            int monthIndex = Integer.parseInt(cursor.getString(0)) - 1;
            HashMap<Integer, Double> monthData = new HashMap<>();
            // Result columns are 1 = AVG, 2 = MAX, 3 = MIN, so key 2 takes the maximum and key 1
            // the minimum.
            monthData.put(0, cursor.getDouble(1));
            monthData.put(2, cursor.getDouble(2));
            monthData.put(1, cursor.getDouble(3));
            yearData.set(monthIndex, monthData);
        }
        cursor.close();
        database.close();

        final Resources res = getContext().getResources();
        // X labels come from the chart_month array; entries use the month slot i as x, so a month
        // without data leaves a gap in position.
        CombinedData data = new CombinedData(res.getStringArray(R.array.chart_month));
        ArrayList<BarEntry> barEntryList = new ArrayList<>();
        ArrayList<Entry> slowDist = new ArrayList<>();
        ArrayList<Entry> fastDist = new ArrayList<>();
        String barDataSetName = getString(R.string.avg_fuel_efficiency);
        String lineDataSetName1 = getString(R.string.max_fuel_economy);
        String lineDataSetName2 = getString(R.string.min_fuel_economy);
        // Electric cars go through convertFuelConsumption and others through convertFuelEconomy,
        // both with the car's economy type; the EV branch also replaces the three series names.
        if(carProperty.carInfo.isEV()) {
            for (int i = 0; i < yearData.size(); i++) {
                HashMap<Integer, Double> map = yearData.get(i);
                // Skipping null months in all three lists keeps the bars and both lines on the
                // same x indices.
                if(map == null) continue;
                barEntryList.add(new BarEntry((float) Utility.convertFuelConsumption(map.get(0), carProperty.getFuelEconomyType()), i));
                // fastDist takes key 1 (the MIN column) and slowDist key 2 (the MAX column); they
                // become lineDataSet1 and lineDataSet2 below.
                fastDist.add(new Entry((float) Utility.convertFuelConsumption(map.get(1), carProperty.getFuelEconomyType()), i));
                slowDist.add(new Entry((float) Utility.convertFuelConsumption(map.get(2), carProperty.getFuelEconomyType()), i));
            }
            barDataSetName = getString(R.string.avg_energy_efficiency);
            lineDataSetName1 = getString(R.string.max_energy_efficiency);
            lineDataSetName2 = getString(R.string.min_energy_efficiency);
        } else {
            for (int i = 0; i < yearData.size(); i++) {
                HashMap<Integer, Double> map = yearData.get(i);
                if(map == null) continue;
                barEntryList.add(new BarEntry((float) Utility.convertFuelEconomy(map.get(0), carProperty.getFuelEconomyType()), i));
                fastDist.add(new Entry((float) Utility.convertFuelEconomy(map.get(1), carProperty.getFuelEconomyType()), i));
                slowDist.add(new Entry((float) Utility.convertFuelEconomy(map.get(2), carProperty.getFuelEconomyType()), i));
            }
        }

        BarDataSet barDataSet = new BarDataSet(barEntryList, barDataSetName);
        barDataSet.setColor(0xffffb366);
        barDataSet.setValueTextColor(Color.BLACK);
        barDataSet.setValueTextSize(10f);
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barData = new BarData();
        barData.addDataSet(barDataSet);
        // CombinedData keeps its bar and line data separately, so this call and the
        // setData(lineData) call below each fill their own slot.
        data.setData(barData);

        LineDataSet lineDataSet1 = new LineDataSet(fastDist,lineDataSetName1);
        lineDataSet1.setColor(0xffff481a);
        lineDataSet1.setLineWidth(2.5f);
        lineDataSet1.setCircleColor(0xffff481a);
        lineDataSet1.setCircleSize(5f);
        lineDataSet1.setFillColor(0xffff481a);
        lineDataSet1.setDrawCubic(true);
        lineDataSet1.setDrawValues(true);
        lineDataSet1.setValueTextSize(10f);
        lineDataSet1.setValueTextColor(0xffff481a);
        lineDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
        // This later setDrawValues(false) overrides the true set above, so no value labels appear
        // on the points.
        lineDataSet1.setDrawValues(false);

        LineDataSet lineDataSet2 = new LineDataSet(slowDist,lineDataSetName2);
        lineDataSet2.setColor(0xff1ab7ff);
        lineDataSet2.setLineWidth(2.5f);
        lineDataSet2.setCircleColor(0xff1ab7ff);
        lineDataSet2.setCircleSize(5f);
        lineDataSet2.setFillColor(0xff1ab7ff);
        lineDataSet2.setDrawCubic(true);
        lineDataSet2.setDrawValues(true);
        lineDataSet2.setValueTextSize(10f);
        lineDataSet2.setValueTextColor(0xff1ab7ff);
        lineDataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
        // As with the first line, this call hides the value labels set earlier.
        lineDataSet2.setDrawValues(false);

        LineData lineData = new LineData();
        lineData.addDataSet(lineDataSet1);
        lineData.addDataSet(lineDataSet2);

        data.setData(lineData);
        data.setHighlightEnabled(false);
        chart.setData(data);
        // A 12-unit visible range fits all month slots at once.
        chart.setVisibleXRangeMaximum(12f);
        chart.animateY(1000);
        // Forces a redraw so the new data is shown even if the animation is still running.
        chart.invalidate();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}

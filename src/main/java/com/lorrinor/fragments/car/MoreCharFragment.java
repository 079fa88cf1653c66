/*
 * Shows one car's costs for maintenance, fuel or charging, and other expenses, summed from its
 * CarForm rows, as text totals and as a three-slice percentage pie chart. The car comes from the
 * "CarPropertyObject" argument read in onCreate. onCreateView reads its carInfo and id without a
 * null check, so the argument must be present. The database query runs synchronously while the
 * view is built.
 */
package com.lorrinor.fragments.car;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.database.CarDatabase;

public class MoreCharFragment extends Fragment {
    /**
     * Prints up to three decimals and drops trailing zeros, so 12.5 shows "12.5" and 3.0 shows
     * "3".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("#.###");
    public CarPropertyObject carProperty;
    public TextView maintenanceCostView;
    public TextView fuelCostView;
    public TextView expenseCostView;
    public TextView amountCostView;

    public PieChart pieChart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收傳進來的參數，透過 CarPropertyObject 可以取得車輛資料
        Bundle bundle = getArguments();
        if (bundle != null)
            carProperty = (CarPropertyObject) bundle.getSerializable("CarPropertyObject");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_chart_more, container, false);

        NavigationActivity.setTitleRes(getActivity(), R.string.fm_chart_more);

        pieChart = view.findViewById(R.id.pie_chart);

        pieChart.setDescription(null);
        pieChart.setTouchEnabled(false);
        Legend l = pieChart.getLegend();
        l.setEnabled(false);

        maintenanceCostView = view.findViewById(R.id.cost_maintenance);
        fuelCostView = view.findViewById(R.id.cost_fuel);
        expenseCostView = view.findViewById(R.id.cost_expense);
        amountCostView = view.findViewById(R.id.cost_amount);

        TextView fuelLabel = view.findViewById(R.id.cost_fuel_label);
        // Electric cars label the fuel total as charging cost. The same check picks the chart
        // labels further down.
        if (carProperty.carInfo.isEV()) {
            fuelLabel.setText(R.string.cost_charge);
        } else {
            fuelLabel.setText(R.string.cost_fuel);
        }

        Resources resources = getContext().getResources();

        double maintenanceAmount;
        double feeAmount;
        double fuelAmount;
        double totalAmount;

        CarDatabase carDatabase = new CarDatabase(getContext());
        carDatabase.open();
        long id = carProperty.id;

        // Index 0: other expenses, 1: maintenance, 2: fuel
        ArrayList<Double> costArr = new ArrayList<>();
        // Each category starts at 0, so a category with no rows still shows 0 and adds nothing to
        // the total.
        costArr.add(0.0);
        costArr.add(0.0);
        costArr.add(0.0);

        // The CASE folds every Type except 1 and 2 into 0, so GROUP BY returns at most three rows,
        // and each FormType is directly a costArr index. For example, rows of types 1, 2, 5 and 7
        // add to indexes 1, 2, 0 and 0. Rows with Remove other than 0 are left out.
        String query = "SELECT CASE WHEN Type == 1 OR Type == 2 THEN Type ELSE 0 END AS FormType," +
                "SUM(Amount) FROM CarForm WHERE Remove=0 AND CarPropertyId=" + id + " GROUP BY FormType";
        Cursor cursor = carDatabase.db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            costArr.set(cursor.getInt(0), cursor.getDouble(1));
        }

        // The cursor is closed before the database that owns it.
        cursor.close();
        carDatabase.close();

        maintenanceAmount = costArr.get(1);
        feeAmount = costArr.get(0);
        fuelAmount = costArr.get(2);

        maintenanceCostView.setText(decimalFormat.format(maintenanceAmount) + " $");
        // The total adds the three sums; with 100 maintenance, 300 fuel and 100 other, it is 500.
        totalAmount = maintenanceAmount;

        fuelCostView.setText(decimalFormat.format(fuelAmount) + " $");
        totalAmount += fuelAmount;

        expenseCostView.setText(decimalFormat.format(feeAmount) + " $");
        totalAmount += feeAmount;

        amountCostView.setText(decimalFormat.format(totalAmount) + " $");

        ArrayList<Entry> yVals = new ArrayList<>();

        // Each share is scaled to 0–100 (for example, 100 of 500 gives 20). If the total is 0,
        // each slice is 0 instead of dividing by zero.
        yVals.add(new Entry(totalAmount == 0 ? 0f : (float) ((feeAmount * 100) / totalAmount), 0));
        yVals.add(new Entry(totalAmount == 0 ? 0f : (float) ((maintenanceAmount * 100) / totalAmount), 1));
        yVals.add(new Entry(totalAmount == 0 ? 0f : (float) ((fuelAmount * 100) / totalAmount), 2));

        // Slices follow the entries' order (other expenses, maintenance, fuel), so the label
        // arrays are matched by position and must list their names in that order.
        PieDataSet dataSet = new PieDataSet(yVals, null);
        dataSet.setSliceSpace(4);
        dataSet.setSelectionShift(5);

        dataSet.setColors(resources.getIntArray(R.array.chart_colors));
        String[] xVals;

        if (carProperty.carInfo.isEV())
            xVals = getResources().getStringArray(R.array.form_chart_ev_xvals);
        else
            xVals = getResources().getStringArray(R.array.form_chart_xvals);

        PieData data = new PieData(xVals, dataSet);
        // Values are already scaled to 0–100, so the formatter only has to show them as
        // percentages.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(18f);
        data.setValueTextColor(Color.WHITE);

        pieChart.setData(data);
        pieChart.setCenterText(getString(R.string.amount));
        pieChart.setDescriptionTextSize(24f);
        pieChart.setCenterTextSize(24f);
        // Slices grow vertically over 1100 ms with an ease-in-out curve.
        pieChart.animateY(1100, Easing.EasingOption.EaseInOutQuad);
        pieChart.highlightValues(null);
        pieChart.invalidate();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This screen adds no options menu to the host.
        setHasOptionsMenu(false);
    }
}

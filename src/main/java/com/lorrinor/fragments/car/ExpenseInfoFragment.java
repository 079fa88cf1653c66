/*
 * Shows one year of a car's expenses as amounts per category and as a percentage pie chart.
 * onCreate reads the CarPropertyObject and Year arguments; onCreateView sums non-removed CarForm
 * amounts by Type for that year, writes eight of those sums into text views in currency format,
 * and builds pie slices by matching form_types labels to type codes, leaving out zero categories.
 * The data is read only once, when the view is created.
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

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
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

import base.BaseFragment;

public class ExpenseInfoFragment extends BaseFragment {
    public CarPropertyObject carProperty;
    public int year;
    public PieChart PieChart;
    /**
     * Up to three decimals with a trailing dollar sign, e.g. 12.5 formats as "12.5 $".
     */
    public final DecimalFormat currencyFormat = new DecimalFormat("#.### $");

    public final void setCostText(View view, Double value, int resID) {
        ((TextView) view.findViewById(resID)).setText(currencyFormat.format(value));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If "Year" is missing from the Bundle, getInt returns 0 and that year is queried.
        Bundle arguments = getArguments();
        if(arguments!=null) {
            carProperty = (CarPropertyObject) arguments.getSerializable("CarPropertyObject");
            year = arguments.getInt("Year");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_expense_info, container, false);
        NavigationActivity.setTitleRes(getActivity(), R.string.expense_analytics);
        PieChart = (PieChart) view.findViewById(R.id.pie_chart);
        PieChart.setDescription(null);
        PieChart.setTouchEnabled(false);
        PieChart.getLegend().setEnabled(false);

        final CarDatabase database = new CarDatabase(getContext());
        database.open();
        // Total amount per form type, indexed by type
        ArrayList<Double> totalCostsAll = new ArrayList<>();
        // Thirteen zero slots mean types with no rows read as 0.0; the queried Type codes are used
        // directly as indices, so they must lie in 0..12.
        for (int type = 0; type < 13; type++) totalCostsAll.add(0.0);
        // Year bounds are concatenated into the SQL as '<year>-01-01'..'<year>-12-31' and compared
        // against local-time dates as text.
        Cursor cursor = database.db.rawQuery("SELECT Type,SUM(Amount) FROM CarForm WHERE strftime('%Y-%m-%d',datetime(Date,'localtime')) >= date('"
                + year + "-01-01') AND strftime('%Y-%m-%d',datetime(Date,'localtime')) <= date('" + year
                + "-12-31') AND Remove=0 AND CarPropertyId=" + carProperty.id + " GROUP BY Type", null);
        while (cursor.moveToNext()) {
            totalCostsAll.set(cursor.getInt(0), cursor.getDouble(1));
        }
        cursor.close();
        database.close();

        // Types 1 and 2 have no text view here and are also left out of the pie.
        setCostText(view,totalCostsAll.get(0),R.id.cost_other);
        setCostText(view,totalCostsAll.get(3),R.id.cost_car_wash);
        setCostText(view,totalCostsAll.get(4),R.id.cost_parking);
        setCostText(view,totalCostsAll.get(5),R.id.cost_taxes);
        setCostText(view,totalCostsAll.get(6),R.id.cost_fees);
        setCostText(view,totalCostsAll.get(7),R.id.cost_insurance);
        setCostText(view,totalCostsAll.get(8),R.id.cost_traffic);
        setCostText(view,totalCostsAll.get(9),R.id.cost_trip);

        Resources res = getContext().getResources();
        String[] formTypes = res.getStringArray(R.array.form_types);
        int[] colors = res.getIntArray(R.array.form_types_colors);

        // Entries after the first label map to cost types shifted by two
        float total = 0f;
        // With three labels, for example, types 0, 3 and 4 are summed.
        for(int i = 0; i < formTypes.length; i++) total += (i==0)?totalCostsAll.get(i):totalCostsAll.get(i+2);

        ArrayList<String> formTypeList = new ArrayList<>();
        ArrayList<Integer> colorList = new ArrayList<>();
        ArrayList<Entry> dataSet = new ArrayList<>();
        for(int i=0; i<formTypes.length; i++){
            // Each kept value becomes its share of the total, e.g. 50 of 200 gives 25. Its x is
            // dataSet.size(), so kept slices are numbered 0, 1, 2 without gaps, and the label and
            // color are added in the same step to stay aligned with it.
            double value = totalCostsAll.get((i>0)?(i+2):i);
            // Zero categories produce no slice, so a year with no costs at all adds no entries and
            // the division is not reached.
            if(value!=0){
                formTypeList.add(formTypes[i]);
                colorList.add(colors[i]);
                dataSet.add(new Entry((float) (value*100/total),dataSet.size()));
            }
        }

        // The label stays null because the legend is turned off above.
        PieDataSet mPieDataSet = new PieDataSet(dataSet, null);
        mPieDataSet.setSliceSpace(4f);
        mPieDataSet.setSelectionShift(5f);
        mPieDataSet.setColors(colorList);

        PieData pieData = new PieData(formTypeList,mPieDataSet);
        // The values are already percentages; the formatter only adds the percent sign.
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(18f);
        pieData.setValueTextColor(Color.WHITE);

        PieChart.setData(pieData);
        PieChart.setCenterText(String.valueOf(year));

        PieChart.setDescriptionTextSize(24f);
        PieChart.setCenterTextSize(24f);
        PieChart.animateY(1100, Easing.EasingOption.EaseInOutQuad);

        // Clears any highlighted slice before the redraw.
        PieChart.highlightValues(null);
        PieChart.invalidate();

        return view;
    }
}

/*
 * Shows one car's yearly costs from the CarForm table as text totals, a pie chart of each form
 * type's share and a horizontal bar chart of monthly sums. onCreate takes the car from the
 * "CarPropertyObject" argument; onCreateView finds the views and calls setCarProperty, which shows
 * either the no-car text or a spinner of that car's years. Picking a year stores selectedYear,
 * fills the totals and pie, then calls updateBarChart. Picking a form type stores formType and
 * redraws only the bars. Types 1 and 2 each stand alone, and every other Type counts as bucket 0.
 */
package app.car2;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.CarDatabase;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.widget.SegmentedGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A simple {@link Fragment} subclass.
 */
public class CarChartFragment extends Fragment implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Null means there is no car: setCarProperty shows noCarText. The query methods read
     * carProperty.id, so they need a car to be set.
     */
    public CarPropertyObject carProperty;

    public LinearLayout listBox;
    public TextView noCarText;

    /* Text View */
    public TextView maintenanceCostText;
    public TextView fuelCostText;
    public TextView expenseCostText;
    public TextView amountCostText;

    public RadioButton maintenanceButton;
    public RadioButton fuelButton;
    public RadioButton expensesButton;
    public RadioButton allFormsButton;

    public TextView fuelCostLabel;

    public Spinner yearSpinner;

    /* Chart View */
    public PieChart pieChart;
    public HorizontalBarChart barChart;

    /* Global variables */
    /* The selected year */
    public int selectedYear;
    /* The form type {Maintenance, Fuel, Expenses, All} = {1, 2, 0, -1(default)} */
    public int formType = -1;
    /**
     * Prints up to three decimals with no trailing zeros: 12.5 prints "12.5" and 3.14159 prints
     * "3.142".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#.###");

    /* Update bar chart, parameters are (int the year , int the form type) */
    public void updateBarChart(int year, int type) {
        /* Open sql and read information */
        CarDatabase carDatabase = new CarDatabase(getContext());
        carDatabase.open();
        /* Set up car property ID */
        long clientId = carProperty.id;
        /* Init bar chart */
        ArrayList<Double> total = new ArrayList<>();
        // Twelve zero slots, with index 0 for January, so months with no forms still get a zero
        // bar.
        for(int i = 0; i < 12; i++) total.add(0.0);
        // Keeps rows whose local-time date falls inside the given year, with Remove=0 and this
        // car's id, and sums them per two-digit month string such as "03".
        StringBuilder query = new StringBuilder("SELECT strftime('%m',datetime(Date,'localtime')) as Month," +
                "SUM(Amount) FROM CarForm " +
                "WHERE  strftime('%Y-%m-%d',datetime(Date,'localtime')) >= date('" + + year + "-01-01') " + "AND strftime('%Y-%m-%d',datetime(Date,'localtime')) <= date('" + year + "-12-31') AND Remove=0 " +
                "AND CarPropertyId=") .append(clientId);
        /* If type is Maintenance, Fuel, Expenses */
        if(type != -1) {
            // 1 and 2 select that single Type; any other value except -1 (expenses, 0) takes every
            // Type outside 1 and 2, the same bucket that the pie's CASE maps to 0.
            if (type == 1 || type == 2) {
                query.append(" AND Type=").append(type);
            } else {
                query.append(" AND Type NOT IN(1,2)");
            }
        }
        query.append(" GROUP BY Month");

        /* Fetch data */
        Cursor cursor = carDatabase.db.rawQuery(query.toString(), null);
        // Month "03" parses to 3 and lands at index 2; months missing from the result keep 0.
        while(cursor.moveToNext()) {
            /* 0: Month */
            /* 1: Sum */
            total.set(Integer.valueOf(cursor.getString(0)) - 1, cursor.getDouble(1));
        }
        cursor.close();
        carDatabase.close();
        /* Reverse list */
        Collections.reverse(total);

        /* Set chart data */
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        // After the reverse, index 0 holds December and index 11 holds January; entry i pairs with
        // the i-th label of chart_month_reverse below.
        for(int i = 0; i < total.size(); i++) {
            yVals1.add(new BarEntry(total.get(i).floatValue(), i));
        }
        BarDataSet set1 = new BarDataSet(yVals1, getString(R.string.bar_of_month));
        set1.setBarSpacePercent(35f);
        set1.setValueTextSize(12f);
        /* Get chart colors */
        Resources res = getContext().getResources();
        int[] allColorOnId = res.getIntArray(R.array.chart_colors);
        /* Set applied color to charts */
        if(type != -1) {
            // formType doubles as the colour index, so expenses use chart_colors[0], maintenance
            // [1], fuel [2] and all forms [3]; the pie assigns the same array by bucket, so bar
            // and slice colours match.
            set1.setColors(new int[]{allColorOnId[type]});
        } else {
            set1.setColors(new int[]{allColorOnId[3]});
        }
        /* Set all data to the chart */
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData data = new BarData(res.getStringArray(R.array.chart_month_reverse), dataSets);

        barChart.setData(data);
        barChart.setExtraOffsets(0,0,30,0);
        barChart.animateY(1000);
        barChart.invalidate();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Receive car property information */
        Bundle data = getArguments();
        // Without arguments, carProperty stays null and onCreateView ends in the no-car state.
        if (data != null) {
            carProperty = (CarPropertyObject) data.getSerializable("CarPropertyObject");
        }

    }



    /**
     * Writes to views found in onCreateView in both branches, so it can only run after them;
     * onCreateView calls it as its final step.
     */
    public void setCarProperty(CarPropertyObject property) {
        this.carProperty = property;

        if(property == null) {
            /* No any car existing */
            noCarText.setVisibility(View.VISIBLE);
            listBox.setVisibility(View.GONE);
        } else {
            Resources res = getContext().getResources();
            // 24 dp converted to pixels for the fuel icon: at density 2.0 this is 48.
            int size = (int) (24f * res.getDisplayMetrics().density);

            Drawable iconFuel;

            // EV cars get charge wording and a charge icon on the fuel label and button; the Type
            // 2 bucket is the same either way.
            if(carProperty.carInfo.isEV()) {
                fuelCostLabel.setText(R.string.cost_charge);
                iconFuel = getResources().getDrawable(R.drawable.radio_charge);
            }else {
                fuelCostLabel.setText(R.string.cost_fuel);
                iconFuel = getResources().getDrawable(R.drawable.radio_fuel);
            }

            // setCompoundDrawables draws a drawable at its current bounds, so without setBounds
            // the icon would have zero size.
            iconFuel.setBounds(0, 0, size, size);
            fuelButton.setCompoundDrawables(iconFuel, null, null, null);

            /* Car existing */
            noCarText.setVisibility(View.GONE);
            listBox.setVisibility(View.VISIBLE);
            /* Refresh spinner */
            CarDatabase carDatabase = new CarDatabase(getContext());
            carDatabase.open();
            // The spinner items are Integer years from getYears; onItemSelected casts the selected
            // item back to int.
            ArrayList<Integer> years = carDatabase.getYears(property.id);
            carDatabase.close();
            ArrayAdapter<Integer> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, years);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            yearSpinner.setAdapter(adapter);
            /* default is the first, it also will call onItemSelected to refresh pie ans bar charts */
            yearSpinner.setSelection(0);
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        View view = inflater.inflate(R.layout.fm_car_chart, container, false);

        listBox = (LinearLayout) view.findViewById(R.id.list_box);
        noCarText = (TextView) view.findViewById(R.id.no_any_car);
        // This fragment is the single click listener for both this link and the expense info
        // button; onClick tells them apart by id.
        TextView moreButton = (TextView) view.findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        /* Text View */
        maintenanceCostText = (TextView) view.findViewById(R.id.cost_maintenance);
        fuelCostText = (TextView) view.findViewById(R.id.cost_fuel);
        expenseCostText = (TextView) view.findViewById(R.id.cost_expense);
        amountCostText = (TextView) view.findViewById(R.id.cost_amount);

        maintenanceButton = (RadioButton) view.findViewById(R.id.maintenance);
        fuelButton = (RadioButton) view.findViewById(R.id.fuel);
        expensesButton = (RadioButton) view.findViewById(R.id.expenses);
        allFormsButton = (RadioButton) view.findViewById(R.id.all_forms);

        fuelCostLabel = (TextView) view.findViewById(R.id.cost_fuel_label);

        yearSpinner = (Spinner) view.findViewById(R.id.year_spinner);
        yearSpinner.setOnItemSelectedListener(this);


        /* seg of forms */
        SegmentedGroup segmentedGroup = (SegmentedGroup) view.findViewById(R.id.segmented);
        // The default segment is checked before the listener is attached, so it fires no
        // onCheckedChanged, and formType keeps its matching -1 default.
        segmentedGroup.check(R.id.all_forms);
        segmentedGroup.setOnCheckedChangeListener(this);

        /*  PieChart Settings */
        pieChart = (PieChart) view.findViewById(R.id.pie_chart);
        pieChart.setDescription(null);
        // Touch is turned off on both charts, so they are display only.
        pieChart.setTouchEnabled(false);
        pieChart.getLegend().setEnabled(false);

        /*  BarChart Settings */
        barChart = (HorizontalBarChart) view.findViewById(R.id.bar_chart);

        barChart.setDescription(null);
        barChart.setTouchEnabled(false);
        barChart.setDrawGridBackground(false);

        // set this to false to disable logging on this chart
        barChart.setLogEnabled(false);
        barChart.getLegend().setEnabled(false);

        /* setup expense info button */
        ImageButton expenseInfoButton = (ImageButton) view.findViewById(R.id.expense_info);
        expenseInfoButton.setClickable(true);
        expenseInfoButton.setOnClickListener(this);

        /* XAxis */
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(12f);

        /* YAxis (left) */
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);

        /* YAxis (right) */
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        // carProperty may still be null here, in which case the no-car text is shown.
        setCarProperty(carProperty);

        return view;
    }



    /**
     * Rebuilds the totals, pie and bars for the chosen year; selectedYear is kept for
     * onCheckedChanged and for the expense_info navigation.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        /* Make selectedYear equals to selected year */
        selectedYear = (int) parent.getSelectedItem();
        /* --- Update pie chart data --- */
        /* Init data */
        /* Open sql and read information */
        CarDatabase carDatabase = new CarDatabase(getContext());
        carDatabase.open();

        /* Set up car property ID */
        long clientId = carProperty.id;

        /* All forms for 3 types */
        ArrayList<Double> total = new ArrayList<>();
        // Each slot holds the FormType from the CASE: 0 for expenses (any Type other than 1 or 2),
        // 1 for maintenance, 2 for fuel. Types with no forms that year stay 0.
        total.add(0.0);
        total.add(0.0);
        total.add(0.0);

        double totalAmount;
        /* Fetch yearly-based data */
        Cursor cursor = carDatabase.db.rawQuery("SELECT CASE WHEN Type == 1 OR Type == 2 THEN Type ELSE 0 END as FormType," +
                                            "SUM(Amount) FROM CarForm " +
                                            "WHERE strftime('%Y-%m-%d',datetime(Date,'localtime')) >= date('" + selectedYear + "-01-01') " +
                                            "AND strftime('%Y-%m-%d',datetime(Date,'localtime')) <= date('" + selectedYear + "-12-31') " +
                                            "AND Remove=0 " +
                                            "AND CarPropertyId=" + clientId + " " +
                                            "GROUP BY FormType", null);
        // The CASE limits column 0 to 0, 1 or 2, so set never indexes past the three slots.
        while(cursor.moveToNext()) {
            /* 0: Type */
            /* 1: Sum of amount */
            total.set(cursor.getInt(0), cursor.getDouble(1));
        }
        cursor.close();

        // The same three slots, holding the number of forms per bucket instead of their sums.
        ArrayList<Integer> count = new ArrayList<>();
        count.add(0);
        count.add(0);
        count.add(0);
        int totalCount;
        /* Fetch yearly-based count of form */
        cursor = carDatabase.db.rawQuery("SELECT CASE WHEN Type == 1 OR Type == 2 THEN Type ELSE 0 END as FormType,Count(Type) " +
                        "FROM CarForm " +
                        "WHERE  datetime(Date,'localtime') >= date('" + selectedYear + "-01-01') " +
                        "AND strftime('%Y-%m-%d',datetime(Date,'localtime')) <= date('" + + selectedYear + "-12-31') AND Remove=0 " +
                        "AND CarPropertyId=" + clientId + " " +
                        "GROUP BY FormType", null);
        while(cursor.moveToNext()) {
            /* 0: Type */
            /* 1: Count of type */
            count.set(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        carDatabase.close();


        /* Set text view data */
        maintenanceCostText.setText(decimalFormat.format(total.get(1)) + " $");
        totalAmount = (total.get(1));
        totalCount = (count.get(1));
        maintenanceButton.setText(String.valueOf(count.get(1)));

        fuelCostText.setText(decimalFormat.format(total.get(2)) + " $" );
        totalAmount += (total.get(2)) ;
        totalCount += (count.get(2)) ;
        fuelButton.setText(String.valueOf(count.get(2)));

        expenseCostText.setText(decimalFormat.format(total.get(0)) + " $" );
        totalAmount += (total.get(0)) ;
        totalCount += (count.get(0)) ;
        expensesButton.setText(String.valueOf(count.get(0)));

        amountCostText.setText(decimalFormat.format(totalAmount) + " $" );
        allFormsButton.setText(String.valueOf(totalCount));

        /* with form type */
        updateBarChart(selectedYear, formType);

        /* Get chart colors */
        Resources res = getContext().getResources();

        /* Set up pie chart data */
        ArrayList<Entry> yVals1 = new ArrayList<>();
        // Slice i is bucket i's share in percent: sums of 50, 30 and 20 out of 100 give 50, 30 and
        // 20 for expenses, maintenance and fuel. A zero total gives zero slices rather than
        // dividing by zero.
        for(int i = 0; i < total.size(); i++) {
            yVals1.add(new Entry(totalAmount == 0 ? 0f : (float) (total.get(i) * 100 / totalAmount ), i));
        }
        PieDataSet set =  new PieDataSet(yVals1, null);
        set.setSliceSpace(4f);
        set.setSelectionShift(5f);
        set.setColors(res.getIntArray(R.array.chart_colors));
        String[] x;
        // Label i names slice i, so both arrays are read in bucket order: 0 expenses, 1
        // maintenance, 2 fuel or charge.
        if(carProperty.carInfo.isEV()) {
            x = getResources().getStringArray(R.array.form_chart_ev_xvals);
        } else {
            x = getResources().getStringArray(R.array.form_chart_xvals);
        }
        PieData pieData = new PieData(x, set);
        // The values are already percentages, so the formatter only formats them and adds the
        // percent sign.
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(12f);
        // BLACK is 0xFF000000; masking it with 0x80000000 leaves 0x80000000, which is black at
        // alpha 128, so the value text is half transparent.
        pieData.setValueTextColor(Color.BLACK & 0x80000000);


        /* Name, center, legend */
        pieChart.setData(pieData);
        pieChart.setCenterText(String.valueOf(selectedYear));
        pieChart.setDescriptionTextSize(16f);
        pieChart.setCenterTextSize(16f);
        // Clears any slice highlight left over from the previous year.
        pieChart.highlightValues(null);
        pieChart.invalidate();

        // Slices animate in over 1400 ms with an ease-out-back curve.
        pieChart.animateY(1400, Easing.EasingOption.EaseOutBack);

    }

    /**
     * No reaction: the charts keep showing the last selected year.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int i) {
        // Segment ids map to the bucket numbers that updateBarChart uses; all_forms and any
        // unlisted id give -1, which means no Type filter.
        switch(i) {
            case R.id.maintenance:
                formType = 1;
                break;
            case R.id.fuel:
                formType = 2;
                break;
            case R.id.expenses:
                formType = 0;
                break;
            default:
                /* all forms */
                formType = -1;
                break;
        }
        // Only the bar chart depends on formType; the totals and pie stay as built for
        // selectedYear, which is 0 until a year has been selected.
        updateBarChart(selectedYear, formType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both destinations receive the car under "CarPropertyObject", the same key that
            // onCreate here reads; expense_info also gets selectedYear under "Year".
            case R.id.more: {
                Bundle bundle = new Bundle();
                bundle.putSerializable("CarPropertyObject", carProperty);
                NavigationActivity.startGraphWithDestination(getActivity(), R.navigation.car_manager_graph, R.id.more_char, bundle);
                break;
            }
            case R.id.expense_info: {
                Bundle bundle = new Bundle();
                bundle.putSerializable("CarPropertyObject", carProperty);
                bundle.putInt("Year", selectedYear);
                NavigationActivity.startGraphWithDestination(getActivity(), R.navigation.car_manager_graph, R.id.expense_info, bundle);
                break;
            }
        }
    }
}

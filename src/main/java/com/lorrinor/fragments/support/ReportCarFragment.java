/*
 * Collects a vehicle description from a form and sends it as a JSON report. The car type comes
 * from the fragment arguments and decides which brands and type entries the spinners offer. The
 * three numeric fields are never typed into: tapping one opens a number keypad dialog, and the
 * dialog returns its result through onNumberSet, which stores it in a float field and shows it
 * formatted. Those floats survive recreation through the saved instance state. The send menu item
 * checks the required fields, builds the JSON text by hand and passes a DeviceReport to a
 * MultiRequestTask whose callback is built with this fragment.
 */
package com.lorrinor.fragments.support;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import app.brand.BrandLookup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import taltezo.ReportCarReportCallback;

import app.net.DeviceReport;

import app.lorlavo.task.MultiRequestTask;

import app.dialog.NumberKeypadDialog;

import app.config.UnitPreference;

public class ReportCarFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, NumberKeypadDialog.OnNumberSetListener {
    public Spinner brandSpinner;
    public EditText modelEdit;
    public EditText variantEdit;
    public EditText commentEdit;
    public Spinner yearSpinner;
    public EditText displacementEdit;
    public EditText horsepowerEdit;
    public Spinner typeSpinner;
    public EditText fuelCapacityEdit;
    public Spinner fuelSpinner;
    /**
     * Shows at most three decimals and no trailing zeros: 1598.0 shows as "1598" and 1.23456 as
     * "1.235".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#.###");
    /**
     * Brand codes for the current car type, in the same order as the names in the brand spinner
     * after its prompt, so spinner position p maps to brands.get(p - 1).
     */
    public ArrayList<String> brands;
    /**
     * These fields hold the keypad values, and the numeric edit texts only display them. On send,
     * a displacement of zero counts as not entered.
     */
    public float displacement, horsepower, fuelCapacity;
    public static final int DEFAULT_TYPE = 0;

    /**
     * Set from the "CarType" argument in onCreate. Values 0 and 1 show one fixed type entry, and
     * any other value lets the user pick a type.
     */
    public int carType = DEFAULT_TYPE;

    @Override
    public void onNumberSet(double number, int id) {
        float fNumber = (float) number;
        switch (id) {
            case R.id.displacement:
                displacement = fNumber;
                displacementEdit.setText(decimalFormat.format(displacement));
                break;
            case R.id.horsepower:
                horsepower = fNumber;
                horsepowerEdit.setText(decimalFormat.format(horsepower));
                break;
            case R.id.fuelcapacity:
                fuelCapacity = fNumber;
                fuelCapacityEdit.setText(decimalFormat.format(fuelCapacity));
                break;
        }
    }

    /**
     * Opens the keypad preset to the current value. If a dialog with the same tag is already
     * showing it returns early, so rapid taps cannot stack two dialogs. The result comes back to
     * onNumberSet with resId.
     */
    public void showNumberInputDialog(int resId, String name, float value) {
        if (getFragmentManager().findFragmentByTag("TAG_NUMBER_INPUT_DIALOG") != null) return;
        NumberKeypadDialog numberKeypadDialog =
                NumberKeypadDialog.newInstance(2, resId, name);
        numberKeypadDialog.setValue(value);
        numberKeypadDialog.listener = this;
        numberKeypadDialog.show(getFragmentManager(), "TAG_NUMBER_INPUT_DIALOG");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.displacement:
                showNumberInputDialog(v.getId(), getString(R.string.star_report_displacement), displacement);
                break;
            case R.id.horsepower:
                showNumberInputDialog(v.getId(), getString(R.string.car_horsepower), horsepower);
                break;
            case R.id.fuelcapacity:
                showNumberInputDialog(v.getId(), getString(R.string.car_fuel_capacity), fuelCapacity);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            carType = args.getInt("CarType");
        }
        if (savedInstanceState != null) {
            displacement = savedInstanceState.getFloat("displacement");
            horsepower = savedInstanceState.getFloat("horsepower");
            fuelCapacity = savedInstanceState.getFloat("fuelCapacity");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("displacement", displacement);
        outState.putFloat("horsepower", horsepower);
        outState.putFloat("fuelCapacity", fuelCapacity);
    }

    public ReportCarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        NavigationActivity.setTitleRes(getActivity(), R.string.fm_report_car);
        View view = inflater.inflate(R.layout.fm_report_car, container, false);
        BrandLookup brandLookup = new BrandLookup(getContext());

        // Names and codes are both looked up by carType. A missing name list leaves a brand
        // spinner that holds only the prompt.
        ArrayList<String> brandNames = (ArrayList<String>) ((HashMap) brandLookup.names).get(carType);
        if (brandNames == null) {
            brandNames = new ArrayList<>();
        }
        brands = (ArrayList<String>) ((HashMap) brandLookup.codes).get(carType);
        // Position 0 holds the prompt, so name i sits at position i + 1.
        String[] brandItems = new String[brandNames.size() + 1];
        brandItems[0] = getString(R.string.spinner_brand);
        for (int i=0; i<brandNames.size(); i++) {
            brandItems[i+1] = brandNames.get(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_spinner_item_center, brandItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        brandSpinner = view.findViewById(R.id.brand);
        brandSpinner.setAdapter(adapter);
        brandSpinner.setOnItemSelectedListener(this);

        // Lists the 35 most recent years, newest first, after the prompt: with current year Y,
        // position 1 is Y and position 35 is Y - 34. The loop decrements currentYear in place.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final int YEAR_RANGE =35;
        String[] years = new String[YEAR_RANGE + 1];
        years[0] = getString(R.string.spinner_yearly);
        for (int i=0; i<YEAR_RANGE; i++) {
            years[i+1] = String.valueOf(currentYear--);
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>
                (getContext(),R.layout.simple_spinner_item_center, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner = view.findViewById(R.id.yearly);
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(this);

        // The order matters because send maps position p to fuel code p - 1: petrol is 0, diesel
        // 1, hybrid 2 and battery 3.
        String[] fuelItems = {getString(R.string.spinner_fuel), getString(R.string.petrol),
                getString(R.string.diesel), getString(R.string.hybrid), getString(R.string.battery)};
        ArrayAdapter<String> fuelAdapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_spinner_item_center, fuelItems);
        fuelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fuelSpinner = view.findViewById(R.id.car_fuel);
        fuelSpinner.setAdapter(fuelAdapter);
        fuelSpinner.setOnItemSelectedListener(this);

        // Types 0 and 1 show one fixed entry from cat_types. Otherwise the prompt is followed by
        // cat_types from index 2 on: with five entries, typeItems is the prompt, then types[2],
        // types[3] and types[4].
        String[] types = getContext().getResources().getStringArray(R.array.cat_types);
        String[] typeItems;
        switch (carType) {
            case 1:
                typeItems = new String[]{types[1]};
                break;
            case 0:
                typeItems = new String[]{types[0]};
                break;
            default:
                typeItems = new String[types.length - 1];
                typeItems[0] = getString(R.string.spinner_type);
                for (int i = 0; i < types.length - 2; i++) {
                    typeItems[i+1] = types[i + 2];
                }
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_spinner_item_center, typeItems);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = view.findViewById(R.id.car_type);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(this);

        modelEdit = view.findViewById(R.id.model);
        variantEdit = view.findViewById(R.id.variant);
        commentEdit = view.findViewById(R.id.comment);

        // With the cursor off and no focus in touch mode, the soft keyboard stays away and a tap
        // reaches onClick, which opens the keypad instead.
        displacementEdit = view.findViewById(R.id.displacement);
        displacementEdit.setCursorVisible(false);
        displacementEdit.setFocusableInTouchMode(false);
        displacementEdit.setOnClickListener(this);

        horsepowerEdit = view.findViewById(R.id.horsepower);
        horsepowerEdit.setCursorVisible(false);
        horsepowerEdit.setFocusableInTouchMode(false);
        horsepowerEdit.setOnClickListener(this);

        fuelCapacityEdit = view.findViewById(R.id.fuelcapacity);
        fuelCapacityEdit.setCursorVisible(false);
        fuelCapacityEdit.setFocusableInTouchMode(false);
        fuelCapacityEdit.setOnClickListener(this);

        // The label fills capacityPattern with a unit string chosen by a switch on the stored
        // volume unit.
        TextView unitTextView = view.findViewById(R.id.fuel_capacity_unit);
        String capacityPattern = "%s/kWh";
        String unit;
        switch (new UnitPreference(getContext()).getVolumeUnit()) {
            case 1:
                unit = getString(R.string.liter);
                break;
            case 2:
                unit = getString(R.string.liter);
                break;
            default:
                unit = getString(R.string.liter);
        }
        unitTextView.setText(String.format(capacityPattern, unit));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items from car_report in the menu.
        menu.clear();
        inflater.inflate(R.menu.car_report, menu);
    }

    // Escapes backslashes and quotes for use inside a JSON string literal.
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // just added before each quote would be doubled too, and the quote would end the string
        // early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                Context context = getContext();

                // Required fields are checked in form order: brand, year, model, variant,
                // displacement. The first one missing shows the same incomplete-information dialog
                // and returns true without sending.
                if (brandSpinner.getSelectedItemPosition() == 0) {
                    Utility.showResourceDialog(R.string.alert_incomplete_car_information,
                            getContext());
                    return true;
                }
                String brand = brands.get(brandSpinner.getSelectedItemPosition() - 1);

                if (yearSpinner.getSelectedItemPosition() == 0) {
                    Utility.showResourceDialog(R.string.alert_incomplete_car_information,
                            getContext());
                    return true;
                }
                // Position 0 was rejected above, so the selected item is always a year string that
                // parses as an int.
                int year = Integer.valueOf((String) yearSpinner.getSelectedItem());

                String model = modelEdit.getText().toString().trim();
                if (model.isEmpty()) {
                    Utility.showResourceDialog(R.string.alert_incomplete_car_information,
                            getContext());
                    return true;
                }

                String variant = variantEdit.getText().toString().trim();
                if (variant.isEmpty()) {
                    Utility.showResourceDialog(R.string.alert_incomplete_car_information,
                            getContext());
                    return true;
                }

                // Displacement is read from the keypad field, not the edit text. Horsepower and
                // fuel capacity are optional and are sent as 0.0 when unset.
                float displacement = this.displacement;
                if (displacement == 0) {
                    Utility.showResourceDialog(R.string.alert_incomplete_car_information,
                            getContext());
                    return true;
                }

                float horsepower = this.horsepower;
                float fuelCapacity = this.fuelCapacity;
                UnitPreference unitPreference = new UnitPreference(getContext());
                int volumeUnit = unitPreference.getVolumeUnit();
                int type;
                // carType 0 and 1 are sent unchanged. Otherwise spinner position p sends p+1,
                // which is the index of the shown entry in cat_types. The prompt position 0 sends
                // -1, which is written as JSON null.
                switch (carType) {
                    case 0:
                        type = 0;
                        break;
                    case 1:
                        type = 1;
                        break;
                    default:
                        type = typeSpinner.getSelectedItemPosition() == 0? -1:
                                typeSpinner.getSelectedItemPosition() + 1;
                }
                // The prompt at position 0 becomes -1, which is written as JSON null, and position
                // 2 (diesel) sends 1.
                int fuel = fuelSpinner.getSelectedItemPosition() == 0? -1:
                        fuelSpinner.getSelectedItemPosition() - 1;
                // A blank comment becomes null, so the JSON carries null rather than an empty
                // string.
                String comment = commentEdit.getText().toString().trim();
                if (comment.isEmpty()) comment = null;

                DeviceReport deviceReport = new DeviceReport(context, 1);
                StringBuilder builder = new StringBuilder();
                // Keys are written in a fixed order. Floats use Java's float text, so a
                // displacement of 1598 is written as 1598.0.
                builder.append("{\"Brand\":");
                builder.append("\"" + brand + "\"");
                builder.append(",\"Year\":");
                builder.append(year);
                builder.append(",\"Model\":");
                builder.append("\"" + escapeJson(model) + "\"");
                builder.append(",\"Variant\":");
                builder.append("\"" + escapeJson(variant) + "\"");
                builder.append(",\"Displacement\":");
                builder.append(displacement);
                builder.append(",\"Horsepower\":");
                builder.append(horsepower);
                builder.append(",\"Capacity\":");
                builder.append(fuelCapacity);
                builder.append(",\"VolumeUnit\":");
                builder.append(volumeUnit);
                builder.append(",\"Type\":");
                if (type < 0) {
                    builder.append("null");
                } else {
                    builder.append(type);
                }
                builder.append(",\"Fuel\":");
                if (fuel < 0) {
                    builder.append("null");
                } else {
                    builder.append(fuel);
                }
                builder.append(",\"Comment\":");
                if (comment == null) {
                    builder.append("null");
                } else {
                    // Newlines are replaced after escapeJson runs, so the backslash added for each
                    // newline is not doubled.
                    builder.append("\"" + escapeJson(comment).replace("\n", "\\n") + "\"");
                }
                builder.append("}");
                deviceReport.content = builder.toString();

                // The task receives a single report, and its callback is built with this fragment.
                MultiRequestTask task = new MultiRequestTask(getContext(), 5);
                task.callback = new ReportCarReportCallback(this);
                task.execute(new DeviceReport[] { deviceReport });

                return true;
        }

        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

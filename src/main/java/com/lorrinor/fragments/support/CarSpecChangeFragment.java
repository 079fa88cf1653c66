/*
 * Lets the user pick a replacement specification for the car passed in the fragment arguments,
 * then send it as a change report. Four spinners form a cascade: brand, year, model and variant.
 * Each real selection sends a MultiRequestTask, and its callback fills the next spinner with a
 * placeholder at position 0 followed by the server's items. Choosing a variant fetches a CarInfo,
 * which showCarInfo renders in the user's units and keeps as selectedCar. The send menu action
 * compares selectedCar with the current car and posts a DeviceReport when they differ;
 * selectedBrandId and selectedYear carry earlier choices into later requests.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import app.config.ComponentIcons;
import app.config.UnitPreference;
import app.brand.BrandLookup;
import app.net.DeviceReport;
import app.net.IdNameItem;
import app.net.IdNameValue;
import app.net.ModelItem;
import app.parser.BrandListParser;
import app.parser.BrandModelListParser;
import app.parser.CarInfoListParser;
import app.parser.ServerResponse;
import app.parser.VariantListReader;
import app.parser.YearListReader;
import taltezo.CarSpecChangeReportCallback;
import app.lorlavo.task.MultiRequestTask;
import app.lorlavo.task.ServerAsyncTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The fragment is the selection listener for all four spinners, so onItemSelected tells them apart
 * by view id.
 */
public class CarSpecChangeFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
    public static final int DEFAULT_VALUE = 0;
    /**
     * The pattern #.## prints at most two decimals and drops trailing zeros, so 1498.0 shows as
     * 1498 and 45.678 as 45.68.
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    public Context context;
    public UnitPreference unitSettings;

    public Spinner brandSpinner, yearSpinner, modelSpinner, variantSpinner;
    public ImageView brandIcon;
    public TextView carTypeText, horsepowerText;
    public TextView displacementText, displacementLabel;
    public TextView fuelCapacityText, fuelCapacityLabel;
    public TextView fuelText;
    
    /**
     * Maps the brand names from the server to the display names shown in the brand spinner.
     */
    public BrandLookup brandNamer;

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for the adapters and dialogs built later in request callbacks and in the menu
        // handler.
        this.context = context;
    }

    /**
     * The car whose specification is being changed. Its carInfo type and id and its plate feed the
     * requests, the same-car check and the report text.
     */
    public CarPropertyObject carProperty;
    /**
     * These hold choices from the brand and year steps for later requests. They keep their last
     * value when their spinner falls back to its placeholder.
     */
    public int selectedBrandId = 0;
    public int selectedYear = 0;
    /**
     * These lists back the enabled spinners and are offset by the placeholder, so spinner position
     * n maps to list index n - 1.
     */
    public ArrayList<IdNameItem> brandList;
    public ArrayList<Integer> yearList;
    public ArrayList<ModelItem> modelList;
    public ArrayList<IdNameValue> variantList;
    /**
     * The spec last passed to showCarInfo, or null when none is shown; the send action refuses to
     * report while it is null.
     */
    public CarInfo selectedCar;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            carProperty = (CarPropertyObject) args.getSerializable("CarPropertyObject");
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first removes items added by the activity or other fragments, so only this
        // screen's actions appear.
        menu.clear();
        inflater.inflate(R.menu.car_spec_change, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        // Without this call the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
        FragmentActivity fragmentActivity = getActivity();
        View root = inflater.inflate(R.layout.fm_car_spec_select, container, false);

        if (fragmentActivity != null) NavigationActivity.setTitleRes(getActivity(), R.string.specification_change);

        Button button = root.findViewById(R.id.report);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The report screen receives the type of the current car, not of the spec picked
                // in the spinners.
                int carType = carProperty.carInfo.type;
                Bundle bundle = new Bundle();
                bundle.putInt("CarType", carType);
                NavigationActivity.navigateFromFragment(CarSpecChangeFragment.this, R.id.report_car, bundle);
            }
        });

        unitSettings = new UnitPreference(getContext());

        brandSpinner = root.findViewById(R.id.brand);
        brandSpinner.setOnItemSelectedListener(this);
        // Each spinner starts disabled with only its placeholder until its list arrives from the
        // server.
        setPlaceholderSpinner(brandSpinner, R.string.spinner_brand);

        yearSpinner = root.findViewById(R.id.yearly);
        yearSpinner.setOnItemSelectedListener(this);
        setPlaceholderSpinner(yearSpinner, R.string.spinner_yearly);

        modelSpinner = root.findViewById(R.id.model);
        modelSpinner.setOnItemSelectedListener(this);
        setPlaceholderSpinner(modelSpinner, R.string.spinner_model);

        variantSpinner = root.findViewById(R.id.variant);
        variantSpinner.setOnItemSelectedListener(this);
        setPlaceholderSpinner(variantSpinner, R.string.spinner_variant);

        brandNamer = new BrandLookup(getContext());
        brandIcon = root.findViewById(R.id.brandIcon);
        carTypeText = root.findViewById(R.id.car_type);
        horsepowerText = root.findViewById(R.id.car_horsepower);
        displacementText = root.findViewById(R.id.car_displacement);
        displacementLabel = root.findViewById(R.id.car_displacement_label);
        fuelCapacityLabel = root.findViewById(R.id.car_fuelcapacity_label);
        fuelCapacityText = root.findViewById(R.id.car_fuelcapacity);
        fuelText = root.findViewById(R.id.car_fuel);
        
        // Shows dashes in every spec field and resets selectedCar to null before anything is
        // chosen.
        showCarInfo(null);
        
        // The brand request is sent with every new view: a view rebuilt on the way back from the
        // report screen starts with the placeholder spinners and needs the brands again.
        {
            // request 0: brand list for the car type
            MultiRequestTask task = new MultiRequestTask(getContext(), 0);
            task.callback = new ServerAsyncTask.ResultCallback()
            {
                @Override
                public void onResult(boolean success, ServerResponse response)
                {
                    // On failure the brand spinner stays disabled with its placeholder.
                    if (!success) return;
                    
                    String[] values;
                    brandList = ((BrandListParser) response).brands;
                    // One extra slot holds the placeholder, so three brands give a four-entry
                    // array with the placeholder first.
                    values = new String[brandList.size() + 1];
                    values[0] = getString(R.string.spinner_brand);
                    int i = 1;
                    for (IdNameItem brand : brandList)
                        values[i++] = brandNamer.getName(brand.name);
    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                            R.layout.simple_spinner_item_center, values);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    brandSpinner.setAdapter(adapter);
                    brandSpinner.setEnabled(true);
                }
            };
            task.execute(new Integer[] { carProperty.carInfo.type });
        }

        return root;
    }
    
    public final void setPlaceholderSpinner(Spinner spinner, int resId)
    {
        // Builds a one-entry adapter and disables the spinner, so it cannot open until a callback
        // installs a real list and enables it.
        String[] values = new String[] { getString(resId) };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.simple_spinner_item_center, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(false);
    }

    @Override
    public final void onStart()
    {
        super.onStart();
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int iItem, long l)
    {
        // Position 0 is the placeholder. Selecting it clears the shown spec and resets every
        // spinner below the changed one. For example, the brand placeholder resets year, model and
        // variant, while the model placeholder resets only the variant.
        if (iItem == 0)
        {
            showCarInfo(null);
            switch (adapterView.getId())
            {
                case R.id.brand:
                    brandIcon.setImageResource(R.drawable.logo);
                    setPlaceholderSpinner(yearSpinner, R.string.spinner_yearly);
                    setPlaceholderSpinner(modelSpinner, R.string.spinner_model);
                    break;
                case R.id.yearly:
                    setPlaceholderSpinner(modelSpinner, R.string.spinner_model);
                    break;
                case R.id.model:
                    break;
                default:
                    // The variant placeholder and any other view end here, so the variant list is
                    // kept and only the spec display is cleared.
                    return;
            }
            // Reached from the brand, year and model placeholders; each of them also resets the
            // variant spinner.
            setPlaceholderSpinner(variantSpinner, R.string.spinner_variant);
            return;
        }
        
        switch (adapterView.getId())
        {
            case R.id.brand:
            {
                // The placeholder shifts positions by one, so spinner position 3 reads brandList
                // index 2.
                IdNameItem item = brandList.get(iItem - 1);
                item.toString();
                brandIcon.setImageResource(ComponentIcons.getBrandLogo(item.name));
                // The brand id is stored here because the model request sent after a year choice
                // needs it too.
                selectedBrandId = item.id;

                // request 4: years for the car type and brand
                MultiRequestTask task = new MultiRequestTask(getContext(), 4);
                task.callback = new ServerAsyncTask.ResultCallback()
                {
                    @Override
                    public void onResult(boolean success, ServerResponse response)
                    {
                        if (!success) return;
    
                        String[] values;
                        yearList = ((YearListReader) response).years;
                        values = new String[yearList.size() + 1];
                        values[0] = getString(R.string.spinner_yearly);
                        int i = 1;
                        for (Integer year : yearList)
                            values[i++] = String.valueOf(year);
    
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                                R.layout.simple_spinner_item_center, values);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        yearSpinner.setAdapter(adapter);
                        yearSpinner.setEnabled(true);
                    }
                };
                // The brand step does not reset the year, model or variant spinners itself. Its
                // callback replaces only the year spinner's list.
                task.execute(new Integer[] { carProperty.carInfo.type, selectedBrandId });
                return;
            }
            case R.id.yearly:
            {
                // The year is stored because the model, variant and spec requests all send it.
                selectedYear = yearList.get(iItem - 1);
                // request 1: models for the car type, brand and year
                MultiRequestTask task = new MultiRequestTask(getContext(), 1);
                task.callback = new ServerAsyncTask.ResultCallback()
                {
                    @Override
                    public void onResult(boolean success, ServerResponse response)
                    {
                        if (!success) return;
    
                        String[] values;
                        modelList = ((BrandModelListParser) response).brandModels;
                        values = new String[modelList.size() + 1];
                        values[0] = getString(R.string.spinner_model);
                        int i = 1;
                        for (ModelItem model : modelList)
                            values[i++] = model.name;
    
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                                R.layout.simple_spinner_item_center, values);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        modelSpinner.setAdapter(adapter);
                        modelSpinner.setEnabled(true);
                    }
                };
                task.execute(new Integer[] { carProperty.carInfo.type, selectedBrandId, selectedYear });
                return;
            }
            case R.id.model:
            {
                ModelItem modelItem = modelList.get(iItem - 1);
                modelItem.toString();

                // request 3: variants for the model and year
                MultiRequestTask task = new MultiRequestTask(getContext(), 3);
                task.callback = new ServerAsyncTask.ResultCallback()
                {
                    @Override
                    public void onResult(boolean success, ServerResponse response)
                    {
                        if (!success) return;
    
                        String[] values;
                        variantList = ((VariantListReader) response).variants;
                        values = new String[variantList.size() + 1];
                        values[0] = getString(R.string.spinner_variant);
                        int i = 1;
                        for (IdNameValue variant : variantList)
                            values[i++] = variant.label;
    
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                                R.layout.simple_spinner_item_center, values);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        variantSpinner.setAdapter(adapter);
                        variantSpinner.setEnabled(true);
                    }
                };
                // The variant request is keyed by the model id and year only; the brand and car
                // type are not sent.
                task.execute(new Integer[] { modelItem.id, selectedYear });
                return;
            }
            case R.id.variant:
            {
                IdNameValue variant = variantList.get(iItem - 1);
                variant.toString();

                // request 2: specification of the variant
                MultiRequestTask task = new MultiRequestTask(getContext(), 2);
                task.callback = new ServerAsyncTask.ResultCallback()
                {
                    @Override
                    public void onResult(boolean success, ServerResponse response)
                    {
                        if (!success) return;
    
                        // Only the first CarInfo of the response is displayed and kept.
                        CarInfo car = ((CarInfoListParser) response).carInfos.get(0);
                        showCarInfo(car);
                    }
                };
                task.execute(new Integer[] { variant.id, selectedYear });
                return;
            }
        }
    }
    
    public final void showCarInfo(CarInfo car)
    {
        selectedCar = car;
        // A null car fills every value with dashes. The labels keep whatever text they were last
        // given.
        if (car == null)
        {
            carTypeText.setText("---");
            horsepowerText.setText("---");
            displacementText.setText("---");
            fuelCapacityText.setText("---");
            fuelText.setText("---");
            
            return;
        }
        
        fuelText.setText(ComponentIcons.getFuelName(car.fuel));
        // For an electric car, the displacement field is shown as a range in kilometres or
        // converted to miles, and fuelCapacity is shown in kWh.
        if (selectedCar.isEV())
        {
            displacementLabel.setText(R.string.range);
            // distance unit 0: kilometres
            if (unitSettings.getDistanceUnit() == 0)
                displacementText.setText(getString(R.string.distance_km,
                        Math.round(car.displacement)));
            else
                displacementText.setText(getString(R.string.distance_mile,
                        Utility.kilometersToMiles(car.displacement)));
            
            fuelCapacityLabel.setText(R.string.battery_capacity);
            fuelCapacityText.setText(decimalFormat.format(car.fuelCapacity) + " kWh");
        }
        else
        {
            displacementLabel.setText(R.string.car_displacement);
            // A zero displacement is shown as the none string instead of 0 cc.
            if (car.displacement == 0)
                displacementText.setText(R.string.none);
            else
                displacementText.setText(decimalFormat.format(car.displacement) + " cc");
            
            fuelCapacityLabel.setText(R.string.car_fuel_capacity);
            // Capacity is treated as litres. Volume unit 1 converts it to US gallons, 2 converts
            // it to imperial gallons, and any other value shows litres unchanged.
            switch (unitSettings.getVolumeUnit())
            {
                case 1: // US gallons
                    fuelCapacityText.setText(decimalFormat.format(
                            Utility.gallonsUsFromLiters(car.fuelCapacity)) + " "
                            + getString(R.string.gallon_us));
                    break;
                case 2: // imperial gallons
                    fuelCapacityText.setText(decimalFormat.format(
                            Utility.gallonsUkFromLiters(car.fuelCapacity)) + " "
                            + getString(R.string.gallon_uk));
                    break;
                default:
                    fuelCapacityText.setText(decimalFormat.format(car.fuelCapacity) + " "
                            + getString(R.string.liter));
            }
        }
        // The type and horsepower are set for both electric and fuel cars; a horsepower of 0 shows
        // the none string.
        carTypeText.setText(ComponentIcons.getTypeName(selectedCar.type));
        if (car.horsepower == 0)
            horsepowerText.setText(R.string.none);
        else
            horsepowerText.setText(decimalFormat.format(car.horsepower) + " hp");
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView)
    {
    
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_send:
                // There are three outcomes. With no spec chosen, an alert is shown. When the
                // chosen spec has the same id as the current car, a dialog says nothing changed.
                // Otherwise a report is sent naming the plate and the new spec.
                if (selectedCar == null)
                {
                    Utility.showResourceDialog(R.string.alert_not_select_vehicle_spec, context);
                }
                else if (selectedCar.id == carProperty.carInfo.id)
                {
                    String content = getString(R.string.alert_vehicle_spec_is_not_change,
                            selectedCar.toString());
                    Utility.showTextDialog(context, content);
                }
                else
                {
                    DeviceReport report = new DeviceReport(getContext(), 0);
                    report.content = getString(R.string.report_content_change_vehicle_spec,
                            carProperty.plate, selectedCar.toString());
                    // report type 5: vehicle specification change
                    report.type = 5;
                    MultiRequestTask task = new MultiRequestTask(getContext(), 5);
                    // The callback receives this fragment, so it can act on the screen once the
                    // report request finishes.
                    task.callback = new CarSpecChangeReportCallback(CarSpecChangeFragment.this);
                    task.execute(new DeviceReport[] { report });
                }
                // Only the send action is consumed here. Other items return false, so normal menu
                // handling continues for them.
                return true;
        }
        
        return false;
    }
}

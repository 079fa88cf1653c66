/*
 * Lets the user pick a vehicle by drilling down through brand, year, model and variant spinners,
 * then shows the chosen vehicle's specs. Each real selection starts a MultiRequestTask whose
 * callback fills the next spinner with a prompt item followed by the server results, and then
 * enables it. Choosing a variant fetches the spec, which showCarInfo displays and stores in
 * selectedCar. The list fields back the spinners one-to-one after the prompt, so a spinner
 * position maps to list index position - 1. Choosing a prompt again clears the later spinners and
 * the spec display, and hides the parent AddCarFragment's next box.
 */
package app.addcar.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.fragments.addCar.AddCarFragment;
import com.lorrinor.util.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.brand.BrandLookup;
import app.config.ComponentIcons;
import app.config.UnitPreference;
import app.net.IdNameItem;
import app.net.ModelItem;
import app.net.IdNameValue;
import app.parser.BrandListParser;
import app.parser.BrandModelListParser;
import app.parser.CarInfoListParser;
import app.parser.ServerResponse;
import app.parser.VariantListReader;
import app.parser.YearListReader;
import app.lorlavo.task.MultiRequestTask;
import app.lorlavo.task.ServerAsyncTask;

public class CarSpecFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Set in onAttach; the callbacks use it to build their adapters.
     */
    public Context context;

    public Spinner brandSpinner, yearSpinner, modelSpinner, variantSpinner;
    public ImageView brandIcon;
    public TextView typeText, horsepowerText, displacementLabel, displacementText,
                     capacityText, capacityLabel, fuelText;

    public AddCarFragment addCarFragment;

    /**
     * Supplies the display name for each server brand name in brandCallback, so it must exist
     * before that callback runs.
     */
    public BrandLookup brandIcons;
    /**
     * Server results backing the brand, year, model and variant spinners; each list is replaced
     * when its callback succeeds.
     */
    public ArrayList<IdNameItem> brandList;
    public ArrayList<Integer> yearList;
    public ArrayList<ModelItem> modelList;
    public ArrayList<IdNameValue> variantList;
    public CarInfo selectedCar;

    /**
     * Sent as the first value of the year and model requests, and as the CarType extra of the
     * report screen.
     */
    public int selectedBrand = 0;

    public final DecimalFormat capacityFormat = new DecimalFormat("#.##");
    /**
     * Id of the chosen brand, sent with the year and model requests.
     */
    public int selectedBrandId = 0;
    /**
     * Receives the chosen year from the year spinner and is sent with the model, variant and spec
     * requests.
     */
    public int selectedModelId = 0;

    // Retrieve brand list
    public final ServerAsyncTask.ResultCallback brandCallback = new ServerAsyncTask.ResultCallback() {
        @Override
        public void onResult(boolean success, ServerResponse result) {
            // On failure the brand spinner keeps its current adapter, which after onCreateView is
            // the disabled prompt.
            if (! success) return;
            brandList = ( (BrandListParser) result).brands;
            // One extra slot holds the prompt at position 0, so brandList.get(i) appears at
            // spinner position i + 1. An empty result yields an enabled spinner with only the
            // prompt.
            String []items = new String[ brandList.size() + 1];
            int index = 0;
            items[index++] = getString(R.string.spinner_brand);
            for (IdNameItem brand : brandList) {
                items[index++] = brandIcons.getName(brand.name);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.simple_spinner_item_center, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            brandSpinner.setAdapter(adapter);
            brandSpinner.setEnabled(true);
        }
    };

    // Retrieve model list
    public final ServerAsyncTask.ResultCallback modelCallback = new ServerAsyncTask.ResultCallback() {
        @Override
        public void onResult(boolean success, ServerResponse result) {
            if (! success) return;
            // Built the same way as the brand list: the prompt comes first, then each model name,
            // so model position 3 maps to modelList index 2.
            modelList = ( (BrandModelListParser) result).brandModels;
            String []items = new String[ modelList.size() + 1];
            int index = 0;
            items[index++] = getString(R.string.spinner_model);
            for (ModelItem model : modelList) {
                items[index++] = model.name;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.simple_spinner_item_center, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            modelSpinner.setAdapter(adapter);
            modelSpinner.setEnabled(true);
        }
    };

    public final ServerAsyncTask.ResultCallback variantCallback = new ServerAsyncTask.ResultCallback() {
        // Retrieve variant list
        @Override
        public void onResult(boolean success, ServerResponse result) {
            if (! success) return;
            variantList = ( (VariantListReader) result).variants;
            String []items = new String[ variantList.size() + 1];
            int index = 0;
            items[index++] = getString(R.string.spinner_variant);
            for (IdNameValue brand : variantList) {
                items[index++] = brand.label;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.simple_spinner_item_center, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            variantSpinner.setAdapter(adapter);
            variantSpinner.setEnabled(true);
        }
    };

    public final ServerAsyncTask.ResultCallback yearCallback = new ServerAsyncTask.ResultCallback() {
        //retrieve year list
        @Override
        public void onResult(boolean success, ServerResponse result) {
            // Years are shown as plain numbers after the prompt. A failed request leaves the year
            // spinner disabled from its last reset.
            if (! success) return;
            yearList = ( (YearListReader) result).years;
            String []items = new String[ yearList.size() + 1];
            int index = 0;
            items[index++] = getString(R.string.spinner_yearly);
            for (Integer year : yearList) {
                items[index++] = String.valueOf(year);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.simple_spinner_item_center, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            yearSpinner.setAdapter(adapter);
            yearSpinner.setEnabled(true);
        }
    };

    public final ServerAsyncTask.ResultCallback specCallback = new ServerAsyncTask.ResultCallback() {

        // Retrieve spec
        @Override
        public void onResult(boolean success, ServerResponse result) {
            if (!success) {
                return;
            }
            // Only the first parsed entry is displayed; showCarInfo also stores it in selectedCar.
            CarInfo car = ( (CarInfoListParser) result).carInfos.get(0);
            showCarInfo(car);
        }
    };

    /**
     * Replaces the spinner's items with just the prompt string and disables it, so nothing more
     * can be chosen until a callback supplies real items.
     */
    public final void resetSpinner(Spinner spinner, int resId) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(), R.layout.simple_spinner_item_center, new String[]{getString(resId)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(false);
    }

    /**
     * A null car clears every spec line to dashes and hides the next box, so the flow cannot move
     * on without a selection. Otherwise the next box is shown and each line is filled in the
     * user's units.
     */
    @SuppressLint("SetTextI18n")
    public final void showCarInfo(final CarInfo car) {
        selectedCar = car;

        if (car == null) {
            addCarFragment.setNextBoxVisible(false);
            typeText.setText("---");
            horsepowerText.setText("---");
            displacementText.setText("---");
            capacityText.setText("---");
            fuelText.setText("---");
            return;
        }

        UnitPreference unitPreference = new UnitPreference(getContext());
        addCarFragment.setNextBoxVisible(true);
        typeText.setText(ComponentIcons.getTypeName(selectedCar.type));
        // Electric cars reuse the displacement and capacity fields. Displacement is shown as
        // range: rounded kilometers when the distance unit is 0, converted to miles otherwise.
        // Capacity is shown in kWh without conversion.
        if (selectedCar.isEV()) {
            displacementLabel.setText(R.string.range);

            if (unitPreference.getDistanceUnit() == 0) {
                displacementText.setText(getString(R.string.distance_km, Math.round(car.displacement)));
            } else {
                displacementText.setText(getString(R.string.distance_mile, Utility.kilometersToMiles(car.displacement)));
            }
            capacityLabel.setText(R.string.battery_capacity);
            capacityText.setText(capacityFormat.format(car.fuelCapacity) + " kWh");

        } else {
            displacementLabel.setText(R.string.car_displacement);
            // A zero displacement reads as none. Other values are formatted with at most two
            // decimals, so 1496.0 shows as 1496 cc.
            if (car.displacement == 0) {
                displacementText.setText(R.string.none);
            } else {
                displacementText.setText(capacityFormat.format(car.displacement) + " cc");
            }
            capacityLabel.setText(R.string.car_fuel_capacity);
            // Volume units 1 and 2 convert the liter capacity to US or UK gallons. Any other unit
            // shows liters, so 45.678 becomes 45.68 followed by the liter label.
            switch (unitPreference.getVolumeUnit()) {
            case 1:
                capacityText.setText(capacityFormat.format(Utility.gallonsUsFromLiters(car.fuelCapacity)) + " " + getString(R.string.gallon_us));
                break;
            case 2:
                capacityText.setText(capacityFormat.format(Utility.gallonsUkFromLiters(car.fuelCapacity)) + " " + getString(R.string.gallon_uk));
                break;
            default:
                capacityText.setText(capacityFormat.format(car.fuelCapacity) + " " + getString(R.string.liter));
                break;
            }
        }
        // For both engine kinds, zero horsepower is shown as none rather than 0 hp.
        if (car.horsepower == 0) {
            horsepowerText.setText(R.string.none);
        } else {
            horsepowerText.setText(capacityFormat.format(car.horsepower) + " hp");
        }
        fuelText.setText(ComponentIcons.getFuelName(selectedCar.fuel));
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        // Position 0 is the prompt item, so picking it drops the current spec before clearing the
        // spinners that depend on this one.
        if (position == 0) {
            showCarInfo(null);

            // clear the spinners that depend on the reset one
            switch (parent.getId()) {
            // Fall-through order: brand also restores the default logo and resets year; brand and
            // year reset model and variant; model resets only variant.
            case R.id.brand:
                brandIcon.setImageResource(R.drawable.logo);
                resetSpinner(yearSpinner, R.string.spinner_yearly);
                // fall through
            case R.id.yearly:
                resetSpinner(modelSpinner, R.string.spinner_model);
                // fall through
            case R.id.model:
                resetSpinner(variantSpinner, R.string.spinner_variant);
                break;
            default:
                break;
            }
            return;
        }

        // A real choice maps to list index position - 1 and requests the next level. The next
        // spinner keeps its current items until the callback replaces them.
        IdNameItem brandItem;
        ModelItem modelItem;
        IdNameValue variantItem;
        MultiRequestTask task;

        switch (parent.getId()) {
        case R.id.brand:
            brandItem = brandList.get(position - 1);
            brandIcon.setImageResource(ComponentIcons.getBrandLogo(brandItem.name));
            selectedBrandId = brandItem.id;

            task = new MultiRequestTask(getContext(), 4);
            task.callback = yearCallback;
            task.execute(new Integer[]{selectedBrand, selectedBrandId});
            break;
        case R.id.yearly:
            // The year value itself is stored and sent as a key of the model request.
            int year = yearList.get(position - 1);
            selectedModelId = year;
            task = new MultiRequestTask(getContext(), 1);
            task.callback = modelCallback;
            task.execute(new Integer[]{selectedBrand, selectedBrandId, selectedModelId});
            break;
        case R.id.model:
            modelItem = modelList.get(position - 1);
            task = new MultiRequestTask(getContext(), 3);
            task.callback = variantCallback;
            // The variant and spec requests send the picked item's id together with the stored
            // year.
            task.execute(new Integer[]{modelItem.id, selectedModelId});
            break;
        case R.id.variant:
            variantItem = variantList.get(position - 1);
            task = new MultiRequestTask(getContext(), 2);
            task.callback = specCallback;
            task.execute(new Integer[]{variantItem.id, selectedModelId});
            break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Leave blank
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host context for the callbacks, which build their adapters from this field
        // rather than from getContext().
        this.context = context;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_car_spec_select, container, false);
        Button report = (Button) v.findViewById(R.id.report);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The report screen receives selectedBrand under the CarType key.
                bundle.putInt("CarType", selectedBrand);
                NavigationActivity.navigateFromFragment(CarSpecFragment.this, R.id.report_car, bundle);
            }
        });

        brandSpinner = (Spinner) v.findViewById(R.id.brand);
        brandSpinner.setOnItemSelectedListener(this);
        // All four spinners start disabled with only their prompt; each one is enabled only when
        // its callback delivers a list.
        resetSpinner(brandSpinner, R.string.spinner_brand);

        yearSpinner = (Spinner) v.findViewById(R.id.yearly);
        yearSpinner.setOnItemSelectedListener(this);
        resetSpinner(yearSpinner, R.string.spinner_yearly);

        modelSpinner = (Spinner) v.findViewById(R.id.model);
        modelSpinner.setOnItemSelectedListener(this);
        resetSpinner(modelSpinner, R.string.spinner_model);

        variantSpinner = (Spinner) v.findViewById(R.id.variant);
        variantSpinner.setOnItemSelectedListener(this);
        resetSpinner(variantSpinner, R.string.spinner_variant);

        brandIcons = new BrandLookup(getContext());
        brandIcon = (ImageView) v.findViewById(R.id.brandIcon);

        typeText = (TextView) v.findViewById(R.id.car_type);
        horsepowerText = (TextView) v.findViewById(R.id.car_horsepower);
        displacementLabel = (TextView) v.findViewById(R.id.car_displacement_label);
        displacementText = (TextView) v.findViewById(R.id.car_displacement);
        capacityText = (TextView) v.findViewById(R.id.car_fuelcapacity);
        capacityLabel = (TextView) v.findViewById(R.id.car_fuelcapacity_label);
        fuelText = (TextView) v.findViewById(R.id.car_fuel);

        return v;
    }
}

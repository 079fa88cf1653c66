/*
 * Lets the user pick a county and city for a store search and then starts that search on the store
 * list fragment. Spinner positions are stored directly as countyId and cityId: position 0 of the
 * county list means searching near the current location, and position 0 of the city list is a
 * placeholder. Choosing a county rebuilds the city spinner from RegionList. The filter button
 * copies both ids into the fragment reached through the listener, rebuilds its query parameters
 * and calls loadStores with either the last location or the chosen region.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lorrinor.R;
import com.lorrinor.fragments.store.StoreListFragment;
import com.lorrinor.util.Utility;
import app.config.RegionList;
import app.store.StoreListCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreFilterDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public interface OnFilterSearchListener {
    }

    public OnFilterSearchListener listener;
    public Spinner countySpinner, citySpinner;
    /**
     * Both fields hold spinner positions, and those positions are what is later sent as CountyId
     * and CityId.
     */
    public int countyId = 0, cityId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getInt("countryId");
            this.countyId = bundle.getInt("countyId");
            this.cityId = bundle.getInt("cityId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        View rootView = inflater.inflate(R.layout.dialog_store_list_filter, container, false);

        Context context = getContext();
        if (context == null) { return rootView; }

        this.countySpinner = rootView.findViewById(R.id.county);
        this.citySpinner = rootView.findViewById(R.id.city);

        // Region code 158 is used for both the county and the city lists, and it is also sent as
        // CountryId on search.
        ArrayList<String> counties = RegionList.getByCode(158, context).counties;
        String[] _countySource = new String[counties.size() + 1];
        // Position 0 is the extra nearby entry, so county position n maps to counties index n - 1.
        _countySource[0] = "我的附近";
        int i = 1;
        for (String str: counties) {
            _countySource[i] = str;
            ++i;
        }
        ArrayAdapter<String> countyAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item_center, _countySource);
        countyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.countySpinner.setAdapter(countyAdapter);
        this.countySpinner.setEnabled(true);
        // The saved position is applied without animation, and the city spinner is filled to match
        // it before the selection listeners are attached below.
        this.countySpinner.setSelection(this.countyId, false);
        if (this.countyId == 0) {
            this.disableCitySpinner(this.citySpinner);
        } else {
            this.loadCities(context, this.countyId, this.cityId);
        }
        this.countySpinner.setOnItemSelectedListener(this);
        this.citySpinner.setOnItemSelectedListener(this);

        Button filterBtn = rootView.findViewById(R.id.filter_search);
        filterBtn.setOnClickListener(this);
        Button cancel = rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.cancel: this.dismiss(); return;
            case R.id.filter_search:
                if (this.listener != null) {
                    // The listener has to be a StoreListCallback; its fragment receives the ids
                    // and owns the parameter map, which is cleared so that no earlier filter
                    // carries over.
                    StoreListFragment fragment = ((StoreListCallback) this.listener).fragment;
                    fragment.countyId = this.countyId;
                    fragment.cityId = this.cityId;
                    HashMap<String, String> params = fragment.queryParams;
                    params.clear();
                    ArrayList<Integer> serviceItems = fragment.serviceItems;
                    if (serviceItems != null) {
                        // Service items are joined with commas, so a list holding 2 and 5 is sent
                        // as "2,5".
                        params.put("ServiceItems", TextUtils.join(",", serviceItems));
                    }
                    if (fragment.countyId == 0) {
                        // Nearby search needs the location permission
                        if (ContextCompat.checkSelfPermission(fragment.getContext(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                            // Reached when the permission check returns anything other than
                            // granted (0); no search starts, though the dialog still closes below.
                            Utility.showTextDialog(fragment.getContext(), "定位功能未開啟，無法搜尋附近店家資訊。");
                        } else {
                            Location location = fragment.lastLocation;
                            // Lat and Lon are added only when a last location is known; loadStores
                            // is called either way, with that location.
                            if (location != null) {
                                params.put("Lat", String.valueOf(location.getLatitude()));
                                params.put("Lon", String.valueOf(fragment.lastLocation.getLongitude()));
                            }
                            fragment.loadStores(fragment.category, fragment.lastLocation, params);
                        }
                    } else {
                        // A chosen county sends region ids and passes no location to loadStores.
                        params.put("CountryId", String.valueOf(158));
                        params.put("CountyId", String.valueOf(fragment.countyId));
                        params.put("CityId", String.valueOf(fragment.cityId));
                        fragment.loadStores(fragment.category, null, params);
                    }
                }
                this.dismiss();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Context context = getContext();
        if (context == null) { return; }

        if (adapterView.getId() == R.id.county) {
            // A new county resets the city to its placeholder, and choosing position 0 disables
            // the city spinner.
            this.countyId = i;
            this.cityId = 0;
            if (i == 0) {
                this.disableCitySpinner(citySpinner);
            } else {
                this.loadCities(context, this.countyId, this.cityId);
            }
        } else if (adapterView.getId() == R.id.city) {
            this.cityId = i;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void loadCities(Context context, int countyId, int cityId) {
        // Cities are grouped per county in the same order as the county list, so county position 3
        // reads cities index 2. Callers only reach here with a county position above 0, since 0
        // would ask for index -1.
        ArrayList<String> cities = RegionList.getByCode(158, context).cities.get(countyId - 1);
        String[] citySource = new String[cities.size() + 1];
        // The placeholder keeps city positions aligned with the stored cityId, which is 0 when no
        // city is chosen.
        citySource[0] = "請選擇";
        int j = 1;
        for (String cityName: cities) {
            citySource[j] = cityName;
            ++j;
        }

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item_center, citySource);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.citySpinner.setAdapter(cityAdapter);
        this.citySpinner.setEnabled(true);
        this.citySpinner.setSelection(cityId);
    }

    public void disableCitySpinner(Spinner s) {
        // A single placeholder item keeps the spinner showing text while it is disabled.
        String[] items = { "請選擇" };
        ArrayAdapter<String> itemAdp = new ArrayAdapter<>(s.getContext(), R.layout.simple_spinner_item_center, items);
        itemAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(itemAdp);
        s.setEnabled(false);
    }
}

/*
 * Runs a five-step wizard for adding a vehicle, in a ViewPager with swiping turned off, so pages
 * change only through the prev and next controls. advance() copies the current page's input into
 * the shared carProperty and moves on: vehicle type, chosen car spec, nickname and plate, then
 * fuel and unit settings. After page 3 it sends the property to the server instead of turning the
 * page. onPageSelected sets up each child fragment as it appears, using the type and car info
 * saved by earlier pages. On a server success the car is saved locally, made current and shown on
 * the success page, and onStop hands its info to the parent fragment.
 */
package com.lorrinor.fragments.addCar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.addcar.ui.CarFuelFragment;
import app.addcar.ui.CarSpecFragment;
import app.addcar.ui.CarSuccessFragment;
import app.addcar.ui.CarTypeFragment;
import app.database.CarDatabase;
import app.json.RequestWriter;
import app.model.CarProperty;
import app.net.ApiClient;
import app.parser.CarListReader;
import app.parser.ServerResponse;
import app.lorlavo.task.MultiRequestTask;
import app.lorlavo.task.ServerAsyncTask;
import app.config.ConfigClient;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.widget.EnhanceViewPager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Objects;

import com.lorrinor.server.ServerException;

public class AddCarFragment extends Fragment
        implements View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * The adapter creates the step fragments and stores them in the fields below, so advance and
	 * onPageSelected can reach them directly.
	 */
	public StepPagerAdapter pagerAdapter;

    public EnhanceViewPager pager;
    public LinearLayout nextBox;
    public TextView title;
    public LinearLayout prevBox;

    /**
     * Filled step by step and sent by AddCarTask. Being final, every step writes into the same
     * object.
     */
    public final CarPropertyObject carProperty = new CarPropertyObject();
    public com.lorrinor.fragments.addCar.CarDataFragment plateFragment;
    public CarFuelFragment unitFragment;
    public CarSuccessFragment successFragment;
    public CarTypeFragment carTypeFragment;
    public CarSpecFragment carSpecFragment;

    /**
     * Set only while page 2, the plate page, is showing: onPageSelected clears it on every page
     * change and sets it again for page 2. onClick uses it to route Next through the plate check.
     */
    public PlateValidatable plateStep;
    /**
     * Holds the vehicle type chosen on page 0, not a page index. Pages 1, 2 and 4 read it: 0 is
     * scooter, 1 is motorcycle, and any other value is car.
     */
    public int currentPage;

    /**
     * The car spec chosen on page 1. It is saved to the database and returned as the fragment
     * result.
     */
    public CarInfo carInfo;

    /**
     * Set only after the server accepts the car, so onStop publishes a result only then.
     */
    public boolean carAdded = false;

    public AddCarFragment() {}

    /**
     * Saves the current page's input, then moves on. Example: on page 3 nextPage is 4, so the
     * success page is not shown directly; AddCarTask runs, and deliverResult moves to page 4 only
     * on success.
     */
    public final void advance() {
        int position = pager.getCurrentItem();


        switch (position) {
            case 0:
                currentPage = carTypeFragment.carType;
                break;
            case 1:
                CarSpecFragment specFragment = carSpecFragment;
                Objects.toString(specFragment.selectedCar);
                carInfo = specFragment.selectedCar;
                carProperty.carInfoId = carInfo.id;
                Objects.toString(carProperty);
                break;
            case 2:
                String nickname = plateFragment.nicknameEdit.getText().toString();
                // An empty field becomes null, and the plate is upper-cased, so "abc-1234" is
                // stored as "ABC-1234".
                carProperty.nickname = nickname.isEmpty() ? null : nickname;
                String plate = plateFragment.plateEdit.getText().toString();
                carProperty.plate = plate.isEmpty() ? null : plate.toUpperCase();
                break;
            case 3:
                carProperty.alertFuelPCT = unitFragment.alertPct;
                carProperty.reserveFuelPCT = unitFragment.reservePct;
                carProperty.fuelCapacity = unitFragment.fuelCapacity;
                carProperty.setDistanceUnit(unitFragment.distanceUnit);
                carProperty.setVolumeUnit(unitFragment.volumeUnit);
                carProperty.setFuelEconomyType(unitFragment.efficiencyUnit);
                break;
        }

        int nextPage = position + 1;

        if (nextPage == 4)
            new AddCarTask(getContext()).execute(new CarProperty[]{carProperty});
        else
            pager.setCurrentItem(nextPage);
    }

    public final void setNextBoxVisible(boolean visible) {
        if (visible)
            nextBox.setVisibility(View.VISIBLE);
        else
            nextBox.setVisibility(View.INVISIBLE);
    }

    public final void setPrevBoxVisible(boolean visible) {
        if (visible)
            prevBox.setVisibility(View.VISIBLE);
        else
            prevBox.setVisibility(View.INVISIBLE);
    }

    /**
     * On page 2 Next does not call advance itself. It starts the plate fragment's PlateExistLoader
     * with the typed plate.
     */
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                if (plateStep == null)
                    advance();
                else {
                    // Let the plate step validate the entered plate before moving on
                    com.lorrinor.fragments.addCar.CarDataFragment dataFragment = (com.lorrinor.fragments.addCar.CarDataFragment) plateStep;
                    dataFragment.new PlateExistLoader(dataFragment.getContext())
                            .execute(new String[]{dataFragment.plateEdit.getText().toString()});
                }
                break;

            case R.id.prev:
                // Prev always moves back exactly one page.
                if (plateStep == null)
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                else
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_add_car, container, false);

        NavigationActivity.setTitleRes(getActivity(), R.string.fm_add_car);

        // The child fragment manager nests the step fragments inside this fragment.
        pagerAdapter = new StepPagerAdapter(getChildFragmentManager());
        pager = view.findViewById(R.id.viewPager);
        pager.setAdapter(pagerAdapter);
        // With paging off, a page can change only through onClick or advance, so each step's data
        // is captured before leaving it.
        pager.setPagingEnabled(false);
        pager.setOnPageChangeListener(this);

        title = view.findViewById(R.id.title);
        prevBox = view.findViewById(R.id.prev_box);
        nextBox = view.findViewById(R.id.next_box);

        // Both controls start hidden. Page setup reveals them, for example page 1 shows Next once
        // a car is selected.
        setNextBoxVisible(false);
        setPrevBoxVisible(false);

        TextView prevText = view.findViewById(R.id.prev);
        prevText.setOnClickListener(this);
        TextView nextText = view.findViewById(R.id.next);
        nextText.setOnClickListener(this);

        title.setText(R.string.fm_car_type);
        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The title update and the plateStep reset run for every page before the page-specific
        // setup.
        title.setText(pagerAdapter.getPageTitle(position));

        plateStep = null;

        switch (position) {
            case 0:
                setNextBoxVisible(false);
                setPrevBoxVisible(false);
                break;

            case 1:
                CarSpecFragment specFragment = carSpecFragment;
                int carType = currentPage;
                specFragment.addCarFragment.setPrevBoxVisible(true);
                // If the vehicle type changed since page 1 was last set up, the earlier car is
                // dropped. Example: going back and switching from scooter (0) to motorcycle (1)
                // gives selectedBrand 0 ≠ 1, so selectedCar becomes null and the list reloads.
                if(specFragment.selectedBrand != carType)
                    specFragment.selectedCar = null;
                specFragment.selectedBrand = carType;

                // With no car selected, the icon and car info are reset, MultiRequestTask loads
                // cars for the type, and Next stays hidden. With a car kept, the label shows range
                // for an EV or displacement otherwise, and Next is shown.
                if(specFragment.selectedCar == null) {
                    specFragment.brandIcon.setImageResource(R.drawable.logo);
                    specFragment.showCarInfo(null);

                    MultiRequestTask task = new MultiRequestTask(specFragment.getContext(), 0);
                    task.callback = specFragment.brandCallback;
                    task.execute(new Integer[]{Integer.valueOf(specFragment.selectedBrand)});
                    specFragment.addCarFragment.setNextBoxVisible(false);
                } else {
                    if(specFragment.selectedCar.isEV())
                        specFragment.displacementLabel.setText(R.string.range);
                    else
                        specFragment.displacementLabel.setText(R.string.car_displacement);

                    specFragment.addCarFragment.setNextBoxVisible(true);
                }
                break;
            case 2:
                com.lorrinor.fragments.addCar.CarDataFragment sixthFragment = plateFragment;
                carType = currentPage;
                sixthFragment.addCarFragment.plateStep = sixthFragment;
                sixthFragment.addCarFragment.setPrevBoxVisible(true);
                // Next is shown only if the plate fragment already holds a valid plate, for
                // example when the user comes back to this page.
                sixthFragment.addCarFragment.setNextBoxVisible(sixthFragment.plateValid);
                // default is listed first but matches only values other than 0 and 1.
                switch (carType) {
                    default:
                        sixthFragment.plateFormatView.setText(R.string.plate_format_car);
                        sixthFragment.typeImage.setImageResource(R.drawable.pic_car);
                        sixthFragment.plateRegex = sixthFragment.getString(R.string.plate_regex_car);
                        break;
                    case 1:
                        sixthFragment.plateFormatView.setText(R.string.plate_format_motorcycle);
                        sixthFragment.typeImage.setImageResource(R.drawable.pic_motorcycle);
                        sixthFragment.plateRegex = sixthFragment.getString(R.string.plate_regex_motorcycle);
                        break;
                    case 0:
                        sixthFragment.plateFormatView.setText(R.string.plate_format_scooter);
                        sixthFragment.typeImage.setImageResource(R.drawable.pic_scooter);
                        sixthFragment.plateRegex = sixthFragment.getString(R.string.plate_regex_scooter);
                        break;
                }
                break;
            case 3:
                CarFuelFragment fuelFragment = unitFragment;
                fuelFragment.car = carInfo;
                // Both unit selections go back to the first entry every time page 3 is shown.
                fuelFragment.volumeUnit = 0;
                fuelFragment.efficiencyUnit = 0;

                String[] isEV;
                String[] strArray2;
                // An EV gets battery and energy wording, a single "kWh" unit, hidden bar labels
                // and description, and a removed bar box. Other cars use the volume and
                // fuel-efficiency arrays from resources.
                if(fuelFragment.car.isEV()) {
                    fuelFragment.fuelupBar.hideLabels = true;
                    fuelFragment.descriptionText.setVisibility(View.INVISIBLE);
                    fuelFragment.barBox.setVisibility(View.GONE);
                    fuelFragment.capacityLabel.setText(R.string.battery_capacity);
                    fuelFragment.efficiencyLabel.setText(R.string.energy_efficiency);
                    isEV = new String[] {"kWh"};
                    strArray2 = fuelFragment.getResources().getStringArray(R.array.energy_efficiency);
                } else {
                    fuelFragment.fuelupBar.hideLabels = false;
                    fuelFragment.descriptionText.setVisibility(View.VISIBLE);
                    fuelFragment.barBox.setVisibility(View.VISIBLE);
                    fuelFragment.capacityLabel.setText(R.string.car_fuel_capacity);
                    fuelFragment.efficiencyLabel.setText(R.string.fule_efficiency);
                    isEV = fuelFragment.getResources().getStringArray(R.array.unit_volume);
                    strArray2 = fuelFragment.getResources().getStringArray(R.array.fuel_efficiency_unit);
                }

                ArrayAdapter adapter = new ArrayAdapter<String>(fuelFragment.getContext(), R.layout.simple_spinner_item_right, isEV);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                fuelFragment.volumeSpinner.setAdapter(adapter);
                // Index 0 selects the first entry of the adapter just set.
                fuelFragment.volumeSpinner.setSelection(fuelFragment.volumeUnit);

                ArrayAdapter adapter2 = new ArrayAdapter<String>(fuelFragment.getContext(), R.layout.simple_spinner_item_right, strArray2);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                fuelFragment.efficiencySpinner.setAdapter(adapter2);
                fuelFragment.efficiencySpinner.setSelection(fuelFragment.efficiencyUnit);

                fuelFragment.fuelupBar.updateThresholds(fuelFragment.alertPct, fuelFragment.reservePct);
                fuelFragment.fuelupBar.setValues(fuelFragment.reserveValue, fuelFragment.alertValue);

                // The capacity is taken fresh from the car info, replacing any earlier value
                // before the capacity texts are updated.
                fuelFragment.fuelCapacity = fuelFragment.car.fuelCapacity;
                fuelFragment.reserveBar.setProgress(fuelFragment.reservePct);
                fuelFragment.alertPctText.setText(String.valueOf(fuelFragment.alertPct));
                fuelFragment.alertBar.setProgress(fuelFragment.alertPct);
                fuelFragment.updateCapacityTexts();
                break;
            case 4:
                carType = currentPage;
                CarSuccessFragment successFragment1 = successFragment;
                // The final page hides both controls, so the wizard cannot be stepped out of from
                // here.
                successFragment1.addCarFragment.setNextBoxVisible(false);
                successFragment1.addCarFragment.setPrevBoxVisible(false);
                switch (carType) {
                    case 0:
                        successFragment1.typeImage.setImageResource(R.drawable.pic_scooter);
                        break;
                    case 1:
                        successFragment1.typeImage.setImageResource(R.drawable.pic_motorcycle);
                        break;
                    default:
                        successFragment1.typeImage.setImageResource(R.drawable.pic_car);
                }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onStop() {
        super.onStop();

        // When no car was added, no result is sent. Otherwise carInfo goes under "CarInfo" with
        // the request key "AddCarBundle".
        if (carAdded) {
            Bundle data = new Bundle();
            data.putSerializable("CarInfo", carInfo);
            getParentFragmentManager().setFragmentResult("AddCarBundle", data);
        }
    }

    public final class StepPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length sets the page count to five, and each index equals its page position.
         */
        public final int[] stepTitles = {
                R.string.fm_car_type,
                R.string.fm_car_spec,
                R.string.fm_car_data,
                R.string.fm_unit_setting,
                R.string.fm_car_success,
        };

        public StepPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return stepTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int resId = stepTitles[position];
            return getString(resId);
        }

        /**
         * Called when the adapter builds a page. Each call replaces the matching field, so the
         * fields point to the current instances, and it also sets the title.
         */
        @Override
        public Fragment getItem(int i) {
            title.setText(getPageTitle(i));
            switch(i) {
                case 0:
                    carTypeFragment = new CarTypeFragment();
                    carTypeFragment.addCarFragment = AddCarFragment.this;
                    return carTypeFragment;
                case 1:
                    carSpecFragment = new CarSpecFragment();
                    CarSpecFragment fragment2 = carSpecFragment;
                    fragment2.addCarFragment = AddCarFragment.this;
                    return fragment2;
                case 2:
                    plateFragment = new com.lorrinor.fragments.addCar.CarDataFragment();
                    com.lorrinor.fragments.addCar.CarDataFragment fragment3 = plateFragment;
                    fragment3.addCarFragment = AddCarFragment.this;
                    return fragment3;
                case 3:
                    unitFragment = new CarFuelFragment();
                    CarFuelFragment fragment4 = unitFragment;
                    return fragment4;
                case 4:
                    successFragment = new CarSuccessFragment();
                    CarSuccessFragment fragment5 = successFragment;
                    fragment5.addCarFragment = AddCarFragment.this;
                    return fragment5;
            }
            // Reached only for positions above 4, which getCount never produces.
            return null;
        }
    }

    public final class AddCarTask extends ServerAsyncTask<CarProperty, Integer> {
        public AddCarTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, CarProperty[] requestObjects) throws ServerException {
            RequestWriter requestWriter = new RequestWriter();
            CarProperty property = requestObjects[0];
            try {
                requestWriter.beginRequest();
                requestWriter.writer.name("Put");
                requestWriter.writeCarInfo(property);
                requestWriter.endRequest();
            } catch (IOException e) {
                e.getMessage();
            }

            HttpURLConnection connection = null;
            CarListReader carListParser;

            try {
                try {
                    connection = apiClient.postJson("CarProperty?M=Create", requestWriter, true);
                    BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                    carListParser = new CarListReader(stream);
                    stream.close();
                } catch (IOException e) {
                    // Any IO failure while posting or parsing becomes ServerException(-10). The
                    // finally block disconnects whether the call succeeded or failed.
                    throw new ServerException(-10);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return carListParser;
        }

        @Override
        public void deliverResult(boolean success, ServerResponse response) {
            // A failure or an empty car list leaves the wizard on page 3 with carAdded still
            // false.
            if (!success) return;
            CarListReader reader = (CarListReader) response;
            ArrayList<CarProperty> carsWithProperties = reader.cars;

            if (carsWithProperties.size() > 0) {
                CarProperty firstCar = carsWithProperties.get(0);

                CarDatabase database = new CarDatabase(getLiveContext());
                database.open();

                // Save the new car info
                ArrayList<CarInfo> carInfos = new ArrayList<>();
                carInfos.add(carInfo);
                // The selected carInfo and the properties returned by the server are both saved
                // before the database is closed.
                database.saveCarInfos(carInfos);

                // Save the new car properties
                database.saveCarProperties(carsWithProperties);

                database.close();

                // The first returned car's id is stored under "CurrentCarId", making the new car
                // the current one.
                ConfigClient.instance.putLong(firstCar.id, "CurrentCarId");

                carAdded = true;
                pager.setCurrentItem(4);
            }
        }
    }

    /**
     * Has no members. plateStep is declared with this type, and onClick casts it to
     * CarDataFragment.
     */
    public interface PlateValidatable {

    }
}

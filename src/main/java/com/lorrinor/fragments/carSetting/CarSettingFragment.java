/*
 * Provides the settings screen for one car, from its nickname, units and odometer readings to its
 * dates, alarms and fuel tank. The car's CarPropertyObject arrives in the fragment arguments.
 * onCreate also reads the car's largest recorded odometer from CarDatabase and binds a SyncClient.
 * onCreateView binds the widgets to that object, and each listener callback writes the user's
 * edits into it, keeping distances in kilometres and volumes in litres. refreshViews then redraws
 * every value in the chosen display units. The done menu item writes the object back through
 * updateCarProperty, while delete flags the row as removed. Both pause sync before navigating up,
 * and onDestroy unbinds the client bound in onCreate.
 */
package com.lorrinor.fragments.carSetting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.appwidget.AppWidget;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.CarTechnicalSpecView;
import com.kyleduo.switchbutton.SwitchButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import app.database.CarDatabase;

import app.dialog.NumberKeypadDialog;

import listener.SaveChangesListener;

/**
 * One object serves as the listener for spinners, switches, seek bars, clicks and the number
 * keypad, so each callback switches on the view id to know which setting changed.
 */
public class CarSettingFragment extends Fragment implements AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener,
    View.OnClickListener, NumberKeypadDialog.OnNumberSetListener{

  /**
   * Bound in onCreate and unbound in onDestroy. pauseSync is called on it before leaving after a
   * save or a delete.
   */
  public SyncClient carSyncService;
  /**
   * The working object that every callback mutates and refreshViews reads. Odometer and
   * odometerOffset are kept in kilometres and fuelCapacity in litres, and they are converted only
   * for display and input.
   */
  public CarPropertyObject carProperty;

  /**
   * Largest odometer already stored for this car in the database, read in onCreate. Odometer input
   * below it is raised to this floor in onNumberSet and when saving.
   */
  public int minOdometer = 0;

  public EditText nicknameInput;
  public EditText odometerInput;
  public EditText replaceOdometerInput;
  public EditText paiExpireInput;
  public EditText fuelCapacityInput;
  public EditText registerDateInput;

  public SwitchButton alarmInspectionSwitch;
  public SwitchButton alarmPaiSwitch;

  public TextView fuelCapacityUnitText;
  public TextView reserveFuelText;
  public TextView reserveFuelUnitText;
  public TextView alertFuelPctText;
  public SeekBar reserveFuelBar;
  public SeekBar alertFuelBar;

  public Spinner alarmPeriodSpinner;
  public TextView carAgeText;
  public TextView inspectionDateText;

  //TechnicalSpecView
  public CarTechnicalSpecView technicalSpecView;
  public TextInputLayout odometerLayout;
  public TextInputLayout replaceOdometerLayout;
  public Spinner volumeSpinner;
  public Spinner kindSpinner;
  public Spinner fuelEfficiencySpinner;
  public Spinner distanceSpinner;

  /**
   * Shows up to three fraction digits and drops trailing zeros, so 45.0 prints as "45" and 13.2086
   * as "13.209", using the default locale's decimal separator.
   */
  public final DecimalFormat numberFormat = new DecimalFormat("#.###");


  /**
   * Builds the argument bundle that onCreate reads, under the key "CarPropertyObject". It stores
   * the object returned by clone and returns null when clone throws CloneNotSupportedException.
   */
  public static Bundle createArguments(CarPropertyObject carProperty){
    try {
      Bundle args = new Bundle();
      CarPropertyObject copy = (CarPropertyObject) carProperty.clone();
      args.putSerializable("CarPropertyObject", copy);
      return args;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //get passed CarPropertyObject
    Bundle args = getArguments();
    if(args != null){
      // onCreate dereferences carProperty right after this, so the fragment needs arguments
      // carrying this key, as built by createArguments.
      carProperty = (CarPropertyObject) args.getSerializable("CarPropertyObject");
    }

    //get old odometer
    CarDatabase db = new CarDatabase(getActivity());
    db.open();
    // Reads the floor for later odometer edits before any view exists, so it is ready when the
    // keypad first reports a value.
    minOdometer = db.getMaxOdometer(carProperty.id);
    db.close();

    //binding to sync service
    carSyncService = new SyncClient(getContext());
    // Paired with unbind in onDestroy, which keeps the binding alive for the fragment's whole
    // lifetime rather than only while its view exists.
    carSyncService.bind(null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View rootView = inflater.inflate(R.layout.fm_car_setting, container, false);

    //Set HasOptionsMenu
    setHasOptionsMenu(true);


    //Set ActionBarTitle
    NavigationActivity.setTitleRes(getActivity(), R.string.car_setting);



    //TechnicalSpecView
    technicalSpecView = (CarTechnicalSpecView) rootView.findViewById(R.id.technical_spec_view);
    // The spec view shows the car model's info in the car's current units. Later unit changes
    // reach it through onItemSelected and refreshViews.
    technicalSpecView.setCarInfo(carProperty.carInfo);
    technicalSpecView.setVolumeUnit(carProperty.getVolumeUnit());
    technicalSpecView.setDistanceUnit(carProperty.getDistanceUnit());
    technicalSpecView.setOnClickListener(this);


    {//Set plate (with the vehicle status appended when not normal)
      TextView plateView = (TextView) rootView.findViewById(R.id.plate);
      Resources res = getContext().getResources();
      // Status 0 shows the plate alone. Any other status appends the vehicle_status array entry at
      // that index, so status 2 appends the third entry.
      if (carProperty.status == 0) {
        plateView.setText(carProperty.plate);
      } else {
        String[] statusArray = res.getStringArray(R.array.vehicle_status);
        plateView.setText(carProperty.plate + statusArray[carProperty.status]);
      }
    }

    //Nickname
    nicknameInput = (EditText) rootView.findViewById(R.id.nickname);
    nicknameInput.setText(carProperty.nickname);

    //odometer Input Block
    {
      odometerInput = (EditText) rootView.findViewById(R.id.odometer);
      // With no cursor and no touch focus, a tap reaches onClick and opens the number keypad
      // instead of the soft keyboard. The same pattern is used for the replace-odometer and
      // fuel-capacity fields.
      odometerInput.setCursorVisible(false);
      odometerInput.setFocusableInTouchMode(false);
      odometerInput.setOnClickListener(this);
      odometerLayout = (TextInputLayout) rootView.findViewById(R.id.odometer_layout);
    }

    //Replace odometer Block
    {
      replaceOdometerInput = (EditText) rootView.findViewById(R.id.replace_odometer);
      replaceOdometerInput.setCursorVisible(false);
      replaceOdometerInput.setFocusableInTouchMode(false);
      replaceOdometerInput.setOnClickListener(this);
      replaceOdometerLayout = (TextInputLayout) rootView.findViewById(R.id.replace_odometer_layout);
    }

    //Spinner Block
    //Distance unit
    if (getContext() != null) {

      Resources res = getResources();
      distanceSpinner = (Spinner) rootView.findViewById(R.id.distance);
      distanceSpinner.setOnItemSelectedListener(this);
      ArrayAdapter<String> distanceAdapter;
        distanceAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_right,
                res.getStringArray(R.array.unit_distance));
        distanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distanceSpinner.setAdapter(distanceAdapter);
        // The distance unit value doubles as the spinner position. Position 1 is treated as miles
        // everywhere else in this class, and any other position as kilometres.
        distanceSpinner.setSelection(carProperty.getDistanceUnit());

      //fuel Unit
      TextView fuelEfficiencyLabel = (TextView) rootView.findViewById(R.id.efficiency_label);
      String[] volumeArray;
      // An electric car gets a one-entry "kWh" list and an energy-efficiency label. Other cars get
      // the unit_volume array, whose positions 1 and 2 are read elsewhere as US and UK gallons and
      // any other position as litres.
      if(carProperty.carInfo.isEV()){
        volumeArray = new String[]{"kWh"};
        fuelEfficiencyLabel.setText(R.string.energy_efficiency);
      }
      else{
        volumeArray = res.getStringArray(R.array.unit_volume);
        fuelEfficiencyLabel.setText(R.string.fuel_consumption);
      }
      ArrayAdapter<String> volumeAdapter;
      volumeSpinner = (Spinner) rootView.findViewById(R.id.volume);
      volumeSpinner.setOnItemSelectedListener(this);
      volumeAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_right,
              volumeArray);
      volumeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      volumeSpinner.setAdapter(volumeAdapter);
      volumeSpinner.setSelection(carProperty.getVolumeUnit());

      //fuel efficiency unit
      String[] efficiencyArray = res.getStringArray(R.array.fuel_efficiency_unit);
      // The efficiency list is swapped for the energy_efficiency array for electric cars. The
      // stored fuel economy type is used as the position in either list.
      if(carProperty.carInfo.isEV()){
        efficiencyArray = res.getStringArray(R.array.energy_efficiency);
      }
      fuelEfficiencySpinner = (Spinner) rootView.findViewById(R.id.fule_efficiency);
      fuelEfficiencySpinner.setOnItemSelectedListener(this);
      ArrayAdapter<String> efficiencyAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_right,
              efficiencyArray);
      efficiencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      fuelEfficiencySpinner.setAdapter(efficiencyAdapter);
      fuelEfficiencySpinner.setSelection(carProperty.getFuelEconomyType());
    }

    //CarRegisterDate Block
    registerDateInput = (EditText) rootView.findViewById(R.id.car_register_date);
    registerDateInput.setOnClickListener(this);

    //Kind, inspection date and inspection alarm rows are shown only for the zh-TW locale
    Resources res = getContext().getResources();
    TableRow kindRow = (TableRow) rootView.findViewById(R.id.kind_row);
    TableRow inspectionDateRow = (TableRow) rootView.findViewById(R.id.inspection_date_row);
    TableRow alarmInspectionRow = (TableRow) rootView.findViewById(R.id.alarm_inspection_row);

    if("zh-TW".equals(carProperty.carInfo.locale)){
      kindRow.setVisibility(View.VISIBLE);
      inspectionDateRow.setVisibility(View.VISIBLE);
      alarmInspectionRow.setVisibility(View.VISIBLE);

    }
    else{
      kindRow.setVisibility(View.GONE);
      inspectionDateRow.setVisibility(View.GONE);
      alarmInspectionRow.setVisibility(View.GONE);
    }

    // The kind spinner is bound and preselected for every locale, even when its row is hidden.
    kindSpinner = (Spinner) rootView.findViewById(R.id.kind);
    kindSpinner.setOnItemSelectedListener(this);
    ArrayAdapter<String> kindAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_right,
            res.getStringArray(R.array.car_kind));
    kindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    kindSpinner.setAdapter(kindAdapter);
    kindSpinner.setSelection(carProperty.getKind());

    //CarAge Block
    carAgeText = (TextView) rootView.findViewById(R.id.car_age);//refresh view

    //Inspection Block
    inspectionDateText = (TextView) rootView.findViewById(R.id.inspection_date);
    alarmInspectionSwitch = (SwitchButton) rootView.findViewById(R.id.alarm_inspection);
    alarmInspectionSwitch.setOnCheckedChangeListener(this);
    // The listener is attached before setChecked, so a switch whose state changes here calls
    // onCheckedChanged, which writes the same value back into carProperty.
    alarmInspectionSwitch.setChecked(carProperty.isAlarmInspection());

    //Pai Block
    alarmPaiSwitch = (SwitchButton) rootView.findViewById(R.id.alarm_pai);
    alarmPaiSwitch.setOnCheckedChangeListener(this);
    alarmPaiSwitch.setChecked(carProperty.isAlarmInsuranceExpire());

    paiExpireInput = (EditText) rootView.findViewById(R.id.pai_expire);//refresh view
    paiExpireInput.setOnClickListener(this);

    //Alarm Period Block
    alarmPeriodSpinner = (Spinner) rootView.findViewById(R.id.alarm_period);
    alarmPeriodSpinner.setOnItemSelectedListener(this);
    ArrayAdapter<String> alarmPeriodAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_right,
            res.getStringArray(R.array.car_alarm_period));
    alarmPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    alarmPeriodSpinner.setAdapter(alarmPeriodAdapter);
    int alarmPeriod = carProperty.getAlarmPeriod();
    // Converts the stored alarm period in days to a spinner position. 1, 3, 5, 7, 14 and 30 map to
    // positions 1 through 6, and any other value maps to position 0. For example, 14 selects
    // position 5. onItemSelected applies the reverse mapping, so the two tables must stay in step.
    switch (alarmPeriod){
      case 1:
        alarmPeriodSpinner.setSelection(1);
        break;
      case 3:
        alarmPeriodSpinner.setSelection(2);
        break;
      case 5:
        alarmPeriodSpinner.setSelection(3);
        break;
      case 7:
        alarmPeriodSpinner.setSelection(4);
        break;
      case 14:
        alarmPeriodSpinner.setSelection(5);
        break;
      case 30:
        alarmPeriodSpinner.setSelection(6);
        break;
      default:
        alarmPeriodSpinner.setSelection(0);
        break;
    }

    //fuelCapacity Block
    TextView fuelCapacityLabel = (TextView) rootView.findViewById(R.id.customr_fuelcapacity_label);
    TableLayout fuelTankBox = (TableLayout) rootView.findViewById(R.id.fuel_tank_box);
    TextView tankSettingLabel = (TextView) rootView.findViewById(R.id.tank_setting_label);
    // Electric cars hide the whole fuel tank box with its reserve and alert bars and relabel the
    // section as charge and battery settings.
    if(carProperty.carInfo.isEV()){
      tankSettingLabel.setText(R.string.charge_setting);
      fuelCapacityLabel.setText(R.string.battery_capacity);
      fuelTankBox.setVisibility(View.GONE);
    }
    else{
      tankSettingLabel.setText(R.string.tank_setting);
      fuelCapacityLabel.setText(R.string.car_fuel_capacity);
      fuelTankBox.setVisibility(View.VISIBLE);
    }

    fuelCapacityInput = (EditText) rootView.findViewById(R.id.customr_fuelcapacity);
    fuelCapacityInput.setCursorVisible(false);
    fuelCapacityInput.setFocusableInTouchMode(false);
    fuelCapacityInput.setOnClickListener(this);

    fuelCapacityUnitText = (TextView) rootView.findViewById(R.id.customr_fuelcapacity_unit);


    reserveFuelText = (TextView) rootView.findViewById(R.id.car_reserve_fuel); //refresh view
    reserveFuelUnitText = (TextView) rootView.findViewById(R.id.car_reserve_fuel_unit);//refresh view


    alertFuelPctText = (TextView) rootView.findViewById(R.id.car_alert_fuel_pct);//refresh view
    reserveFuelBar = (SeekBar) rootView.findViewById(R.id.car_reserve_fuel_bar);//refresh view
    alertFuelBar = (SeekBar) rootView.findViewById(R.id.car_alert_fuel_bar);//refresh view

    //Fuel Curve Block
    {
      Button fuelCurveBtn = (Button) rootView.findViewById(R.id.bt_car_fuel_curve);
      fuelCurveBtn.setOnClickListener(this);
    }

    // Fills every value once all views are bound. Spinner selections made during binding skip
    // their own redraw because getView is still null at that point.
    refreshViews();
    return rootView;
  }


  /**
   * Redraws every derived value from carProperty without reading anything back from the inputs, so
   * any change to the model must be followed by this call to become visible. It also reattaches
   * the seek bar listeners after setting progress. Progress set from code arrives with fromUser
   * false, which onProgressChanged ignores.
   */
  public void refreshViews(){
    alertFuelPctText.setText(String.valueOf(carProperty.alertFuelPCT));
    technicalSpecView.setVolumeUnit(carProperty.getVolumeUnit());
    reserveFuelBar.setProgress(carProperty.reserveFuelPCT);
    reserveFuelBar.setOnSeekBarChangeListener(this);
    alertFuelBar.setProgress(carProperty.alertFuelPCT);
    alertFuelBar.setOnSeekBarChangeListener(this);

    // Distance unit 1 shows miles converted with kilometersToMilesRounded. Every other unit shows
    // the stored kilometre values unchanged.
    if (carProperty.getDistanceUnit() != 1) {
      odometerLayout.setHint(getString(R.string.odometer_hint_km));
      odometerInput.setText(String.valueOf(carProperty.odometer));

      replaceOdometerLayout.setHint(getString(R.string.replace_odometer_hint_km));
      replaceOdometerInput.setText(String.valueOf(carProperty.odometerOffset));
    } else {
      odometerLayout.setHint(getString(R.string.odometer_hint_mile));
      int miles = Utility.kilometersToMilesRounded(carProperty.odometer);
      odometerInput.setText(String.valueOf(miles));

      replaceOdometerLayout.setHint(getString(R.string.replace_odometer_hint_mile));
      int replaceOdometer = Utility.kilometersToMilesRounded(carProperty.odometerOffset);
      replaceOdometerInput.setText(String.valueOf(replaceOdometer));
    }

    // A null register date shows the "none" string. Otherwise the stored text is shown as it is,
    // in the year-month-day form written by the date picker in onClick.
    if(carProperty.registerDate == null)
      registerDateInput.setText(R.string.none);
    else
      registerDateInput.setText(carProperty.registerDate);
    carAgeText.setText(carProperty.getAgeString(getContext()));
    inspectionDateText.setText(carProperty.getInspectionDate(getContext()));
    paiExpireInput.setText(carProperty.getInsuranceExpireDate(getContext()));

    // Electric cars show the capacity unconverted in kWh. The reserve fuel views are left
    // untouched because their box is hidden.
    if(carProperty.carInfo.isEV()){
      fuelCapacityUnitText.setText("kWh");//there is no reserve fuel for ev
      fuelCapacityInput.setText(numberFormat.format(carProperty.fuelCapacity));
    }
    else{

      // Volume unit 1 converts litres to US gallons and 2 converts them to UK gallons, and any
      // other value shows litres. The reserve amount comes from getReserveFuel and uses the same
      // conversion as the capacity.
      switch (carProperty.getVolumeUnit()) {
          case 1:
              fuelCapacityUnitText.setText(getString(R.string.gallon_us));
              fuelCapacityInput.setText(numberFormat.format(Utility.gallonsUsFromLiters(carProperty.fuelCapacity)));

              reserveFuelUnitText.setText(getString(R.string.gallon_us));
              reserveFuelText.setText(numberFormat.format(Utility.gallonsUsFromLiters(carProperty.getReserveFuel())));
              break;
          case 2:
              fuelCapacityUnitText.setText(getString(R.string.gallon_uk));
              fuelCapacityInput.setText(numberFormat.format(Utility.gallonsUkFromLiters(carProperty.fuelCapacity)));

              reserveFuelUnitText.setText(getString(R.string.gallon_uk));
              reserveFuelText.setText(numberFormat.format(Utility.gallonsUkFromLiters(carProperty.getReserveFuel())));
              break;
          default:
              fuelCapacityUnitText.setText(getString(R.string.liter));
              fuelCapacityInput.setText(numberFormat.format(carProperty.fuelCapacity));

              reserveFuelUnitText.setText(getString(R.string.liter));
              reserveFuelText.setText(numberFormat.format(carProperty.getReserveFuel()));
              break;
      }
    }
  }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Each switch maps to one alarm flag on carProperty. The change stays in memory until the
      // done menu item saves it.
      switch (buttonView.getId()){
          case R.id.alarm_inspection:
              carProperty.setAlarmInspection(isChecked);
              break;
          case R.id.alarm_pai:
              carProperty.setAlarmInsuranceExpire(isChecked);
              break;
      }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Acts only when a field loses focus, so an entry is checked once editing ends.
        if (hasFocus)
            return;
        switch (v.getId()) {
            case R.id.customr_fuelcapacity:

                String number = fuelCapacityInput.getText().toString();
                // An empty fuel capacity falls back to the car model's default capacity from
                // carInfo, and a redraw shows the restored value.
                if (number.isEmpty()) {
                    carProperty.fuelCapacity = carProperty.carInfo.fuelCapacity;
                    refreshViews();
                    return;
                }

                // Zero is rejected the same way as empty. Any other number leaves the model as
                // onNumberSet set it.
                if ((Float.parseFloat(number) == 0f)) {
                    carProperty.fuelCapacity = carProperty.carInfo.fuelCapacity;
                    refreshViews();
                    return;
                }
                return;
            default:

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions are stored directly as unit, kind and economy codes. The alarm period
        // is the exception and is translated back to days.
        switch (parent.getId()) {
            case R.id.distance:
                technicalSpecView.setDistanceUnit(position);
                carProperty.setDistanceUnit(position);
                break;
            case R.id.volume:
                technicalSpecView.setVolumeUnit(position);
                carProperty.setVolumeUnit(position);
                break;
            case R.id.kind:
                carProperty.setKind(position);
                break;
            case R.id.fule_efficiency:
                carProperty.setFuelEconomyType(position);
                break;
            case R.id.alarm_period:
                // Reverse of the table in onCreateView: positions 1 through 6 become 1, 3, 5, 7,
                // 14 and 30 days, and position 0 or any other becomes 0. For example, position 2
                // stores 3.
                switch (position) {
                    case 1:
                        carProperty.setAlarmPeriod(1);
                        break;
                    case 2:
                        carProperty.setAlarmPeriod(3);
                        break;
                    case 3:
                        carProperty.setAlarmPeriod(5);
                        break;
                    case 4:
                        carProperty.setAlarmPeriod(7);
                        break;
                    case 5:
                        carProperty.setAlarmPeriod(14);
                        break;
                    case 6:
                        carProperty.setAlarmPeriod(30);
                        break;
                    default:
                        carProperty.setAlarmPeriod(0);
                        break;
                }
                break;
            default:
                break;
        }
        // Every selection redraws, so unit labels and converted values follow the new unit at
        // once. A selection made while onCreateView is still binding the views (delivered at once
        // under Robolectric) is drawn by the refreshViews call that ends onCreateView.
        if (getView() != null)
            refreshViews();
    }

    /**
     * Receives the value confirmed in the keypad opened by showNumberKeyPad. type is the view id
     * passed there, and it selects which field number belongs to.
     */
    @Override
    public void onNumberSet(double number, int type) {
        int n;
        NumberFormat format = numberFormat;

        switch (type) {
            case R.id.odometer:
                // In miles mode the keypad value is converted to kilometres before any checks,
                // because all limits and stored odometer values are in kilometres. The cast to int
                // drops any fraction.
                if (carProperty.getDistanceUnit() == 1) {
                    n = Utility.milesToKilometers((int) number);
                } else {
                    n = (int) number;
                }
                // Clamps to the floor read in onCreate and shows an error on the field. For
                // example, with minOdometer 12000, an entry of 11000 km stores 12000.
                if (n < minOdometer) {
                    carProperty.odometer = minOdometer;
                    odometerLayout.setError(getString(R.string.alert_adjust_odometer));
                } else {
                    carProperty.odometer = n;
                    odometerLayout.setErrorEnabled(false);
                }

                // Caps the reading at 9999999 km. The offset check in the else branch runs only
                // when no cap was applied, and it pulls the replace odometer down to the new
                // reading, so an odometer of 40000 lowers an offset of 45000 to 40000.
                if (carProperty.odometer > 9999999) {
                    carProperty.odometer = 9999999;
                    odometerLayout.setError(getString(R.string.alert_over_max_odometer));
                } else if (carProperty.odometerOffset > carProperty.odometer) {
                    carProperty.odometerOffset = carProperty.odometer;
                    replaceOdometerLayout.setError(getString(R.string.alert_adjust_replace_odometer));
                }

                refreshViews();
                break;
            case R.id.replace_odometer:
                if (carProperty.getDistanceUnit() == 1) {
                    n = Utility.milesToKilometers((int) number);
                } else {
                    n = (int) number;
                }
                // The replace odometer may not exceed the current reading. With an odometer of
                // 50000, an entry of 60000 stores 50000 and shows an error, while 30000 is stored
                // and clears the error.
                if (n > carProperty.odometer) {
                    carProperty.odometerOffset = carProperty.odometer;
                    replaceOdometerLayout.setError(getString(R.string.alert_adjust_replace_odometer));
                } else {
                    carProperty.odometerOffset = n;
                    replaceOdometerLayout.setErrorEnabled(false);
                }

                refreshViews();
                break;
            case R.id.customr_fuelcapacity:

                // A capacity of zero shows a dialog and restores the car model's default. The two
                // texts are rewritten directly in the current volume unit, and the method returns
                // without calling refreshViews.
                if (number == 0) {
                    Utility.showResourceDialog(R.string.alert_fuel_capacity_cant_zero, getContext());
                    carProperty.fuelCapacity = carProperty.carInfo.fuelCapacity;
                    switch (carProperty.getVolumeUnit()) {
                        case 1:
                          fuelCapacityInput.setText(format.format(Utility.gallonsUsFromLiters(carProperty.fuelCapacity)));
                          reserveFuelText.setText(format.format(Utility.gallonsUsFromLiters(carProperty.getReserveFuel())));
                          break;
                        case 2:
                          fuelCapacityInput.setText(format.format(Utility.gallonsUkFromLiters(carProperty.fuelCapacity)));
                          reserveFuelText.setText(format.format(Utility.gallonsUkFromLiters(carProperty.getReserveFuel())));
                          break;
                        default:
                          fuelCapacityInput.setText(format.format(carProperty.fuelCapacity));
                          reserveFuelText.setText(format.format(carProperty.getReserveFuel()));
                          break;
                    }
                    return;
                }

                // The field shows the typed number as entered. The model receives it converted to
                // litres below, so the capacity redraws correctly later in any unit.
                fuelCapacityInput.setText(format.format(number));

                // Reuses the same unit codes as refreshViews: 1 converts from US gallons and 2
                // from UK gallons, and any other code takes the number as litres. The reserve text
                // is recomputed from the new capacity.
                switch (carProperty.getVolumeUnit()) {

                    case 1:
                      carProperty.fuelCapacity = Utility.litersFromUsGallons(number);
                      reserveFuelText.setText(format.format(Utility.gallonsUsFromLiters(carProperty.getReserveFuel())));
                      break;
                    case 2:
                      carProperty.fuelCapacity = Utility.litersFromUkGallons((number));
                      reserveFuelText.setText(format.format(Utility.gallonsUkFromLiters(carProperty.getReserveFuel())));
                      break;
                    default:  //Liters
                      carProperty.fuelCapacity = (float) number;
                      reserveFuelText.setText(format.format(carProperty.getReserveFuel()));
                      break;
                }

                break;
            default:
                return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating so the car_setting items are not added next to any
        // entries that were already there.
        menu.clear();
        inflater.inflate(R.menu.car_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done reads the text fields back. The nickname, odometer and capacity are only normalised
        // here. Every other setting was already written into carProperty by the listeners.
        if (id == R.id.done) {
            String oText = odometerInput.getText().toString();
            String nText = nicknameInput.getText().toString();
            String fText = fuelCapacityInput.getText().toString();
            // An empty nickname is stored as null rather than as an empty string.
            if (!nText.isEmpty())
                carProperty.nickname = nText;
            else
                carProperty.nickname = null;
            // An empty odometer field falls back to minOdometer. The text was written by
            // refreshViews as a whole number, so parseInt accepts it, and in miles mode it is
            // converted back to kilometres before the floor check.
            if (oText.isEmpty()) {
                carProperty.odometer = minOdometer;
            } else {

                int odometer = Integer.parseInt(oText);
                if (carProperty.getDistanceUnit() == 1)
                    odometer = Utility.milesToKilometers(odometer);

                if (odometer < minOdometer)
                    carProperty.odometer = minOdometer;
            }

            // As in onFocusChange, an empty or zero capacity falls back to the model default from
            // carInfo before saving.
            if (fText.isEmpty()) {
                carProperty.fuelCapacity = carProperty.carInfo.fuelCapacity;
            } else {
                if (Float.parseFloat(fText) == 0f) {
                    carProperty.fuelCapacity = carProperty.carInfo.fuelCapacity;
                }
            }

            CarDatabase db = new CarDatabase(getContext());
            db.open();
            // Result 1 asks the user to confirm through a dialog whose OK button runs a
            // SaveChangesListener for this fragment. Result 2 only shows a not-exist alert. Any
            // other result pauses sync and leaves the screen.
            int result = db.updateCarProperty(carProperty, false);
            db.close();
            switch (result) {
                default:
                    carSyncService.pauseSync();
                    NavigationActivity.navigateUpFromFragment(this);
                    break;
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.alert_data_has_change);
                    builder.setPositiveButton(R.string.ok, new SaveChangesListener(this));
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                case 2:
                    Utility.showResourceDialog(R.string.alert_data_not_exist, getContext());
                    break;
            }
        } else if (id == R.id.delete) {
            // Deletion runs only after the confirmation dialog's OK button is pressed. Cancel just
            // closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.r_u_shure_delete_car);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CarDatabase db = new CarDatabase(getContext());
                    db.open();
                    // the car is only flagged as removed
                    db.db.execSQL("UPDATE CarProperty SET\tRemove=1 WHERE Id=?", new Object[]{carProperty.id});
                    db.close();

                    carSyncService.pauseSync();
                    // Inside the anonymous listener, this would mean the listener, so the outer
                    // fragment is named explicitly for navigation.
                    NavigationActivity.navigateUpFromFragment(CarSettingFragment.this);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores progress set from code, such as the setProgress calls in refreshViews, so
        // redraws do not feed back into the model.
        if (!fromUser)
            return;
        switch (seekBar.getId()) {
          // The reserve amount shown comes from carProperty.getReserveFuel, so a new percentage
          // needs the full redraw. The alert bar only needs its own percentage label updated.
          case R.id.car_reserve_fuel_bar:
            carProperty.reserveFuelPCT = progress;
            refreshViews();
            break;
          case R.id.car_alert_fuel_bar:
            carProperty.alertFuelPCT = progress;
            alertFuelPctText.setText(String.valueOf(progress));
            break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.odometer:
                String title;
                int value;
                // The keypad is seeded in the field's display unit. Miles mode rounds the stored
                // kilometres to miles and allows no decimals (the last argument is 0).
                if (carProperty.getDistanceUnit() == 1) {
                  title = getString(R.string.odometer_hint_mile);
                  value = Utility.kilometersToMilesRounded(carProperty.odometer);
                } else {
                  title = getString(R.string.odometer_hint_km);
                  value = carProperty.odometer;
                }

                showNumberKeyPad(title, value, R.id.odometer, 0);
                break;
            case R.id.customr_fuelcapacity:
                double capacity;
                switch (carProperty.getVolumeUnit()) {
                    case 1:
                      title = getString(R.string.fuel_capacity_gallon_us);
                      capacity = Utility.gallonsUsFromLiters(carProperty.fuelCapacity);
                      break;
                    case 2:
                      title = getString(R.string.fuel_capacity_gallon_uk);
                      capacity = Utility.gallonsUkFromLiters(carProperty.fuelCapacity);
                      break;
                    default:  //Liter
                      title = getString(R.string.fuel_capacity_liter);
                      capacity = carProperty.fuelCapacity;
                      break;
                }
                // Capacity is edited with two decimals and seeded in the current volume unit.
                // onNumberSet converts the result back to litres.
                showNumberKeyPad(title, capacity, R.id.customr_fuelcapacity, 2);
                break;
            case R.id.car_register_date:
                String registerDate = carProperty.registerDate;
                int year, month, day;
                // With no stored date the picker opens on today's date. Otherwise the stored
                // year-month-day text is split on "-", and the month is reduced by one because
                // DatePickerDialog months start at 0.
                if(registerDate == null){
                  Calendar c = Calendar.getInstance();
                  year = c.get(Calendar.YEAR);
                  month = c.get(Calendar.MONTH) ;
                  day = c.get(Calendar.DAY_OF_MONTH);
                }
                else{
                  String[] dates = registerDate.split("-");
                  year = Integer.parseInt(dates[0]);
                  month = Integer.parseInt(dates[1]) - 1;
                  day = Integer.parseInt(dates[2]);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                    new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(year).append("-");
                        // The picker reports a zero-based month, so it is raised by one. Month and
                        // day are padded to two digits, giving year-MM-dd text that the parsing
                        // above can read back. For example, month index 2 becomes "03".
                        monthOfYear++;
                        if (monthOfYear < 10) {
                            builder.append("0" + monthOfYear);
                        } else {
                            builder.append(monthOfYear);
                        }
                        builder.append("-");
                        if (dayOfMonth < 10) {
                            builder.append("0" + dayOfMonth);
                        } else {
                            builder.append(dayOfMonth);
                        }
                        carProperty.registerDate = builder.toString();
                        refreshViews();
                    }
                  }, year, month, day);
                datePickerDialog.show();
                break;
            case R.id.replace_odometer:
                if (carProperty.getDistanceUnit() == 1) {
                  title = getString(R.string.replace_odometer_hint_mile);
                  value = Utility.kilometersToMilesRounded(carProperty.odometerOffset);
                } else {
                  title = getString(R.string.replace_odometer_hint_km);
                  value = carProperty.odometerOffset;
                }
                showNumberKeyPad(title, value, R.id.replace_odometer, 0);
                break;
            case R.id.bt_modify:
                // Passes the live carProperty rather than a clone to the spec change screen.
                Bundle specArgs = new Bundle();
                specArgs.putSerializable("CarPropertyObject", carProperty);
                NavigationActivity.navigateFromFragment(this, R.id.car_spec_change, specArgs);
                break;
            case R.id.pai_expire:
                // Uses the same parse and format rules as the register date, applied to
                // insuranceExpireDate.
                String expire = carProperty.insuranceExpireDate;
                if(expire == null){
                  Calendar c = Calendar.getInstance();
                  year = c.get(Calendar.YEAR);
                  month = c.get(Calendar.MONTH) ;
                  day = c.get(Calendar.DAY_OF_MONTH);
                }
                else{
                  String[] dates = expire.split("-");
                  year = Integer.parseInt(dates[0]);
                  month = Integer.parseInt(dates[1]) - 1;
                  day = Integer.parseInt(dates[2]);
                }
                DatePickerDialog paiDatePicker = new DatePickerDialog(getContext(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(year).append("-");
                            monthOfYear++;
                            if (monthOfYear < 10) {
                                builder.append("0" + monthOfYear);
                            } else {
                                builder.append(monthOfYear);
                            }
                            builder.append("-");
                            if (dayOfMonth < 10) {
                                builder.append("0" + dayOfMonth);
                            } else {
                                builder.append(dayOfMonth);
                            }
                            carProperty.insuranceExpireDate = builder.toString();
                            refreshViews();
                        }
                    }, year, month, day);
                paiDatePicker.show();
                break;
        }
    }

    /**
     * Opens at most one keypad. If a dialog tagged "NumberKeyPadDialog" is already showing, for
     * example after a quick double tap, the call returns. type travels through the dialog and
     * comes back as onNumberSet's type argument, and decimal sets how many fraction digits may be
     * entered.
     */
    public void showNumberKeyPad(String title, double defaultValue, int type, int decimal){
      final String TAG = "NumberKeyPadDialog";
      if(getFragmentManager().findFragmentByTag(TAG) != null)
        return;
      NumberKeypadDialog dialog = NumberKeypadDialog.newInstance(decimal, type, title);
      dialog.setValue(defaultValue);
      dialog.listener = this;
      dialog.show(getFragmentManager(), TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs each time the fragment stops, so app widgets are redrawn after leaving this screen.
        AppWidget.updateAll(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate. It pairs with onCreate rather than onCreateView,
        // so the binding outlives any single view.
        carSyncService.unbind();
    }
}

/*
 * Edits one car's sale listing on an Android fragment. The editable state is the CarSpecData in
 * lorlaVoInfo, and the CarPropertyObject in carInfo supplies the car's fixed data, such as its id,
 * plate, type and units. onCreate reads both from the arguments and registers for results from
 * other screens, and onCreateView fills every view from them. User input comes back through
 * several paths, each of which writes into lorlaVoInfo and refreshes its view: onNumberSet
 * (keypad), onFragmentResult (equipment, photos, address), onActivityResult (review photo,
 * favorite) and the listener classes created in onCreateView and onClick. validateAndCollectForm
 * guards both the preview and the send action, and the two nested ServerAsyncTask classes do the
 * network work for saving the listing and uploading a review photo.
 */
package com.lorrinor.fragments.lorlaVo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.CarTechnicalSpecView;
import com.kyleduo.switchbutton.SwitchButton;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import app.lorlavo.callbacks.PhotoSourceDialogListener;
import app.lorlavo.callbacks.SaveDoneCallback;
import app.lorlavo.callbacks.SelectionSaveListener;
import app.lorlavo.callbacks.SecondarySelectionListener;
import app.lorlavo.callbacks.VisibilityToggleListener;
import app.lorlavo.callbacks.PurchaseClickListener;
import app.lorlavo.callbacks.MonthPickerListener;
import app.lorlavo.callbacks.RegisterDateListener;
import app.lorlavo.task.ServerAsyncTask;
import app.database.CarDatabase;
import app.account.UserAccount;
import app.config.ConfigClient;
import app.config.RegionList;
import app.dialog.NumberKeypadDialog;
import app.json.ServerApi;
import app.net.ApiClient;
import app.net.CarSpecData;
import app.net.ImageAttachment;
import app.net.Order;
import app.parser.SaleCarDetailReader;
import app.parser.CarPhotoDetailReader;
import app.parser.ServerResponse;

import base.BaseFragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import com.lorrinor.server.ServerException;

/**
 * This screen edits a car's sale listing. Changes are held in lorlaVoInfo and sent to the server
 * only when the send action is chosen and the form validates.
 */
public class LorlaVoEditFragment extends BaseFragment implements View.OnClickListener, NumberKeypadDialog.OnNumberSetListener, FragmentResultListener {

    /**
     * Position of the "please select" placeholder in the transmission and ridership spinners,
     * which both put it at index 0.
     */
    public static final int DEFAULT_SELECTION = 0;
    /**
     * Groups digits in threes for the price and odometer texts. With an English locale, 1234567
     * formats as "1,234,567", and fraction digits are not shown.
     */
    public final DecimalFormat priceFormat = new DecimalFormat("#,###,###");
    /**
     * The car record from the arguments. It supplies the id, plate, type, register date, odometer
     * and the distance and volume units.
     */
    public CarPropertyObject carInfo;
    /**
     * The listing being edited. Every listener and result handler writes into it, and it is the
     * object sent by SaveSaleInfoTask.
     */
    public CarSpecData lorlaVoInfo;
    /**
     * Formats an owner Order into address text for showAddress. onCreateView creates it only when
     * a context is available.
     */
    public RegionList addressFormatter;
    public TextView transmissionTitle, ridershipTitle, otherColorTitle;
    public EditText otherColorInput;
    public EditText registerDateInput, manufactureDateInput;
    public TextView registerDateTitle;
    public EditText titleInput, featureInput, vinInput, engineNumberInput;
    public SwitchButton readyForSaleSwitch;
    public TextView equipTitle, photoTitle, reviewStatusText, odometerText, distanceUnitText;
    public TextView displayNameText, displayContactText, displayAddress;
    public TextView salePriceText;
    public TableRow otherColorRow;
    /**
     * The latest review photo upload. uploadPhoto cancels it before it starts another, so at most
     * one upload from this fragment keeps running.
     */
    public UploadReviewPhotoTask uploadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The three result keys below must be registered here rather than in onCreateView, so that
        // a result set while this fragment is off screen still reaches it when it starts again.
        super.onCreate(savedInstanceState);
        // Both objects come only from the arguments, and onCreateView reads them without null
        // checks. Callers must therefore supply "CarPropertyObject" and "LorlaVoInfo".
        Bundle args = getArguments();
        if (args != null) {
            carInfo = (CarPropertyObject) args.getSerializable("CarPropertyObject");
            lorlaVoInfo = args.getParcelable("LorlaVoInfo");
        }
        // Although the variable is named childFM, these listeners go on the parent fragment
        // manager with this fragment as the lifecycle owner. A result set under any of the three
        // keys is delivered to onFragmentResult once this fragment is at least started, and the
        // registrations end when it is destroyed.
        FragmentManager childFM = getParentFragmentManager();
        childFM.setFragmentResultListener("EquipDataBundle", this, this);
        childFM.setFragmentResultListener("UserAddressListBundle", this, this);
        childFM.setFragmentResultListener("LorlaVoUploadPhotoFragment", this, this);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is never invoked and the send action does not
        // appear.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fm_lorlavo_edit, container, false);
        NavigationActivity.setTitleRes(getActivity(), R.string.sale_car_info);

        {
            // The spec view shows the car record's data in its volume unit, and its clicks go to
            // the shared onClick.
            CarTechnicalSpecView carSpecView = root.findViewById(R.id.technical_spec_view);
            carSpecView.setCarInfo(carInfo.carInfo);
            carSpecView.setVolumeUnit(carInfo.getVolumeUnit());
            carSpecView.setOnClickListener(this);
        }

        // All three spinners and addressFormatter are set up only inside this block. If there is
        // no context, addressFormatter stays null for showAddress.
        Context optionalContext = getContext();
        if (optionalContext != null) {
            Context context = optionalContext;
            // Transmission selection
            transmissionTitle = root.findViewById(R.id.transmission_title);
            Spinner transmissionSpinner = root.findViewById(R.id.transmission);
            String[] transmissionSelection;
            // A carInfo type above 1 gets the car transmission list; any other type gets the
            // motorcycle list. The same test decides below whether the ridership row is shown.
            if (carInfo.carInfo.type > 1)
                transmissionSelection = getResources().getStringArray(R.array.car_transmission);
            else
                transmissionSelection = getResources().getStringArray(R.array.motorcycle_transmission);
            {
                // Copies the list into an array one longer with the placeholder first, so each
                // resource entry moves up one position. For example, a three-entry list becomes
                // four entries, and a stored transmission of 2 selects the second resource entry.
                String[] newArr = new String[transmissionSelection.length + 1];
                newArr[0] = getString(R.string.please_select);
                int i = 1;
                for (String s : transmissionSelection) {
                    newArr[i++] = s;
                }
                transmissionSelection = newArr;
            }
            // Each spinner uses a right-aligned item layout for the closed view and the platform
            // dropdown layout for the open list.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    R.layout.simple_spinner_item_right, transmissionSelection);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            transmissionSpinner.setAdapter(adapter);
            // transmission holds the spinner position. A value of 0 means nothing has been
            // chosen, and validateAndCollectForm marks that title red.
            if (lorlaVoInfo.transmission == 0)
                transmissionSpinner.setSelection(DEFAULT_SELECTION);
            else
                transmissionSpinner.setSelection(lorlaVoInfo.transmission);
            // Transmission changes go to SelectionSaveListener, which is given this fragment.
            transmissionSpinner.setOnItemSelectedListener(new SelectionSaveListener(this));

            // Ridership selection
            ridershipTitle = root.findViewById(R.id.ridership_title);
            TableRow ridershipRow = root.findViewById(R.id.row_ridership);
            // The ridership row uses the same type threshold as the transmission list above.
            if (carInfo.carInfo.type > 1)
                ridershipRow.setVisibility(View.VISIBLE);
            else {
                // Types 1 and below hide the ridership row and fix its value at 2. That keeps the
                // required-field check at ridership from failing for a row the user cannot see.
                lorlaVoInfo.ridership = 2;
                ridershipRow.setVisibility(View.GONE);
            }
            // The ridership spinner reports changes to SecondarySelectionListener.
            Spinner ridershipSpinner = root.findViewById(R.id.ridership);
            // Positions 1 to 12 show the numbers 1 to 12, so ridership stores the count itself. For
            // example, position 5 shows "5". Position 0 is the placeholder.
            String[] ridershipSelection = new String[13];
            ridershipSelection[DEFAULT_SELECTION] = getString(R.string.please_select);
            for (int i = 1; i < 13; i++) {
                ridershipSelection[i] = String.valueOf(i);
            }
            ArrayAdapter<String> ridershipAdapter = new ArrayAdapter<>(context,
                    R.layout.simple_spinner_item_right, ridershipSelection);
            ridershipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ridershipSpinner.setAdapter(ridershipAdapter);
            // As with transmission, 0 shows the placeholder, and any other value is used directly
            // as the spinner position, so it must be between 1 and 12.
            if (lorlaVoInfo.ridership == 0)
                ridershipSpinner.setSelection(DEFAULT_SELECTION);
            else
                ridershipSpinner.setSelection(lorlaVoInfo.ridership);
            ridershipSpinner.setOnItemSelectedListener(new SecondarySelectionListener(this));

            // Color selection
            otherColorTitle = root.findViewById(R.id.other_color_title);
            otherColorRow = root.findViewById(R.id.row_other_color);
            otherColorInput = root.findViewById(R.id.other_color);
            Spinner colorSpinner = root.findViewById(R.id.color);
            String[] colors = getResources().getStringArray(R.array.vehicle_color);
            ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item_right, colors);
            colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            colorSpinner.setAdapter(colorAdapter);
            // colorId indexes the colour list directly, with no placeholder. A value of 0 makes
            // the free-text colour required.
            colorSpinner.setSelection(lorlaVoInfo.colorId);
            // VisibilityToggleListener gets this fragment and the colour changes. otherColorRow is
            // kept in a field so it can be reached from outside this method.
            colorSpinner.setOnItemSelectedListener(new VisibilityToggleListener(this));
            // color holds the free-text colour.
            otherColorInput.setText(lorlaVoInfo.color);

            // The region list is built for the country named in the app's resources.
            addressFormatter = new RegionList(context, getString(R.string.country));
        }

        TextView plateText = root.findViewById(R.id.plate);
        plateText.setText(carInfo.plate);

        Button equipButton = root.findViewById(R.id.bt_equip);
        equipButton.setOnClickListener(this);
        equipTitle = root.findViewById(R.id.equip_title);

        Button addressChoose = root.findViewById(R.id.bt_address_choose);
        addressChoose.setOnClickListener(this);

        titleInput = root.findViewById(R.id.title);
        titleInput.setText(lorlaVoInfo.title);
        featureInput = root.findViewById(R.id.feature);
        featureInput.setText(lorlaVoInfo.feature);

        photoTitle = root.findViewById(R.id.photo_title);
        Button uploadButton = root.findViewById(R.id.bt_upload_photo);
        uploadButton.setOnClickListener(this);
        // REVIEW PHOTO
        reviewStatusText = root.findViewById(R.id.review_status);
        // Must come after reviewStatusText is looked up, since it writes the label straight into
        // that view.
        updateReviewStatus();
        Button uploadReviewButton = root.findViewById(R.id.bt_upload_review_photo);
        uploadReviewButton.setOnClickListener(this);

        // ODOMETER
        odometerText = root.findViewById(R.id.odometer);
        odometerText.setOnClickListener(this);
        distanceUnitText = root.findViewById(R.id.distance_unit);
        // Needs both odometerText and distanceUnitText to be assigned first.
        updateDistanceDisplay();
        registerDateTitle = root.findViewById(R.id.original_register_date_title);
        registerDateInput = root.findViewById(R.id.original_register_date);
        registerDateInput.setOnClickListener(this);
        manufactureDateInput = root.findViewById(R.id.date_of_manufacture);
        manufactureDateInput.setOnClickListener(this);

        // DISPLAY INFO
        displayNameText = root.findViewById(R.id.display_name);
        displayContactText = root.findViewById(R.id.display_contact);
        displayAddress = root.findViewById(R.id.display_address);
        // Runs only after all three display views are found, because showAddress writes to each of
        // them.
        showAddress(lorlaVoInfo.owner);

        vinInput = root.findViewById(R.id.vin);
        vinInput.setText(lorlaVoInfo.vin);
        engineNumberInput = root.findViewById(R.id.engine_number);
        engineNumberInput.setText(lorlaVoInfo.engineNumber);

        TextView viewCountText = root.findViewById(R.id.view_count);
        viewCountText.setText(String.valueOf(lorlaVoInfo.viewCount));
        salePriceText = root.findViewById(R.id.sale_price);
        salePriceText.setOnClickListener(this);
        // The stored integer price is shown grouped, so 250000 appears as "250,000" in an English
        // locale.
        salePriceText.setText(priceFormat.format(lorlaVoInfo.price));

        showAddress(lorlaVoInfo.owner);
        readyForSaleSwitch = root.findViewById(R.id.ready_for_sale);
        // The switch state is copied back into forSale only in validateAndCollectForm.
        readyForSaleSwitch.setChecked(lorlaVoInfo.forSale);

        {
            Button previewButton = root.findViewById(R.id.bt_preview);
            previewButton.setOnClickListener(this);
        }

        return root;
    }

    /**
     * With a null order, this shows the "none" text and hides the contact and address lines.
     * Otherwise it shows the order title as the name, the formatted address and the first line's
     * productName as the contact. If there is no first line, the contact view stays visible with
     * whatever text it had before.
     */
    public final void showAddress(Order order) {
        Objects.toString(order);
        if (order == null) {
            displayNameText.setText(R.string.none);
            displayContactText.setVisibility(View.GONE);
            displayAddress.setVisibility(View.GONE);
            return;
        }
        displayContactText.setVisibility(View.VISIBLE);
        displayAddress.setVisibility(View.VISIBLE);
        displayNameText.setText(order.title);
        String addressText = addressFormatter.getAddress(order);
        displayAddress.setText(addressText);
        Order.OrderLine firstLine = order.firstLine();
        if (firstLine != null) {
            displayContactText.setText(firstLine.productName);
        }
    }

    public final void updateDistanceDisplay() {
        // odometer is always kept in kilometres. Unit 0 shows it as is, and any other unit shows it
        // converted to miles.
        int unitType = carInfo.getDistanceUnit();
        if (unitType == 0) {
            distanceUnitText.setText(R.string.km);
            odometerText.setText(priceFormat.format((long)lorlaVoInfo.odometer));
        } else {
            distanceUnitText.setText(R.string.mile);
            odometerText.setText(priceFormat.format((long)
                    Utility.kilometersToMilesRounded(lorlaVoInfo.odometer)));
        }
    }

    /**
     * Shows the label and colour for lorlaVoInfo.reviewStatus. The value is used directly as an
     * index into the lorlavo_review_status array, so it must be a valid position in that array.
     */
    public final void updateReviewStatus() {
        String[] labels = getResources().getStringArray(R.array.lorlavo_review_status);
        reviewStatusText.setText(labels[lorlaVoInfo.reviewStatus]);
        // Status 3 is shown in the oceans colour and 2 in red. Every other status, including the 1
        // set after an upload, is shown in gray.
        if (lorlaVoInfo.reviewStatus == 3) {
            reviewStatusText.setTextColor(getResources().getColor(R.color.oceans));
        } else if (lorlaVoInfo.reviewStatus == 2) {
            reviewStatusText.setTextColor(getResources().getColor(R.color.red));
        } else
            reviewStatusText.setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    public final void onClick(View v) {
        Bundle extras;
        // Each case either opens an input dialog, whose value returns through onNumberSet or a
        // listener, or navigates to another screen with a bundle. The results of those screens
        // come back through onFragmentResult.
        switch (v.getId()) {
            case R.id.odometer: {
                Context context = getContext();
                if (context == null)
                    break;
                String label;
                int initValue;
                // For unit 1, the keypad opens in miles from the car record's odometer. For any
                // other unit, it opens in kilometres. Either way, the starting value comes from
                // carInfo rather than from the listing.
                if (carInfo.getDistanceUnit() == 1) {
                    label = getString(R.string.odometer_hint_mile);
                    initValue = Utility.kilometersToMilesRounded(carInfo.odometer);
                } else {
                    label = getString(R.string.odometer_hint_km);
                    initValue = carInfo.odometer;
                }
                // R.id.odometer is passed on so that onNumberSet knows which field the typed
                // number belongs to.
                showNumberKeyPad(label, initValue, R.id.odometer);
                break;
            }
            case R.id.sale_price: {
                Context context = getContext();
                if (context == null)
                    break;
                // The integer price is widened to float because showNumberKeyPad takes a float
                // starting value.
                showNumberKeyPad(context.getString(R.string.sale_price),
                        (float)lorlaVoInfo.price, R.id.sale_price);
                break;
            }
            // The equipment screen gets the current tag ids and the car type. onFragmentResult
            // replaces the tags when a list arrives under "EquipDataBundle".
            case R.id.bt_equip:
                extras = new Bundle();
                extras.putIntegerArrayList("List", lorlaVoInfo.tags);
                extras.putInt("Category", carInfo.getCarType());
                NavigationActivity.navigateFromFragment(this, R.id.sale_car_equip_list, extras);
                break;
            // AddressUUID is the current owner's uuid, or null when no owner is set yet. The
            // chosen Order comes back under "UserAddressListBundle".
            case R.id.bt_address_choose: {
                String optionalUUID;
                if (lorlaVoInfo.owner != null) {
                    optionalUUID = lorlaVoInfo.owner.uuid;
                } else {
                    optionalUUID = null;
                }
                Bundle args = new Bundle();
                args.putBoolean("ChooseMode", true);
                args.putString("AddressUUID", optionalUUID);
                NavigationActivity.navigateFromFragment(this,
                        R.id.user_address_list, args);
                break;
            }
            case R.id.bt_modify:
                extras = new Bundle();
                extras.putSerializable("CarPropertyObject", carInfo);
                NavigationActivity.navigateFromFragment(this, R.id.car_spec_change, extras);
                break;
            case R.id.original_register_date: {
                Context context = getContext();
                if (context == null)
                    break;
                // The date picker starts from the car record's register date, or from today when
                // that date is null.
                String registerDate = carInfo.registerDate;
                int selectedYear, selectedMonth, selectedDay;
                if (registerDate == null) {
                    Calendar calendar = Calendar.getInstance();
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                } else {
                    // Expects three dash-separated numbers in year, month, day order. The month is
                    // lowered by one because Calendar and DatePickerDialog count months from 0, so
                    // a stored month of 3 becomes index 2.
                    String[] tokens = registerDate.split("-");
                    selectedYear = Integer.parseInt(tokens[0]);
                    selectedMonth = Integer.parseInt(tokens[1]) - 1;
                    selectedDay = Integer.parseInt(tokens[2]);
                }
                DatePickerDialog dialog = new DatePickerDialog(context,
                        new RegisterDateListener(this),
                        selectedYear,
                        selectedMonth,
                        selectedDay);
                dialog.show();
                break;
            }
            // The photo screen gets the listing's image list and the car id. onFragmentResult
            // replaces lorlaVoInfo.images with the list returned under
            // "LorlaVoUploadPhotoFragment".
            case R.id.bt_upload_photo:
                long carId = carInfo.id;
                ArrayList<ImageAttachment> photoList = lorlaVoInfo.images;
                Bundle args = new Bundle();
                args.putParcelableArrayList("List", photoList);
                args.putLong("CarId", carId);
                NavigationActivity.navigateFromFragment(this, R.id.sale_car_upload_photo, args);
                break;
            // A review photo requires a verified account first and then an accountType other than
            // 0. Each failing check shows its own dialog and stops here.
            case R.id.bt_upload_review_photo:
                UserAccount userInfo = ConfigClient.instance.getUserInfo();
                if (!userInfo.verified) {
                    Utility.showResourceDialog(R.string.please_verify_account, context);
                    break;
                }
                if (userInfo.accountType == 0) {
                    Utility.showResourceDialogWithOptions(context,
                            R.string.alert_need_to_subscription_for_review_sale_car, true,
                            new PurchaseClickListener(this));
                    break;
                }
                String[] vehicleDamageImageSource = new String[] {
                        getString(R.string.take_photo_form_gallery),
                        getString(R.string.take_photo_form_camera)
                };
                // The choice between the two photo sources is offered only once storage permission
                // is granted. The picked image later reaches onActivityResult.
                if (Utility.requestStoragePermission(getContext())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setItems(vehicleDamageImageSource, new PhotoSourceDialogListener(this));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            case R.id.date_of_manufacture: {
                if (getContext() == null)
                    break;
                // The manufacture date is read from the listing, not the car record, and only its
                // year and month are used. A month of 3 becomes index 2, and a null date starts
                // the picker from the current month.
                String registerDate = lorlaVoInfo.manufactureDate;
                int selectedYear, selectedMonth;
                if (registerDate == null) {
                    Calendar calendar = Calendar.getInstance();
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                } else {
                    String[] tokens = registerDate.split("-");
                    selectedYear = Integer.parseInt(tokens[0]);
                    selectedMonth = Integer.parseInt(tokens[1]) - 1;
                }
                // MonthPickerListener gets this fragment and receives the chosen year and month.
                MonthPickerDialog monthDialog = new MonthPickerDialog.Builder(getContext(),
                        new MonthPickerListener(this),
                        selectedYear,
                        selectedMonth)
                        .build();
                monthDialog.show();
                break;
            }
            case R.id.bt_preview:
                // Preview opens only after validation, which also copies the text inputs into
                // lorlaVoInfo.
                if (validateAndCollectForm()) {
                    Bundle newArgs = LorlaVoInfoFragment.newArguments(lorlaVoInfo, true);
                    NavigationActivity.navigateFromFragment(this, R.id.sale_car_info, newArgs);
                }
                break;
        }
    }

    /**
     * Called each time the fragment becomes visible. Counts and dates changed while another screen
     * was on top are redrawn from lorlaVoInfo here.
     */
    @Override
    public final void onStart() {
        super.onStart();

        if (getActivity() == null)
            return;

        // The photo count is updated only here and not in onFragmentResult, so it reflects new
        // images the next time the fragment starts.
        equipTitle.setText(getString(R.string.num_of_equip, lorlaVoInfo.tags.size()));
        photoTitle.setText(getString(R.string.num_of_vehicle_photo, lorlaVoInfo.images.size()));
        registerDateInput.setText(lorlaVoInfo.registerDate);
        manufactureDateInput.setText(lorlaVoInfo.manufactureDate);
    }

    /**
     * Asks for confirmation before leaving. The fragment navigates up only from the dialog's click
     * listener.
     */
    @Override
    public final boolean onBackPressed() {
        Context context = getContext();
        Utility.showResourceDialogWithOptions(context, R.string.alert_confirm_abort_modified, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NavigationActivity.navigateUpFromFragment(LorlaVoEditFragment.this);
                    }
                });
        // Returns false whatever the user chooses, and the confirmation dialog handles leaving.
        return false;
    }

    /**
     * Takes the value typed on the keypad and routes it by the view id passed to showNumberKeyPad.
     */
    @Override
    public final void onNumberSet(double number, @IdRes int viewId) {
        switch (viewId) {
            case R.id.sale_price:
                // The keypad value is truncated to an int, so 12345.9 is stored as 12345.
                lorlaVoInfo.price = (int)number;
                salePriceText.setText(priceFormat.format(lorlaVoInfo.price));
                break;
            case R.id.odometer:
                // The database is opened only for this one query and closed again right away. The
                // query returns the highest odometer already recorded for this car.
                CarDatabase database = new CarDatabase(getContext());
                database.open();
                int latestOdometer = database.getMaxOdometer(carInfo.id);
                database.close();
                int filledOdometer;
                // Miles are converted to kilometres before the comparison, because both the stored
                // odometer and the database maximum are in kilometres.
                if (carInfo.getDistanceUnit() == 1) {
                    filledOdometer = Utility.milesToKilometers((int)number);
                } else {
                    filledOdometer = (int)number;
                }

                // For example, with 50000 km already recorded, typing 48000 km stores 50000 and
                // shows the adjust-odometer alert. Typing 52000 stores 52000.
                if (filledOdometer < latestOdometer) {
                    // Don't allow to modify odometer less than last record
                    lorlaVoInfo.odometer = latestOdometer;
                    Utility.showResourceDialog(R.string.alert_adjust_odometer, getContext());
                } else {
                    lorlaVoInfo.odometer = filledOdometer;
                }
                updateDistanceDisplay();
                break;
        }
    }


    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears the items already in the menu so that only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.lorlavo_info, menu);
    }

    /**
     * The send action starts a save only after validation passes. The task posts lorlaVoInfo, and
     * SaveDoneCallback receives the outcome.
     */
    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_send:
                if (validateAndCollectForm()) {
                    SaveSaleInfoTask task = new SaveSaleInfoTask(getContext());
                    task.callback = new SaveDoneCallback(this);
                    task.execute(lorlaVoInfo);
                }
                break;
        }
        // Returns false for every item, including the send action.
        return false;
    }

    /**
     * The required fields are transmission, ridership, the free-text colour when colorId is 0, an
     * owner address, the register date text and the price. Each title turns red or gray, and one
     * alert covers all missing fields. The text inputs are copied into lorlaVoInfo only when every
     * check passes.
     */
    public final boolean validateAndCollectForm() {
        // Titles of failing fields are set to red and titles of passing fields are reset to gray,
        // so marks from an earlier attempt are cleared.
        int red = getResources().getColor(R.color.red);
        int gray = getResources().getColor(R.color.gray);

        // Every check runs even after one fails, so all missing fields are marked red in a single
        // pass before the single alert.
        boolean sendRequest = true;
        if (lorlaVoInfo.transmission == 0) {
            transmissionTitle.setTextColor(red);
            sendRequest = false;
        } else
            transmissionTitle.setTextColor(gray);
        if (lorlaVoInfo.ridership == 0) {
            ridershipTitle.setTextColor(red);
            sendRequest = false;
        } else
            ridershipTitle.setTextColor(gray);

        String otherColor = otherColorInput.getText().toString();
        // When a colour is chosen from the list, the free-text colour is neither checked nor
        // copied, and color keeps its previous value.
        if (lorlaVoInfo.colorId == 0) {
            if (otherColor.isEmpty()) {
                otherColorTitle.setTextColor(red);
                sendRequest = false;
                // Empty colour text clears color even though validation is about to fail.
                lorlaVoInfo.color = null;
            } else {
                lorlaVoInfo.color = otherColor;
                otherColorTitle.setTextColor(gray);
            }
        }
        if (lorlaVoInfo.owner == null) {
            displayNameText.setTextColor(red);
            sendRequest = false;
        } else
            displayNameText.setTextColor(gray);
        if (lorlaVoInfo.registerDate == null) {
            registerDateTitle.setTextColor(red);
            sendRequest = false;
        } else
            registerDateTitle.setTextColor(gray);
        // The price is required as well.
        if (lorlaVoInfo.price <= 0) {
            salePriceText.setTextColor(red);
            sendRequest = false;
        } else
            salePriceText.setTextColor(gray);

        // When validation fails, the listing keeps its old text values. Only color may already
        // have changed above.
        if (!sendRequest) {
            Utility.showResourceDialog(R.string.alert_fill_required_fields, getContext());
            return false;
        }

        // The car id is copied from the car record here, so it is set on lorlaVoInfo only after a
        // validation passes.
        lorlaVoInfo.carId = carInfo.id;
        // Each optional text field is stored as null when left empty. For example, a blank VIN is
        // sent as null, not as an empty string.
        lorlaVoInfo.title = titleInput.getText().toString();
        if (lorlaVoInfo.title.isEmpty())
            lorlaVoInfo.title = null;
        lorlaVoInfo.feature = featureInput.getText().toString();
        if (lorlaVoInfo.feature.isEmpty())
            lorlaVoInfo.feature = null;
        lorlaVoInfo.vin = vinInput.getText().toString();
        if (lorlaVoInfo.vin.isEmpty())
            lorlaVoInfo.vin = null;
        lorlaVoInfo.engineNumber = engineNumberInput.getText().toString();
        if (lorlaVoInfo.engineNumber.isEmpty())
            lorlaVoInfo.engineNumber = null;
        lorlaVoInfo.forSale = readyForSaleSwitch.isChecked();
        return true;
    }

    /**
     * Opens the number keypad dialog, which reports its value to onNumberSet together with viewId.
     */
    public final void showNumberKeyPad(String label, float initValue, @IdRes int viewId) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)
            return;
        // If a keypad with this tag is already attached, the call does nothing, which prevents a
        // second dialog opened by a quick double tap.
        Fragment oldFragment = fragmentManager.findFragmentByTag("NumberKeyPadDialog");
        if (oldFragment != null)
            return;
        NumberKeypadDialog keypad = NumberKeypadDialog.newInstance(0, viewId, label);
        keypad.setValue(initValue);
        // Setting this fragment as the listener is how onNumberSet receives the value.
        keypad.listener = this;
        keypad.show(getFragmentManager(), "NumberKeyPadDialog");
    }

    // Results delivered by other fragments through the parent fragment manager
    @Override
    public final void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // Each request key replaces one part of lorlaVoInfo with the returned value. Tags and
        // owner are redrawn at once, while the photo count waits for onStart.
        switch (requestKey) {
            case "EquipDataBundle":
                lorlaVoInfo.tags = result.getIntegerArrayList("List");
                equipTitle.setText(getString(R.string.num_of_equip, lorlaVoInfo.tags.size()));
                break;
            case "LorlaVoUploadPhotoFragment":
                lorlaVoInfo.images = result.getParcelableArrayList("List");
                break;
            case "UserAddressListBundle":
                // The returned address is an Order object, and showAddress formats it the same way
                // as at creation.
                lorlaVoInfo.owner = (Order) result.getSerializable("Address");
                showAddress(lorlaVoInfo.owner);
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker, are ignored.
        if (resultCode != Activity.RESULT_OK)
            return;
        Context optionalContext = getContext();
        if (optionalContext == null)
            return;
        Context context = optionalContext;
        try {
            File photoFile;
            switch (requestCode) {
                // Request code 124 reads the image from Utility's cache image file.
                case 124:
                    photoFile = Utility.getCacheImageFile(context);
                    uploadPhoto(context, photoFile);
                    break;
                // Request code 123 turns the returned content URI into a file path. A missing URI
                // ends the handling without an upload.
                case 123:
                    Uri selectUri = data.getData();
                    if (selectUri == null)
                        break;
                    String path = Utility.getFilePathFromUri(context, selectUri);
                    photoFile = new File(path);
                    uploadPhoto(context, photoFile);
                    break;
                // Request code 125 copies only the favorite flag from the returned listing and
                // leaves all other edits untouched.
                case 125:
                    CarSpecData result = data.getParcelableExtra("LorlaVoInfo");
                    lorlaVoInfo.favorite = result.favorite;
                    break;
            }
        } catch (Exception e) {
            // Any failure in decoding, resizing or starting the upload is printed and otherwise
            // ignored, so the user sees no error.
            e.printStackTrace();
        }
    }

    /**
     * Writes a resized JPEG copy of the photo and starts a review photo upload for it. Decode and
     * write errors are thrown to the caller.
     */
    public final void uploadPhoto(Context context, File photoFile) throws Exception {
        // resize the photo for upload
        File cacheDir = context.getExternalCacheDir();
        // The resized copy always goes to the same "tmp.jpeg" in the external cache, overwriting
        // the previous one.
        File tempResizeFile = new File(cacheDir, "tmp.jpeg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap photo = BitmapFactory.decodeFile(photoFile.getPath(), options);
        // Scales the photo to fit within 1920 by 1920.
        photo = Utility.scaleBitmapToFit(photo, 1920, 1920);
        FileOutputStream outputStream = new FileOutputStream(tempResizeFile);
        // Compresses at JPEG quality 90. The stream is flushed and closed before the file is
        // handed to the task.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        outputStream.flush();
        outputStream.close();

        // Only the newest upload is kept, so any earlier task is cancelled before the new one
        // starts.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        // The car id comes from lorlaVoInfo, which validateAndCollectForm sets from the car
        // record. Before the first successful validation, it holds whatever value the arguments
        // carried.
        uploadTask = new UploadReviewPhotoTask(context, lorlaVoInfo.carId);
        uploadTask.execute(tempResizeFile);
    }

    /**
     * Sends the whole listing to the server and parses the reply. As a static nested class, it
     * holds no reference to the fragment, and SaveDoneCallback receives the outcome.
     */
    public static final class SaveSaleInfoTask extends ServerAsyncTask<CarSpecData, Integer> {
        public SaveSaleInfoTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, CarSpecData[] args) throws ServerException {
            BufferedInputStream bis = null;
            HttpURLConnection connection = null;
            try {
                // Only the first argument is sent, which is the lorlaVoInfo passed to execute.
                CarSpecData carInfo = args[0];
                String requestPath = "LorlaVo?M=PutSaleInfo";
                ServerApi body = new ServerApi();
                body.writeCar(carInfo);
                // Posts the listing as JSON through ServerApi.writeCar to the PutSaleInfo path.
                // The reply is read into a SaleCarDetailReader before the stream is closed.
                connection = client.postJson(requestPath, body, true);
                bis = new BufferedInputStream(connection.getInputStream());
                SaleCarDetailReader reader = new SaleCarDetailReader(bis);
                bis.close();
                return reader;
            } catch (IOException e) {
                // Any I/O failure becomes a ServerException with code -10. The finally block below
                // disconnects the connection in every case.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * This class is an inner class because deliverResult writes to lorlaVoInfo and refreshes this
     * fragment's status label.
     */
    public final class UploadReviewPhotoTask extends ServerAsyncTask<File, Integer> {
        /**
         * The car id is fixed when the task is created, so a later change to lorlaVoInfo does not
         * change where a running upload goes.
         */
        public final long carId;
        public UploadReviewPhotoTask(Context context, long carId) {
            super(context);
            this.carId = carId;
        }

        @Override
        public final ServerResponse request(ApiClient client, File[] photo) throws ServerException {
            BufferedInputStream bis = null;
            HttpURLConnection connection = null;
            try {
                final long carId = this.carId;
                final File photoFile = photo[0];
                final int code = ServerApi.defaultCode;
                // Reads the whole file into memory in 4096-byte chunks, and the loop ends when
                // read returns no more bytes.
                final int bufferSize = 4096;
                byte[] buffer = new byte[bufferSize];
                FileInputStream photoInputStream = new FileInputStream(photoFile);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int length;
                while ((length = photoInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                photoInputStream.close();
                // The bytes are sent as the raw JPEG request body, and the car id is added to the
                // query string.
                String contentType = "image/jpeg;charset=utf-8";
                String path = "LorlaVo?M=UploadReviewPhoto&CarId=" + carId;
                // The reply is read into a CarPhotoDetailReader before the stream is closed.
                connection = client.executeRequest(path, contentType, outputStream.toByteArray(), true);
                bis = new BufferedInputStream(connection.getInputStream());
                CarPhotoDetailReader reader = new CarPhotoDetailReader(bis);
                bis.close();
                return reader;
            } catch (IOException e) {
                e.printStackTrace();
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Runs only for a successful upload while a context is still available. It shows a
         * completion dialog and then updates the review status locally.
         */
        @Override
        public final void deliverResult(boolean success, ServerResponse result) {
            if (!success)
                return;
            Context optionalContext = getLiveContext();
            if (optionalContext == null)
                return;
            Utility.showResourceDialog(R.string.upload_complete, optionalContext);
            String[] reviewStatusLabels = getResources().getStringArray(R.array.lorlavo_review_status);
            // Sets status 1 without using the server reply, so the label shows entry 1 of the
            // review status array in gray.
            lorlaVoInfo.reviewStatus = 1;
            updateReviewStatus();
        }
    }
}

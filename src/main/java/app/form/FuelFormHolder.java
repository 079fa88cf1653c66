/*
 * Binds a fuel or charge entry to the form and keeps its quantity, unit price and amount
 * consistent with each other. Keypad results arrive in onNumberSet, which converts gallon input
 * according to the car's volume unit and derives whichever of the three fields was edited least
 * recently. It then clamps the quantity to the tank and redraws the fields. The fuel bar's levels,
 * the previous fill-up in pendingRecord and the no-fill-up checkbox are kept in step by
 * onOdometerChanged, onValueChanged and clampFuelVolume, and onValueChanged reports each level
 * change to formListener. bind must run first, because the handlers read record.
 */
package app.form;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.lorrinor.R;
import com.lorrinor.activity.ZxingOrientationCaptureActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.FuelFragment;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.FuelupBar;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.account.FuelEntry;
import app.database.CarDatabase;
import app.dialog.FuelTypeDialog;
import app.dialog.NumberKeypadDialog;
import app.model.CarStatus;
import app.parser.StationPriceReader;
import util.Inventory;

public final class FuelFormHolder extends FormItemViewHolder
        implements FuelupBar.OnFuelupBarChangeListener, NumberKeypadDialog.OnNumberSetListener,
            FuelTypeDialog.FuelTypeListener, View.OnClickListener {

    /**
     * Maps the fuel-type names shown in the form to keys of the station price table. Several names
     * share one key: two map to Gas95 and two map to Diesel.
     */
    public static final HashMap<String, String> fuelTypeAliases = new HashMap<String, String>();

    static {
        fuelTypeAliases.put("98無鉛", "Gas98");
        fuelTypeAliases.put("95無鉛", "Gas95");
        fuelTypeAliases.put("酒精汽油", "AlcoholGas");
        fuelTypeAliases.put("95Plus無鉛", "Gas95");
        fuelTypeAliases.put("92無鉛", "Gas92");
        fuelTypeAliases.put("柴油", "Diesel");
        fuelTypeAliases.put("超級柴油", "Diesel");
    }

    /**
     * Used only for the record's distance shown in amountField; updateAmountFields parses the text
     * back, so the record keeps the displayed precision.
     */
    public final DecimalFormat amountFormat2;
    public final EditText fuelTypeField;
    public final EditText priceField;
    public final EditText quantityField;
    public final CheckBox noFuelUpBox;
    public final FuelupBar fuelBar;
    public final LinearLayout quickGasBox;
    public final TextView todayGasPrice;
    /**
     * An optional station price table. When it is null, bind hides the quick price box and
     * setFuelType leaves the unit price alone.
     */
    public StationPriceReader.StationEntry priceTable;
    public FuelFormListener formListener;

    /**
     * The previous fill-up found by onOdometerChanged. It is null when the no-fill-up box is
     * checked or no acceptable entry exists, and bind checks the box exactly when it is null.
     */
    public FuelEntry pendingRecord;

    /**
     * Records which of the three linked fields the user set most recently. fieldIds fixes their
     * order, and editedIds holds at most two of them, so one field is always left to be derived.
     */
    public final Inventory selectionHistory = new Inventory(new int[] { R.id.quantity, R.id.amount, R.id.fuel_price });
    /**
     * The entry being edited, set by bind. For non-EV cars, its quantity and unit price are
     * converted to gallons only for display and keypad values.
     */
    public FuelEntry record;

    public FuelFormHolder(final FuelFragment f, final View v, final CarPropertyObject car) {
        super(f, v, 0, car);

        // Dot decimals in every locale, so updateAmountFields can parse the text back.
        this.amountFormat2 = new DecimalFormat(f.getString(R.string.fual_amount_format),
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        this.amountFormat2.setRoundingMode(RoundingMode.HALF_UP);

        this.fuelTypeField = (EditText) v.findViewById(R.id.fuel_type);
        // These fields cannot be typed into: a click opens a picker or keypad instead. Turning off
        // focus in touch mode makes the first tap count as a click.
        this.fuelTypeField.setCursorVisible(false);
        this.fuelTypeField.setFocusableInTouchMode(false);
        this.fuelTypeField.setOnClickListener(new FuelTypeClickListener(this));

        this.quantityField = (EditText) v.findViewById(R.id.quantity);
        this.quantityField.setCursorVisible(false);
        this.quantityField.setFocusableInTouchMode(false);
        this.quantityField.setOnClickListener(this);

        this.priceField = (EditText) v.findViewById(R.id.fuel_price);
        this.priceField.setCursorVisible(false);
        this.priceField.setFocusableInTouchMode(false);
        this.priceField.setOnClickListener(this);

        this.noFuelUpBox = (CheckBox) v.findViewById(R.id.no_fuel_up);
        this.noFuelUpBox.setOnCheckedChangeListener(new NoFuelUpListener(this));

        this.fuelBar = (FuelupBar) v.findViewById(R.id.fuelbar);
        this.fuelBar.setFuelupBarChangeListener(this);
        // EV cars hide the bar's labels and, below, get charge-specific hints in place of volume
        // hints.
        this.fuelBar.hideLabels = car.carInfo.isEV();

        this.quickGasBox = (LinearLayout) v.findViewById(R.id.quick_gas_box);
        this.todayGasPrice = (TextView) v.findViewById(R.id.today_gas_price);
        this.todayGasPrice.setOnClickListener(this);

        final ImageButton qrcodeScanCtl = (ImageButton) v.findViewById(R.id.qrcode_scan);
        qrcodeScanCtl.setOnClickListener(this);
        Utility.setRippleBackground(qrcodeScanCtl);

        final TextInputLayout quantityLayout = (TextInputLayout) v.findViewById(R.id.quantity_layout);
        final TextInputLayout priceLayout = (TextInputLayout) v.findViewById(R.id.fuel_price_layout);

        if(car.carInfo.isEV()) {
            this.noFuelUpBox.setText(R.string.no_last_time_charge);

            TextView fuelbarDescription = (TextView) v.findViewById(R.id.fuelbar_description_label);

            fuelbarDescription.setText(R.string.fuelbar_ev_description);
            quantityLayout.setHint(f.getString(R.string.charge_quantity_kwh));
            priceLayout.setHint(f.getString(R.string.electricity_price_kwh));
        } else {
            // Volume unit 1 is US gallons, 2 is UK gallons, and any other code is litres; the same
            // mapping is used throughout this class.
            switch (car.getVolumeUnit()) {
                case 1:
                    quantityLayout.setHint(f.getString(R.string.fuel_quantity_gallon_us));
                    priceLayout.setHint(f.getString(R.string.fuel_price_gallon_us));
                    break;
                case 2:
                    quantityLayout.setHint(f.getString(R.string.fuel_quantity_gallon_uk));
                    priceLayout.setHint(f.getString(R.string.fuel_price_gallon_uk));
                    break;
                default:
                    quantityLayout.setHint(f.getString(R.string.fuel_quantity_liter));
                    priceLayout.setHint(f.getString(R.string.fuel_price_liter));
                    break;
            }
        }
    }

    /**
     * Handles a keypad value for the field named by id. It stores the value in litre terms,
     * records the edit order, recomputes the remaining field from the other two, then clamps and
     * redraws.
     */
    @Override
    public void onNumberSet(final double value, final int id) {
        final Inventory selectionHistory = this.selectionHistory;
        // A field edited again moves to the end of the list. A new field evicts the oldest entry
        // once two are held. remove(editedId) removes by value, while remove(0) removes by index.
        // Example: after price then amount, editing quantity drops price and leaves [amount,
        // quantity].
        final Integer editedId = Integer.valueOf(id);
        // Keep the order in which the fields were edited
        if (((ArrayList) selectionHistory.editedIds).contains(editedId)) {
            ((ArrayList) selectionHistory.editedIds).remove(editedId);
        } else if (((ArrayList) selectionHistory.editedIds).size() >= ((int[]) selectionHistory.fieldIds).length - 1) {
            ((ArrayList) selectionHistory.editedIds).remove(0);
        }
        ((ArrayList) selectionHistory.editedIds).add(editedId);

        final CarPropertyObject car = this.car;
        // Gallon input is turned into litre terms. The factor that turns litres into gallons also
        // turns a per-gallon price into a per-litre one, which is why the price uses the opposite
        // helper from the quantity. The amount id stores nothing here.
        switch (id) {
            case R.id.quantity:
                switch (car.getVolumeUnit()) {
                    case 1:
                        this.record.fuelAmount = Utility.litersFromUsGallons(value);
                        break;
                    case 2:
                        this.record.fuelAmount = Utility.litersFromUkGallons(value);
                        break;
                    default:
                        this.record.fuelAmount = value;
                        break;
                }
                break;
            case R.id.fuel_price:
                switch (car.getVolumeUnit()) {
                    case 1:
                        this.record.totalCost = Utility.gallonsUsFromLiters(value);
                        break;
                    case 2:
                        this.record.totalCost = Utility.gallonsUkFromLiters(value);
                        break;
                    default:
                        this.record.totalCost = (float) value;
                        break;
                }
            default:
                break;
        }

        // The first field that was not edited lately is computed from the other two
        final int[] fieldIds = (int[]) selectionHistory.fieldIds;
        // This starts at the first field. The loop always finds a field that is not held, because
        // editedIds never holds all three. Example: with [fuel_price, amount], quantity is
        // derived.
        int derivedId = fieldIds[0];
        for (final int fieldId : fieldIds) {
            if (!((ArrayList) selectionHistory.editedIds).contains(Integer.valueOf(fieldId))) {
                derivedId = fieldId;
                break;
            }
        }

        switch (derivedId) {
            case R.id.quantity:
                // A zero unit price gives quantity 0 instead of dividing by zero. Example:
                // distance 300 at totalCost 30 gives fuelAmount 10.
                if (this.record.totalCost > 0) {
                    this.record.fuelAmount = (float) (this.record.distance / this.record.totalCost);
                } else {
                    this.record.fuelAmount = 0;
                }
                break;
            case R.id.amount:
                // Amount is unit price times quantity, e.g. 30 × 10 gives 300.
                this.record.distance = this.record.totalCost * this.record.fuelAmount;
                break;
            case R.id.fuel_price:
                // A zero quantity gives a price of 0 instead of dividing by zero. Example:
                // distance 300 over fuelAmount 10 gives totalCost 30.
                if (this.record.fuelAmount > 0) {
                    this.record.totalCost = (float) (this.record.distance / this.record.fuelAmount);
                } else {
                    this.record.totalCost = 0;
                }
                break;
        }

        // Clamping can shrink fuelAmount and recompute distance, so it has to run before the
        // fields are redrawn.
        this.clampFuelVolume();
        this.updateAmountFields();
    }

    /**
     * Loads an entry into the form: it offers table prices, fills in the fuel type, shows quantity
     * and price in the car's units, and sets the bar and the checkbox.
     */
    @Override
    public void bind(final CarStatus e) {
        super.bind(e);
        // The cast requires every entry bound here to be a FuelEntry.
        this.record = (FuelEntry) e;

        // The quick price box is offered only for kind 0 entries of non-EV cars, and only when a
        // price table is present.
        if (this.priceTable != null && e.kind == 0 && !this.car.carInfo.isEV()) {
            final String todayPriceString = "自動油價:" + this.priceTable.name;

            this.quickGasBox.setVisibility(View.VISIBLE);
            this.todayGasPrice.setText(todayPriceString);

            final String fuelTypeKey;
            // A fuel type with an alias and a listed price fills the unit price only if none is
            // set yet. The table price is per litre, so it goes through displayPrice before
            // onNumberSet converts it back.
            if ((fuelTypeKey = fuelTypeAliases.get(this.record.notes)) != null) {
                final String dateString = this.priceTable.name;
                final String title = this.record.notes;
                final Double priceValue;
                if ((priceValue = (Double) this.priceTable.prices.get(fuelTypeKey)) != null) {
                    if (this.record.totalCost == 0) {
                        this.record.totalCost = priceValue.floatValue();
                        this.onNumberSet(displayPrice(priceValue), R.id.fuel_price);
                    }
                }

                // An existing quantity is clamped again so the bar levels match it.
                if (this.record.fuelAmount > 0) {
                    this.clampFuelVolume();
                }
            }
        } else {
            this.quickGasBox.setVisibility(View.GONE);
        }

        // An empty fuel type becomes the localized "other" string. This happens after the alias
        // lookup above, so the shown field is never blank.
        if (this.record.notes == null || this.record.notes.isEmpty()) {
            this.record.notes = this.fragment.getString(R.string.other);
        }

        this.fuelTypeField.setText(this.record.notes);

        final CarPropertyObject car = this.car;
        if (car.carInfo.isEV()) {
            this.quantityField.setText(amountFormat.format(this.record.fuelAmount));
            this.priceField.setText(amountFormat.format(this.record.totalCost));
        } else {
            // Quantity is shown in gallons and the per-litre price is shown per gallon, using the
            // opposite helpers from onNumberSet.
            switch (car.getVolumeUnit()) {
                case 1:
                    this.quantityField.setText(
                            amountFormat.format(Utility.gallonsUsFromLiters(this.record.fuelAmount))
                    );
                    this.priceField.setText(
                            amountFormat.format(Utility.litersFromUsGallons(this.record.totalCost))
                    );
                    break;
                case 2:
                    this.quantityField.setText(
                            amountFormat.format(Utility.gallonsUkFromLiters(this.record.fuelAmount))
                    );
                    this.priceField.setText(
                            amountFormat.format(Utility.litersFromUkGallons(this.record.totalCost))
                    );
                    break;
                default:
                    this.quantityField.setText(amountFormat.format(this.record.fuelAmount));
                    this.priceField.setText(amountFormat.format(this.record.totalCost));
                    break;
            }
        }

        this.fuelBar.updateThresholds(car.alertFuelPCT, car.reserveFuelPCT);
        this.fuelBar.setValues(this.record.startLevel, this.record.endLevel);

        // The box is checked when no previous fill-up is held. A change of state fires
        // NoFuelUpListener, which runs onOdometerChanged again.
        this.noFuelUpBox.setChecked(this.pendingRecord == null);
    }

    @Override
    public void onAmountChanged(final double value) {
        // Amount changes from the bar take the keypad path with the amount id, so they count in
        // the edit order as well.
        this.onNumberSet(value, R.id.amount);
    }

    /**
     * Looks up the previous fill-up for the given score when the no-fill-up box is unchecked,
     * rejects it if it is too far back, then reports the current levels.
     */
    @Override
    public void onOdometerChanged(final int score) {
        // With the box checked, no lookup is made and pendingRecord is left as it is;
        // NoFuelUpListener clears it before calling here.
        if (this.noFuelUpBox.isChecked()) {
        // if not record, ignore this record
        } else {
            // A CarDatabase is opened for each call to find this car's previous entry of the same
            // kind before the given score.
            final CarDatabase db = new CarDatabase(this.fragment.getContext());
            db.open();
            this.pendingRecord = db.getPreviousFuel(this.car.id, score, this.record.kind);
            db.close();

            // With no previous fill-up, the box is checked. That fires NoFuelUpListener, which
            // comes back into this method with the box checked.
            if (pendingRecord == null) {
                this.noFuelUpBox.setChecked(true);
            } else {
                // A gap of more than 5000 between the record's score and the previous one is
                // rejected. The limit is shown in km when the distance unit is 0, and converted to
                // miles otherwise.
                if (this.record.score - this.pendingRecord.score > 5000) {
                    if (this.car.getDistanceUnit() == 0) {
                        Utility.showTextDialog(this.fragment.getContext(), this.fragment.getString(R.string.alert_value_travel_distance_overflow_km,
                                5000));
                    } else {
                        Utility.showTextDialog(this.fragment.getContext(), this.fragment.getString(R.string.alert_value_travel_distance_overflow_mile,
                                Utility.kilometersToMilesRounded(5000)));
                    }

                // overflow, clear value
                    this.pendingRecord = null;
                    this.noFuelUpBox.setChecked(true);
                }
            }
        }

        // Re-reporting the current levels lets onValueChanged check them against the new
        // pendingRecord and notify formListener.
        this.onValueChanged(this.record.startLevel, this.record.endLevel);
    }

    /**
     * Stores and shows the chosen type. If the type has an alias and the table lists it, the unit
     * price is overwritten even when one is already set, unlike in bind.
     */
    public void setFuelType(final String type) {
        this.record.notes = type;
        this.fuelTypeField.setText(type);

        final String fuelType;
        if ((fuelType = fuelTypeAliases.get(this.record.notes)) != null) {
            final Double priceValue;
            if (this.priceTable != null && (priceValue = (Double) this.priceTable.prices.get(fuelType)) != null) {
                this.onNumberSet(displayPrice(priceValue), R.id.fuel_price);
            }
        }
    }

    /** A per-litre price as the price field shows it: per gallon for a car measured in gallons. */
    public final double displayPrice(double perLiter) {
        switch (this.car.getVolumeUnit()) {
            case 1:
                return Utility.litersFromUsGallons(perLiter);
            case 2:
                return Utility.litersFromUkGallons(perLiter);
        }
        return perLiter;
    }

    @Override
    public void onFuelTypeSelected(final String fuelType) {
        this.setFuelType(fuelType);
    }

    @Override
    public void onTouchEvent(final MotionEvent event) {
    }

    /**
     * Stores the bar's levels on the record, drops an inconsistent previous fill-up, and passes
     * both entries to formListener.
     */
    @Override
    public void onValueChanged(final int low, final int high) {
        this.record.startLevel = low;
        this.record.endLevel = high;

        // A previous fill-up whose end level is below the new start level is dropped with an
        // alert, and the box is checked.
        if ((this.pendingRecord != null) && (this.pendingRecord.endLevel < low)) {
            this.pendingRecord = null;
            Utility.showTextDialog(this.fragment.getContext() , this.fragment.getString(R.string.alert_fuel_point_overflow));
            this.noFuelUpBox.setChecked(true);
        }

        if (this.formListener != null) {
            this.formListener.onFuelChanged(this.record, this.pendingRecord);
        }
    }

    /**
     * Opens the numeric keypad for one field. The id given here comes back in onNumberSet to
     * choose which field is set.
     */
    public void showKeypad(final String label, final int id, final double initialValue) {
        final Fragment f = this.fragment;
        // The tag check stops repeated taps from stacking a second keypad.
        if (f.getFragmentManager().findFragmentByTag("NumberKeyPadDialog") != null) {
            // Already there.
            return;
        }

        final NumberKeypadDialog keypad =
                NumberKeypadDialog.newInstance(2, id, label);
        keypad.setValue(initialValue);
        keypad.listener = this;
        keypad.show(f.getFragmentManager(), "NumberKeyPadDialog");
    }

    /**
     * Limits quantity to the tank capacity, then sets the bar's start level from its end level
     * minus the fuel added.
     */
    public void clampFuelVolume() {
        final double tankVolume = this.car.fuelCapacity;

        // The 0.005 margin lets a quantity that only rounds above capacity pass. A larger one is
        // cut to capacity, and distance is recomputed at the same price. Example: capacity 40,
        // fuelAmount 45 and totalCost 30 give 40 and 1200.
        if (this.record.fuelAmount - 0.005 > tankVolume) {
            this.record.fuelAmount = tankVolume;
            this.record.distance = this.record.totalCost * tankVolume;
            Utility.showResourceDialog(R.string.alert_over_fuel_capacity, this.fragment.getContext());
        }

        // The end level is read as the volume after filling, and the fuel added is subtracted to
        // find the start volume. Example: an end level worth 40 with 30 added leaves 10.
        final double startLevel = this.car.pct2fuelVolume(this.record.endLevel);
        final double endLevel = startLevel - this.record.fuelAmount;

        // If more was added than the end level holds, the start is pinned at 0 and the end is
        // raised to the added volume.
        if (endLevel <= 0) {
            this.record.endLevel = this.car.volume2pct(this.record.fuelAmount);
            this.record.startLevel = 0;
        } else {
            this.record.startLevel = this.car.volume2pct(endLevel);
        }

        // The bar is updated directly; onValueChanged then checks pendingRecord and notifies the
        // listener.
        this.fuelBar.setValues(this.record.startLevel, this.record.endLevel);
        this.onValueChanged(this.record.startLevel, this.record.endLevel);
    }

    /**
     * Redraws amount, quantity and price from the record.
     */
    public void updateAmountFields() {
        // Formatting and then parsing rounds distance half up to the displayed precision, so the
        // record matches amountField. Null or unparsable text leaves distance as it was and is
        // only logged.
        try{
            this.amountField.setText(this.amountFormat2.format(this.record.distance));
            this.record.distance = Double.parseDouble(this.amountField.getText().toString());
        } catch (NullPointerException | NumberFormatException e){
            e.printStackTrace();
        }

        final CarPropertyObject car = this.car;
        // These are the same display conversions bind uses.
        if (car.carInfo.isEV()) {
            this.quantityField.setText(amountFormat.format(this.record.fuelAmount));
            this.priceField.setText(amountFormat.format(this.record.totalCost));
        } else {
            switch (car.getVolumeUnit()) {
                case 1:
                    this.quantityField.setText(
                            amountFormat.format(Utility.gallonsUsFromLiters(this.record.fuelAmount))
                    );
                    this.priceField.setText(
                            amountFormat.format(Utility.litersFromUsGallons(this.record.totalCost))
                    );
                    break;
                case 2:
                    this.quantityField.setText(
                            amountFormat.format(Utility.gallonsUkFromLiters(this.record.fuelAmount))
                    );
                    this.priceField.setText(
                            amountFormat.format(Utility.litersFromUkGallons(this.record.totalCost))
                    );
                    break;
                default:
                    this.quantityField.setText(amountFormat.format(this.record.fuelAmount));
                    this.priceField.setText(amountFormat.format(this.record.totalCost));
                    break;
            }
        }
    }

    /**
     * Routes clicks on the price and quantity fields, the scan button and the price label.
     */
    @Override
    public void onClick(final View v) {
        final CarPropertyObject car = this.car;
        final Fragment f = this.fragment;
        // Each keypad opens with the value in the unit it shows, the reverse of the conversion
        // onNumberSet applies to the result.
        switch (v.getId()) {
            case R.id.fuel_price:
                if (car.carInfo.isEV()) {
                    this.showKeypad(f.getString(R.string.electricity_price_kwh), R.id.fuel_price, this.record.totalCost);
                } else {
                    switch (car.getVolumeUnit()) {
                        case 1:
                            this.showKeypad(f.getString(R.string.fuel_price_gallon_us), R.id.fuel_price,
                                    Utility.litersFromUsGallons(this.record.totalCost));
                            break;
                        case 2:
                            this.showKeypad(f.getString(R.string.fuel_price_gallon_uk), R.id.fuel_price,
                                    Utility.litersFromUkGallons(this.record.totalCost));
                            break;
                        default:
                            this.showKeypad(f.getString(R.string.fuel_price_liter), R.id.fuel_price, this.record.totalCost);
                            break;
                    }
                }
                break;
            case R.id.quantity:
                if (car.carInfo.isEV()) {
                    this.showKeypad(f.getString(R.string.charge_quantity_kwh), R.id.quantity, this.record.fuelAmount);
                } else {
                    switch (car.getVolumeUnit()) {
                        case 1:
                            this.showKeypad(f.getString(R.string.fuel_quantity_gallon_us), R.id.quantity,
                                    Utility.gallonsUsFromLiters(this.record.fuelAmount));
                            break;
                        case 2:
                            this.showKeypad(f.getString(R.string.fuel_quantity_gallon_uk), R.id.quantity,
                                    Utility.gallonsUkFromLiters(this.record.fuelAmount));
                            break;
                        default:
                            this.showKeypad(f.getString(R.string.fuel_quantity_liter), R.id.quantity, this.record.fuelAmount);
                            break;
                    }
                }
                break;
            case R.id.qrcode_scan:
                // Starts a barcode scan from the fragment, so the result goes to the fragment
                // rather than to this holder. It asks for camera 0, unlocked orientation and a
                // beep.
                final IntentIntegrator integrator = IntentIntegrator.forSupportFragment(f);
                integrator.setOrientationLocked(false);
                integrator.setCameraId(0);
                integrator.setPrompt("請對準發票左側的QRCode");
                integrator.setBeepEnabled(true);
                integrator.setCaptureActivity(ZxingOrientationCaptureActivity.class);
                integrator.initiateScan();
                break;
            case R.id.today_gas_price:
                // The price list opens only when a listener is attached.
                if (this.formListener != null) {
                    this.formListener.gotoGasPriceList();
                }
                break;
        }
    }

    /**
     * Implemented by the owner of the form. onFuelChanged receives the record and the previous
     * fill-up, which may be null, after each level change. gotoGasPriceList is called from the
     * price label.
     */
    public interface FuelFormListener {
        void onFuelChanged(final FuelEntry r, final FuelEntry pending);

        void gotoGasPriceList();
    }
}

/*
 * Drives the date, odometer and amount fields of a form's header row and writes each edit straight
 * into the bound CarStatus. bind must run before any tap, since the click handlers read entry. The
 * odometer is stored in kilometres in entry.score and shown in miles when the car's distance unit
 * is not 0; the amount lives in entry.distance. Subclasses learn of keypad edits through
 * onAmountChanged and onOdometerChanged.
 */
package app.form;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.util.Utility;

import java.text.DecimalFormat;
import java.util.Calendar;

import app.dialog.NumberKeypadDialog;
import app.model.CarStatus;
import common.Inventory;

/**
 * Header row of a form: date, odometer and amount. The odometer and the amount are typed on the
 * number keypad; a type other than 0 is a form whose amount is summed from its items, and a tap on
 * the amount then shows that string resource instead.
 */
public class FormItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Up to two decimals with no trailing zeros: 12.5 shows as 12.5 and 3.0 as 3.
     */
    public final DecimalFormat amountFormat = new DecimalFormat("0.##");
    public final CarFormFragment fragment;
    public final CarPropertyObject car;
    public final int type;
    public final EditText dateField;
    public final EditText odometerField;
    public final EditText amountField;
    public CarStatus entry;

    /**
     * Listens to the header fields; a separate object, since subclasses have click handlers of
     * their own.
     */
    public final View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHeaderClick(v);
        }
    };

    public FormItemViewHolder(CarFormFragment f, View v, int type, CarPropertyObject car) {
        super(v);
        this.fragment = f;
        this.car = car;
        this.type = type;

        dateField = v.findViewById(R.id.date);
        // Not focusable in touch mode, so a tap fires the click listener instead of opening the
        // soft keyboard; the same holds for the other two fields.
        dateField.setFocusableInTouchMode(false);
        dateField.setOnClickListener(headerClickListener);

        odometerField = v.findViewById(R.id.odometer);
        odometerField.setFocusableInTouchMode(false);
        odometerField.setOnClickListener(headerClickListener);
        odometerField.setHint(car.getDistanceUnit() == 0 ? R.string.odometer_hint_km : R.string.odometer_hint_mile);

        amountField = v.findViewById(R.id.amount);
        amountField.setFocusableInTouchMode(false);
        amountField.setOnClickListener(headerClickListener);
    }

    public void bind(CarStatus s) {
        entry = s;
        dateField.setText(s.getTimestamp());
        // score is kept in kilometres; with a distance unit other than 0 it is converted to miles
        // only for display.
        odometerField.setText(String.valueOf(car.getDistanceUnit() == 0 ? s.score : Utility.kilometersToMilesRounded(s.score)));
        amountField.setText(amountFormat.format(s.distance));
    }

    /** Called after the user sets the amount; entry.distance already holds it. */
    public void onAmountChanged(double value) {
    }

    /** Called after the user sets the odometer (kilometres); entry.score already holds it. */
    public void onOdometerChanged(int score) {
    }

    public final void onHeaderClick(View v) {
        int id = v.getId();
        if (id == R.id.date) {
            final Calendar c = Calendar.getInstance();
            try {
                // If the stored date does not parse, the picker opens on the Calendar's initial
                // value, the current date.
                c.setTime(entry.shortDateFormat.parse(entry.getTimestamp()));
            } catch (Exception ignored) {
            }
            new DatePickerDialog(fragment.getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // c keeps its time of day; only year, month and day change before the date is
                    // formatted back into the entry.
                    c.set(year, month, dayOfMonth);
                    entry.setTimestamp(entry.shortDateFormat.format(c.getTime()));
                    dateField.setText(entry.getTimestamp());
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        } else if (id == R.id.odometer) {
            showKeypad(0, R.id.odometer, fragment.getString(R.string.odometer_title),
                    car.getDistanceUnit() == 0 ? entry.score : Utility.kilometersToMilesRounded(entry.score));
        } else if (id == R.id.amount) {
            if (type != 0) {
                Utility.showResourceDialog(type, fragment.getContext());
                return;
            }
            // Keypad type 2 is used for the amount and 0 for the odometer; the request id, the
            // field's view id, is how the listener tells the two apart.
            showKeypad(2, R.id.amount, fragment.getString(R.string.amount), entry.distance);
        }
    }

    public final void showKeypad(int keypadType, int id, String title, double value) {
        // A keypad already showing under this tag blocks a second one, so a double tap opens only
        // one.
        if (fragment.getParentFragmentManager().findFragmentByTag("NumberKeyPadDialog") != null) return;
        NumberKeypadDialog keypad = NumberKeypadDialog.newInstance(keypadType, id, title);
        keypad.setValue(value);
        keypad.listener = new NumberKeypadDialog.OnNumberSetListener() {
            @Override
            public void onNumberSet(double value, int requestId) {
                if (requestId == R.id.odometer) {
                    // The typed number is in the shown unit; in miles it is converted to
                    // kilometres before it is stored, while the field shows the typed value. The
                    // int cast drops any fraction, so 12345.7 becomes 12345.
                    int score = car.getDistanceUnit() == 0 ? (int) value : Utility.milesToKilometers((int) value);
                    entry.score = score;
                    odometerField.setText(String.valueOf((int) value));
                    onOdometerChanged(score);
                } else {
                    // Any request id other than the odometer's is taken as the amount.
                    entry.distance = value;
                    amountField.setText(amountFormat.format(value));
                    onAmountChanged(value);
                }
            }
        };
        keypad.show(fragment.getParentFragmentManager(), "NumberKeyPadDialog");
    }

    /**
     * The form's date does not fit between the forms on either side of its odometer.
     */
    public static void showRangeError(CarFormFragment f, Inventory inv) {
        // A missing neighbour on either side is shown as a dash.
        String from = inv.previous == null ? "-" : inv.previous.getTimestamp();
        String to = inv.next == null ? "-" : inv.next.getTimestamp();
        Utility.showTextDialog(f.getContext(), f.getString(R.string.alert_form_date_out_of_range, from, to));
    }
}

/*
 * Lets the user type a number on an on-screen keypad and returns it as a double to a listener,
 * together with a request id. The digits are kept as text in value, and the sign is held apart in
 * negative; most key presses edit that text and then call updateDisplay, which normalizes it and
 * redraws the value and sign views. The type argument sets the mode: 0 allows neither point nor
 * sign, 1 allows both, and any other value allows a point but no sign. onCreateView has to run
 * before updateDisplay, because it assigns the views that method writes to.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorrinor.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberKeypadDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Formats at most three decimals with '.' as the separator and no grouping in any locale; for
     * example 12.5 becomes "12.5" and 3.0 becomes "3".
     */
    public static final DecimalFormat formatter = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
    public static final int[] keypadIds = new int[] {
            R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7,
            R.id.num_8, R.id.num_9, R.id.num_point, R.id.num_clear, R.id.num_yes, R.id.num_cancel };

    public TextView valueView, signButton;
    public String title;
    /**
     * Holds the unsigned digits as typed, starting at "0"; the sign lives only in negative.
     */
    public StringBuffer value;
    public OnNumberSetListener listener;
    public boolean negative;
    /**
     * requestId is handed back unchanged in onNumberSet, so one listener can tell several keypads
     * apart.
     */
    public int type, requestId;

    public interface OnNumberSetListener {
        void onNumberSet(double value, int requestId);
    }

    public static NumberKeypadDialog newInstance(int type, int requestId, String title) {
        NumberKeypadDialog numberKeypadDialog = new NumberKeypadDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("Type", type);
        bundle.putString("Title", title);
        bundle.putInt("RId", requestId);
        numberKeypadDialog.setArguments(bundle);
        return numberKeypadDialog;
    }

    public NumberKeypadDialog() {
        this.type = 0;
        this.value = new StringBuffer("0");
        this.negative = false;
        this.requestId = 0;
    }

    public void setValue(double value) {
        // Splits the sign off so that value only holds an unsigned string; -12.5 gives negative
        // true and value "12.5". The screen is not refreshed here.
        if (value < 0) {
            this.negative = true;
            this.value = new StringBuffer(formatter.format(-value));
        } else {
            this.negative = false;
            this.value = new StringBuffer(formatter.format(value));
        }
    }

    public void updateDisplay() {
        // The sign button shows the sign a press would switch to, so it reads "+" while the value
        // is negative.
        if (this.negative) {
            this.signButton.setText("+");
        } else {
            this.signButton.setText("-");
        }

        // Keep at most 9 integer digits and 3 decimals
        String[] split = this.value.toString().split("\\.");
        // Reparsing through parseInt drops leading zeros, so "0" followed by 7 becomes "07" and
        // then "7". Because split drops trailing empty strings, "12." keeps its point through the
        // indexOf check, while "1.2." splits into "1" and "2" and comes back as "1.2", so a second
        // point is discarded. If parsing throws, value is left as typed.
        try {
            int integer;
            String decimal = "";
            if (split[0].length() > 9) {
                // Extra integer digits are cut, not rounded: "1234567890" keeps "123456789", which
                // stays within int range.
                integer = Integer.parseInt(split[0].substring(0, 9));
            } else {
                integer = split[0].isEmpty() ? 0 : Integer.parseInt(split[0]);
            }
            if (split.length > 1) {
                if (split[1].length() > 3) {
                    // Likewise only the first three decimals survive, so "1.2345" becomes "1.234".
                    decimal = split[1].substring(0, 3);
                } else {
                    decimal = split[1];
                }
            }
            if (this.value.indexOf(".") >= 0) {
                if (split.length > 1) {
                    this.value = new StringBuffer(String.format(Locale.ROOT, "%d.%s", integer, decimal));
                } else {
                    this.value = new StringBuffer(String.format(Locale.ROOT, "%d.", integer));
                }
            } else {
                this.value = new StringBuffer(String.format(Locale.ROOT, "%d", integer));
            }
        } catch(Exception ignored) {

        }

        if (this.negative) {
            this.valueView.setText("-" + this.value.toString());
        } else {
            this.valueView.setText(this.value.toString());
        }
    }

    @Override
    public void onClick(View view) {
        int value_length = this.value.length();
        switch(view.getId()) {
            case R.id.num_0: this.value.append("0"); break;
            case R.id.num_1: this.value.append("1"); break;
            case R.id.num_2: this.value.append("2"); break;
            case R.id.num_3: this.value.append("3"); break;
            case R.id.num_4: this.value.append("4"); break;
            case R.id.num_5: this.value.append("5"); break;
            case R.id.num_6: this.value.append("6"); break;
            case R.id.num_7: this.value.append("7"); break;
            case R.id.num_8: this.value.append("8"); break;
            case R.id.num_9: this.value.append("9"); break;
            case R.id.num_backspace:
                // A one-character value resets to "0" instead of becoming empty, so "7" goes back
                // to "0".
                if (value_length > 1) {
                    this.value.delete(value_length - 1, value_length);
                } else {
                    this.value = new StringBuffer("0");
                }
                break;
            case R.id.num_signed:
                // Sign and point presses are also ignored here in the modes where onCreateView
                // disables those buttons.
                if (this.type != 1) { return; }
                this.negative = !this.negative;
                break;
            case R.id.num_point:
                if (this.type == 0) { return; }
                this.value.append(".");
                break;
            case R.id.num_clear: this.value = new StringBuffer("0"); break;
            case R.id.num_cancel: this.dismiss(); return;
            case R.id.num_yes:
                if (this.listener != null) {
                    if (this.negative) {
                        // Text such as "12." still parses, to 12.0; the sign is applied only here,
                        // to the parsed magnitude.
                        this.listener.onNumberSet(-Double.parseDouble(this.value.toString()), this.requestId);
                    } else {
                        this.listener.onNumberSet(Double.parseDouble(this.value.toString()), this.requestId);
                    }
                }
                this.dismiss();
                return;
        }
        this.updateDisplay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.type = bundle.getInt("Type");
            this.title = bundle.getString("Title");
            this.requestId = bundle.getInt("RId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature must run before content is added to the window, and onCreateView comes
        // before the fragment's view is placed in the dialog; the transparent drawable replaces
        // the window's own background.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.number_keypad_dialog, container, false);

        this.valueView = view.findViewById(R.id.value);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(this.title);

        this.signButton = view.findViewById(R.id.num_signed);
        this.signButton.setOnClickListener(this);

        // The sign button and the backspace ImageButton are not in keypadIds and get their
        // listeners separately.
        for (int id: keypadIds) {
            TextView btn = view.findViewById(id);
            btn.setOnClickListener(this);
        }
        if (this.type == 0) { // Point button
            TextView btn = view.findViewById(R.id.num_point);
            btn.setEnabled(false);
        }
        if (this.type != 1) { // Plus/minus button
            TextView btn = view.findViewById(R.id.num_signed);
            btn.setEnabled(false);
        }

        ImageButton imageButton = view.findViewById(R.id.num_backspace);
        imageButton.setOnClickListener(this);

        updateDisplay();
        return view;
    }
}

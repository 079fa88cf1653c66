/*
 * Shows a single-choice list of fuel types in an alert dialog and hands the tapped entry to a
 * listener. onCreate reads the locale and electric flag from the arguments, and onCreateDialog
 * builds the list through FuelTypeAdapter from those two fields. onItemClick passes the chosen
 * string on and closes the dialog. The list is either one electricity entry or the comma-separated
 * FuelTypes setting stored in UnitPreference under the locale key, falling back to a single
 * "Other" entry.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorrinor.R;
import app.config.UnitPreference;
import app.form.FuelFormHolder;

import java.util.HashMap;

public class FuelTypeDialog extends DialogFragment implements ListView.OnItemClickListener {
    /**
     * Assigned directly by the caller rather than through the arguments; when it is null, a tap
     * only closes the dialog.
     */
    public FuelTypeListener listener;
    public String locale = "zh-TW";
    public boolean electric = false;

    public interface FuelTypeListener {
        void onFuelTypeSelected(String fuelType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments override the field defaults; without a bundle the list is built for
            // "zh-TW" and the vehicle is treated as non-electric.
            this.locale = bundle.getString("Locale");
            this.electric = bundle.getBoolean("IsEV");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fuel_type_list_dialog, null);
        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(new FuelTypeAdapter(getContext(), this.locale, this.electric));
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_select_fuel_type);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FuelTypeListener listener = this.listener;
        if (listener != null) {
            // The item is the raw string from the adapter's array, so the listener receives
            // exactly the text shown in the row.
            String fuelType = (String) adapterView.getItemAtPosition(i);
            ((FuelFormHolder) listener).onFuelTypeSelected(fuelType);
        }
        // Dismisses on every tap, whether or not a listener is set.
        this.dismiss();
    }

    public final class FuelTypeAdapter extends BaseAdapter {
        public final LayoutInflater inflater;
        public final String[] fuelTypes;

        public FuelTypeAdapter(Context context, String countryCode, boolean isElectric) {
            this.inflater = getActivity().getLayoutInflater();

            // Create fuel type list
            UnitPreference unitPreference = new UnitPreference(context);
            if (isElectric) {
                this.fuelTypes = new String[] { getString(R.string.electricity) };
            } else {
                // A missing settings entry for this locale, or an entry without a FuelTypes value,
                // yields the single row "Other".
                HashMap<String, Object> fuelEntry = unitPreference.settings.get(countryCode);
                String[] fuelTypes;
                if (fuelEntry == null) {
                    fuelTypes = new String[]{"Other"};
                } else {
                    String fuelTypeStr = (String) fuelEntry.get("FuelTypes");
                    // split does not trim, so "A,B,C" gives three rows "A", "B" and "C", while "A,
                    // B" gives "A" and " B".
                    fuelTypes = fuelTypeStr == null ? new String[] { "Other" } : fuelTypeStr.split(",");
                }
                this.fuelTypes = fuelTypes;
            }
        }

        @Override
        public int getCount() { return fuelTypes.length; }

        @Override
        public Object getItem(int position) { return fuelTypes[position]; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered; a reused row just has
                // its text overwritten.
                convertView = inflater.inflate(R.layout.list_item_fuel_type_picker, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.fuel_type);
            textView.setText(fuelTypes[position]);
            return convertView;
        }
    }
}

/*
 * Shows an entry's title and form type and writes edits back. The title goes through TitleWatcher.
 * The spinner, visible only in mode 0, goes through FormTypeListener, and bind reverses that
 * listener's position-to-level mapping to restore the selection.
 */
package app.form;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.CarFormFragment;

import java.util.Arrays;

import app.model.CarStatus;

public final class TitleFormHolder extends FormItemViewHolder {

    public static final int defaultType = 0;
    public final EditText titleField;
    public final Spinner formTypeSpinner;

    public TitleFormHolder(final CarFormFragment f, final View v, final int mode, final CarPropertyObject car) {
        super(f, v, mode, car);

        this.titleField = (EditText) v.findViewById(R.id.title);
        this.titleField.addTextChangedListener(new TitleWatcher(this));

        this.formTypeSpinner = (Spinner) v.findViewById(R.id.form_type);

        if (mode != 0) {
            this.formTypeSpinner.setVisibility(View.GONE);
        } else {
            this.formTypeSpinner.setVisibility(View.VISIBLE);
        }

        final Fragment f2 = this.fragment;
        final String[] types = f2.getResources().getStringArray(R.array.form_types);
        final ArrayAdapter<String> formTypeAdapter =
                new ArrayAdapter<String>(f2.getContext(), R.layout.customer_spinner_item, Arrays.asList(types));
        formTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.formTypeSpinner.setAdapter(formTypeAdapter);
        this.formTypeSpinner.setSelection(0);
        // The listener is attached after the initial selection of position 0.
        this.formTypeSpinner.setOnItemSelectedListener(new FormTypeListener(this));
    }

    @Override
    public void bind(final CarStatus s) {
        super.bind(s);

        // Setting the text fires TitleWatcher, which writes the text back to the entry's label.
        this.titleField.setText(s.label);

        final int level = s.level;
        // Levels 1 and 2 have no spinner position and leave the selection as it is. Level 0
        // selects position 0, and any other level selects level - 2, e.g. level 4 selects position
        // 2.
        if (level != 2 && level != 1) {
            if (level == 0) {
                this.formTypeSpinner.setSelection(0);
            } else {
                this.formTypeSpinner.setSelection(level - 2);
            }
        }
    }
}

/*
 * Writes the form-type spinner's selection into the bound entry's level. Position 0 stores 0, and
 * any other position stores position + 2, so levels 1 and 2 are never produced here.
 */
package app.form;

import android.view.View;
import android.widget.AdapterView;

import app.model.CarStatus;

public final class FormTypeListener implements AdapterView.OnItemSelectedListener {
    public final TitleFormHolder form;

    public FormTypeListener(final TitleFormHolder h) {
        this.form = h;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final CarStatus s = this.form.entry;

        // While no entry is bound, the selection is ignored.
        if (s == null) {
            return;
        }

        switch (position) {
            case 0:
                s.level = 0;
                break;
            default:
                // Example: position 1 stores level 3, and TitleFormHolder.bind turns 3 back into
                // position 1.
                s.level = position + 2;
                break;
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}

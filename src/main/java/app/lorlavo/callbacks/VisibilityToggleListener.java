/*
 * Records the chosen color position on the edit fragment's listing and shows the other-color row
 * only for the first option.
 */
package app.lorlavo.callbacks;

import android.view.View;
import android.widget.AdapterView;

import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;

public final class VisibilityToggleListener implements AdapterView.OnItemSelectedListener {
    public final LorlaVoEditFragment editFragment;

    public VisibilityToggleListener(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the raw adapter position into colorId.
        editFragment.lorlaVoInfo.colorId = position;
        // Position 0 shows otherColorRow; any other position hides it again.
        editFragment.otherColorRow.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}

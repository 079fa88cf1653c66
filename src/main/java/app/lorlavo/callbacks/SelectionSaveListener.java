package app.lorlavo.callbacks;

import android.view.View;
import android.widget.AdapterView;

import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;

public final class SelectionSaveListener implements AdapterView.OnItemSelectedListener {
    public final LorlaVoEditFragment editFragment;

    public SelectionSaveListener(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the raw 0-based adapter position, not the item's value, into transmission. A cleared
        // selection leaves it unchanged.
        editFragment.lorlaVoInfo.transmission = position;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}

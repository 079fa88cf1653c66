package app.lorlavo.callbacks;

import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;

/**
 * It only keeps a reference to the edit fragment and declares no methods of its own.
 */
public final class MonthPickerListener implements com.whiteelephant.monthpicker.d_2.c {
    public final LorlaVoEditFragment editFragment;

    public MonthPickerListener(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }
}

package app.lorlavo.callbacks;

import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.util.Locale;

/**
 * Takes the month picked for the date of manufacture: kept as "yyyy-MM" in lorlaVoInfo.manufactureDate and
 * shown in its field.
 */
public final class MonthPickerListener implements MonthPickerDialog.OnDateSetListener {
    public final LorlaVoEditFragment editFragment;

    public MonthPickerListener(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final void onDateSet(int month, int year) {
        // The picker reports month 0-based (January is 0).
        editFragment.lorlaVoInfo.manufactureDate = String.format(Locale.US, "%04d-%02d", year, month + 1);
        editFragment.manufactureDateInput.setText(editFragment.lorlaVoInfo.manufactureDate);
    }
}

package app.lorlavo.callbacks;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;
import com.lorrinor.util.Utility;

public final class RegisterDateListener implements DatePickerDialog.OnDateSetListener {
    public final LorlaVoEditFragment editFragment;

    public RegisterDateListener(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        LorlaVoEditFragment frag = editFragment;
        // DatePickerDialog reports month 0-based (January is 0), and it is passed to formatDate
        // unchanged.
        frag.carInfo.registerDate = Utility.formatDate(year, month, day);
        // The same text goes into carInfo, the listing's registerDate and the input field, so all three stay
        // equal.
        frag.lorlaVoInfo.registerDate = frag.carInfo.registerDate;
        frag.registerDateInput.setText(frag.lorlaVoInfo.registerDate);
    }
}

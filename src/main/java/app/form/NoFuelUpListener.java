/*
 * Reacts to the no-fill-up checkbox of a FuelFormHolder. Checking it drops the previous fill-up.
 * Either state then runs onOdometerChanged with the record's score, which looks up a previous
 * fill-up again only while the box is unchecked.
 */
package app.form;

import android.widget.CompoundButton;

public final class NoFuelUpListener implements CompoundButton.OnCheckedChangeListener {
    public final FuelFormHolder form;

    public NoFuelUpListener(final FuelFormHolder h) {
        this.form = h;
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        if (isChecked) {
            this.form.pendingRecord = null;
        }
        this.form.onOdometerChanged(this.form.record.score);
    }
}

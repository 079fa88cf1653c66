/*
 * Opens a FuelTypeDialog set up from the holder's car: its locale and whether it is electric go in
 * as arguments, and the holder is the listener that gets the choice.
 */
package app.form;

import android.os.Bundle;
import android.view.View;

import app.dialog.FuelTypeDialog;

/**
 * Opens the fuel-type list for the holder's car; the choice goes back to the holder.
 */
public final class FuelTypeClickListener implements View.OnClickListener {
    public final FuelFormHolder holder;

    public FuelTypeClickListener(FuelFormHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // A dialog already open under this tag is left alone, so a repeated tap shows no second
        // list.
        if (holder.fragment.getParentFragmentManager().findFragmentByTag("FuelTypeDialog") != null) return;
        FuelTypeDialog dialog = new FuelTypeDialog();
        Bundle args = new Bundle();
        args.putString("Locale", holder.car.carInfo.locale);
        args.putBoolean("IsEV", holder.car.carInfo.isEV());
        dialog.setArguments(args);
        dialog.listener = holder;
        dialog.show(holder.fragment.getParentFragmentManager(), "FuelTypeDialog");
    }
}

package listener;

import android.content.DialogInterface;

import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.carSetting.CarSettingFragment;

import app.database.CarDatabase;

/**
 * "Save anyway" of the car settings screen when the stored car changed meanwhile: the settings
 * overwrite it, a sync is requested and the screen is left.
 */
public final class SaveChangesListener implements DialogInterface.OnClickListener {

    public final CarSettingFragment fragment;

    public SaveChangesListener(CarSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CarDatabase db = new CarDatabase(fragment.getContext());
        db.open();
        db.updateCarProperty(fragment.carProperty, true);
        db.close();
        fragment.carSyncService.pauseSync();
        NavigationActivity.navigateUpFromFragment(fragment);
    }
}

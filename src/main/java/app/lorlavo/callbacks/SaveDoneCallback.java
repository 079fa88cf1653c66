/*
 * Sends the edited car and listing back to the previous screen as a fragment result, then
 * navigates up from the edit fragment.
 */
package app.lorlavo.callbacks;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;

import app.net.CarSpecData;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

public final class SaveDoneCallback implements ServerAsyncTask.ResultCallback {
    public final LorlaVoEditFragment editFragment;

    public SaveDoneCallback(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final void onResult(boolean result, ServerResponse responseReader) {
        // result is not checked, so the same bundle is sent and the screen closes whether the save
        // succeeded or not.
        LorlaVoEditFragment frag = editFragment;
        FragmentManager fm = frag.getParentFragmentManager();
        CarPropertyObject car = frag.carInfo;
        CarSpecData saleInfo = frag.lorlaVoInfo;

        Bundle bundle = new Bundle();
        // The keys "CarPropertyObject" and "LorlaVoInfo" and the key "LorlaVoEditBundle" must
        // match what the receiving side reads.
        bundle.putSerializable("CarPropertyObject", car);
        bundle.putParcelable("LorlaVoInfo", saleInfo);

        // Posted on the parent fragment manager before navigating up, so a listener registered
        // there for this key receives it once its screen is started again.
        fm.setFragmentResult("LorlaVoEditBundle", bundle);
        NavigationActivity.navigateUpFromFragment(frag);
    }
}

/*
 * When the dialog button is pressed, opens the purchase destination from the edit fragment, after
 * checking for a network connection.
 */
package app.lorlavo.callbacks;

import android.content.DialogInterface;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;
import com.lorrinor.util.Utility;

import base.BaseFragment;

public final class PurchaseClickListener implements DialogInterface.OnClickListener {
    public final LorlaVoEditFragment editFragment;

    public PurchaseClickListener(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BaseFragment frag = editFragment;
        // Without a connection, a no-connection dialog is shown and navigation is skipped.
        if (!Utility.isNetworkAvailable(frag.context)) {
            Utility.showResourceDialog(R.string.alert_no_connect, frag.context);
            return;
        }
        NavigationActivity.navigateFromFragment(frag, R.id.purchase, null);
    }
}

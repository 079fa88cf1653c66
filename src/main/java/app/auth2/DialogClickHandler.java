/*
 * Dialog button listener with two behaviours chosen by kind, each casting target to the type it
 * expects; the pressed button index is not used.
 */
package app.auth2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * Target comes first and kind second; kind 0 expects a LoginFragment, and any other kind
     * expects a b_2.
     */
    public DialogClickHandler(Object args, int n) {
        this.kind = n;
        this.target = args;
    }

    @Override public final void onClick(DialogInterface dialogInterface, int n) {
        Object target;
        switch (kind) {
            // The content is replaced with a fresh buildView(false) view only if the fragment
            // still has a dialog; the saved dialogState is then reapplied if present.
            case 0: target = this.target;
                LoginFragment fragment = ((LoginFragment) target);
                View view = fragment.buildView(false);
                Dialog dialog = fragment.getDialog();
                if (dialog != null) {
                    dialog.setContentView(view);
                }
                CallbackManager.DialogState state = fragment.dialogState;
                if (state != null) {
                    fragment.restoreDialog(state);
                    break;
                } break;
            default:
                target = this.target;
                com.journeyapps.barcodescanner.b_2 manager = ((com.journeyapps.barcodescanner.b_2) target);
                manager.a.finish();
        }

    }
}

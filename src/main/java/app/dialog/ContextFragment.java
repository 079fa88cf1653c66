/*
 * Dialog fragment whose attach step only defers to the superclass, adding no behavior.
 */
package app.dialog;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

public class ContextFragment extends DialogFragment {

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }
}

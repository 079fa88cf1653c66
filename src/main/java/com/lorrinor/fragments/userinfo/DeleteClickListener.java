/*
 * Handles the delete button on the address editor by asking for confirmation in a text dialog. A
 * confirmed choice is handled by ConfirmDeleteListener, which keeps this listener so it can reach
 * the fragment.
 */
package com.lorrinor.fragments.userinfo;

import android.content.Context;
import android.view.View;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

public final class DeleteClickListener implements View.OnClickListener {
    public final EditAddressFragment fragment;

    public DeleteClickListener(EditAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Context context = this.fragment.getContext();
        // No dialog can be shown once the fragment has lost its context.
        if (context == null) {
            return;
        }
        Utility.showTextDialogWithOptions(context, context.getString(R.string.confirm_delete_data), false, new ConfirmDeleteListener(this));
    }
}

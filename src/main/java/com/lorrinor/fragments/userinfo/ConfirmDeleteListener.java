/*
 * Confirms an address deletion. When the dialog button is pressed, it replaces any running delete
 * task on the owning EditAddressFragment with a new one, wires a DeleteAddressCallback to that
 * fragment and sends the address uuid to the server.
 */
package com.lorrinor.fragments.userinfo;

import android.content.DialogInterface;

import app.address.ui.DeleteAddressCallback;

public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final DeleteClickListener deleteListener;

    public ConfirmDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Without a context the task cannot be built, so a press after the fragment has detached
        // does nothing.
        if (this.deleteListener.fragment.getContext() != null) {
            EditAddressFragment fragment = this.deleteListener.fragment;
            fragment.getContext();
            if (fragment.deleteTask != null)
                fragment.deleteTask.cancel(true);
            String uuid = fragment.address.uuid;
            fragment.deleteTask = new EditAddressFragment.DeleteAddressTask(fragment.getContext());
            fragment.deleteTask.callback = new DeleteAddressCallback(fragment);
            fragment.deleteTask.execute(fragment.address.uuid);
        }
    }
}

package com.lorrinor.fragments.userinfo;

import android.content.DialogInterface;

/**
 * Dialog button handler that starts the owner's SignOutTask. Which button was pressed is ignored.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final UserInfoFragment owner;

    public ConfirmClickListener(UserInfoFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        UserInfoFragment owner = this.owner;

        // SignOutTask is an inner class, so it is created through the owning fragment. It is given
        // no parameters.
        owner.new SignOutTask(owner.getActivity()).execute(new String[0]);
    }
}

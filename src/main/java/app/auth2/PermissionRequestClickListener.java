/*
 * Holds everything LoginFragment.login needs, captured when the dialog is built, so that a later
 * button press can call login with the same user id, permissions, access token and start and end
 * dates.
 */
package app.auth2;

import android.content.DialogInterface;

import java.util.Date;

public final class PermissionRequestClickListener implements DialogInterface.OnClickListener {
    public final LoginFragment fragment;
    public final String userId;
    public final LoginFragment.Permissions permissions;
    public final String accessToken;
    public final Date startDate;
    public final Date endDate;

    public PermissionRequestClickListener(LoginFragment fragment, String userId, LoginFragment.Permissions permissions, String accessToken, Date startDate, Date endDate) {
        this.fragment = fragment;
        this.userId = userId;
        this.permissions = permissions;
        this.accessToken = accessToken;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * The fields are copied to locals and passed straight through; the dialog and button index are
     * ignored, so every button that has this listener triggers the same login call.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int n) {
        Date startDate = this.startDate;
        Date endDate = this.endDate;
        LoginFragment fragment = this.fragment;
        String userId = this.userId;
        LoginFragment.Permissions permissions = this.permissions;
        String accessToken = this.accessToken;
        fragment.login(userId, permissions, accessToken, startDate, endDate);
    }
}

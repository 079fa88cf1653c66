/*
 * Handles the result of a Facebook login for a RegisterFragment. On success it puts the access
 * token into a URL under the address ApiClient returns and runs the fragment's SignInTask with
 * that URL. On error or cancel it shows the sign-in-failed dialog.
 */
package app.account2;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.lorrinor.R;
import com.lorrinor.util.Utility;

import java.net.MalformedURLException;
import java.net.URL;

import app.net.ApiClient;

public final class FacebookLoginHandler implements FacebookCallback<LoginResult> {
    public final RegisterFragment fragment;

    public FacebookLoginHandler(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(LoginResult loginResult) {
        try {
            // The token is passed as the access_token query parameter.
            final String strUrl = ApiClient.serverUrl("https://auth.example") + "/oauth/2.0/facebook?access_token=" + loginResult.getAccessToken().getToken();
            URL url = new URL(strUrl);
            (fragment.new SignInTask(fragment.getActivity())).execute(url);
        } catch (MalformedURLException e) {
            e.getStackTrace();
        }
    }

    @Override
    public final void onError(FacebookException error) {
        Utility.showResourceDialog(R.string.alert_sign_in_failed, fragment.getContext());
    }

    @Override
    public final void onCancel() {
        // A cancelled login gets the same failure dialog as an error.
        Utility.showResourceDialog(R.string.alert_sign_in_failed, fragment.getContext());
    }
}

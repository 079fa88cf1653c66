/*
 * Runs Google sign-in when the fragment is first created, sends the resulting server auth code to
 * the backend to fetch the user's profile, and stores that profile in the config. onCreate builds
 * the sign-in client and launches its intent. onActivityResult then either starts ServerLoginTask
 * or shows a failure dialog. Both outcomes sign the Google client out and drop it. onStart binds a
 * sync client whose listener shows a non-cancelable progress dialog while a sync runs and closes
 * the host activity when the sync completes. onStop unbinds that client.
 */
package com.lorrinor.fragments.oauth;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.lorrinor.R;
import com.lorrinor.service.ReadyListener;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;

import java.net.MalformedURLException;
import java.net.URL;

import app.net.ApiClient;

import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

import app.parser.UserInfoParser;
import app.parser.ServerResponse;

import app.config.ConfigClient;

public class OAuthGoogleAppFragment extends Fragment {
    /**
     * Request code given to startActivityForResult and matched in onActivityResult, so only the
     * sign-in result is handled here.
     */
    private static final int RC_SIGN_IN = 386;
    /**
     * Set in onCreate and nulled after each signOut; both sign-out paths check it first, so each
     * client is signed out at most once.
     */
    public GoogleSignInClient apiClient;
    /**
     * Holds the dialog shown during sync; every listener callback dismisses and nulls it, so at
     * most one is on screen.
     */
    public ProgressDialog progressDialog;
    /**
     * Created in each onStart and unbound in onStop; deliverResult calls it, so it relies on
     * onStart having run.
     */
    public SyncClient syncService;

    @SuppressLint("StaticFieldLeak")
    public final class ServerLoginTask extends ServerAsyncTask<URL, Integer> {

		public ServerLoginTask(FragmentActivity context) {
			super(context);
		}

		@Override
        public ServerResponse request(ApiClient client, @NonNull URL[] uris)
            throws ServerException {
            // Only the first URL is sent, which is the one built in onActivityResult.
            return client.fetchProfile(uris[0], null);
        }

        @Override
        public void deliverResult(boolean isOKCode, @NonNull ServerResponse reader) {
            // Signs out of Google whatever the server answered.
            if (apiClient != null) {
                apiClient.signOut();
                apiClient = null;
            }
            // The profile is stored only on an OK answer; a failed answer leaves the config as it
            // was.
            if (!isOKCode) {
                return;
            }
            // The cast relies on fetchProfile returning a UserInfoParser.
            UserInfoParser parser = (UserInfoParser) reader;
            ConfigClient.instance.putUserInfo(parser.getUserInfo());
            syncService.pauseSync();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() == null) {
            return;
        }
        // A fresh client is made on every start to pair with the unbind in onStop.
        syncService = new SyncClient(getContext());
        syncService.bind(new ReadyListener() {
			@Override
			public void onSyncBegin() {
				// Dismisses any leftover dialog before a new one replaces it.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = new ProgressDialog(getContext());
				// Non-cancelable, so the user cannot leave the dialog while the sync runs.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.please_waiting_for_sync));
				progressDialog.show();
			}

			@Override
			public void onSyncComplete(boolean isTurnOnSyncSuccessed) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Closes the host activity whether or not the sync succeeded.
				getActivity().finish();
			}

			@Override
			public void onSyncError(int errorCode) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// These two codes close the dialog and end silently; every other code shows an
				// alert.
				if (errorCode == -4 ||
					errorCode == -3) {
					return;
				}
				// Default for codes outside the switch; for example, -5 keeps alert_server_fail.
				int resourceId = R.string.alert_server_fail;
				switch (errorCode) {
					case -2:
						resourceId = R.string.alert_response_data_error;
						break;
					case -1:
						resourceId = R.string.alert_certificate_fail;
						break;
					case -6:
						resourceId = R.string.alert_image_upload_failed;
						break;
				}
				Utility.showResourceDialog(resourceId, getContext());
			}
		});
    }

    @Override
    public void onStop() {
        super.onStop();
        syncService.unbind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions
            .DEFAULT_SIGN_IN).requestServerAuthCode("YOUR_SERVER_CLIENT_ID" +
            ".apps.googleusercontent.com").requestEmail().build();
        apiClient = GoogleSignIn.getClient(getActivity(), options);
        // Launches sign-in only on first creation, so a recreated fragment does not open a second
        // sign-in screen.
        if (savedInstanceState == null) {
            Intent signInIntent = apiClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle
        savedInstanceState) {
        return inflater.inflate(R.layout.fm_webview, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The result code is not checked; success is judged only from the task parsed out of
            // the intent.
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (result.isSuccessful()) {
                // Signed in: hand the server auth code to the backend.
                GoogleSignInAccount acct = result.getResult();
                try {
                    // Builds the URL from the server base, the Google OAuth path and the account's
                    // server auth code as the code query parameter.
                    URL url = new URL(ApiClient.serverUrl("https://service.example") + "/oauth/2.0/google?code=" + acct.getServerAuthCode());
                    new ServerLoginTask(getActivity()).execute(url);
                } catch (MalformedURLException e) {
                    e.getStackTrace();
                }
            } else {
                // On a failed sign-in the user sees an alert, and the client is signed out and
                // dropped.
                Utility.showResourceDialog(R.string.alert_sign_in_failed, getContext());
                if (apiClient != null) {
                    apiClient.signOut();
                    apiClient = null;
                }
            }
        }
    }
}

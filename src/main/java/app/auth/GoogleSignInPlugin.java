/*
 * Runs Google sign-in for a Dart call through the platform sign-in activity and relays the outcome
 * to the stored pendingResult. onMethodCall builds a client that requests a server auth code and
 * email, then launches its intent. onActivityResult, which the host must forward, picks out
 * results with requestCode and hands a successful task to BackgroundTask step 3. An unsuccessful
 * task is answered with "40" on the UI thread.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.UserAccount;

/**
 * Plugin for handling sign in with Google
 */
public final class GoogleSignInPlugin extends BaseHandler {

    /**
     * The class hash is fixed for the run and shared by all instances, so onActivityResult claims
     * only results launched with this code.
     */
    public static final int requestCode = GoogleSignInPlugin.class.hashCode();
    public MethodChannel.Result pendingResult = null;
    /**
     * Replaced on each accepted call. BackgroundTask steps 3 to 5 use it to revoke access and sign
     * out once the exchange ends.
     */
    public GoogleSignInClient signInClient = null;

    public GoogleSignInPlugin(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A second call while one is pending is itself answered with "40" and is not stored.
        if (pendingResult != null) {
            result.error("40", null, null);
            return;
        }
        pendingResult = result;
        Activity activity = getActivity();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(activity, gso);
        activity.startActivityForResult(signInClient.getSignInIntent(), requestCode);
    }

    /**
     * Posts step 4, which replies with the account and ends the Google session on the UI thread.
     */
    public final void finishWithFailure(final UserAccount user) {
        getActivity().runOnUiThread(new BackgroundTask(4, this, user));
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GoogleSignInPlugin.requestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // An unsuccessful task is answered with "40" on the UI thread, the same code a
            // rejected concurrent call gets.
            if (task.isSuccessful()) {
                ExecutorService pool = Executors.newSingleThreadExecutor();
                pool.execute(new BackgroundTask(3, this, task));
                pool.shutdown();
            } else {
                getActivity().runOnUiThread(() -> {
                    if (pendingResult != null) {
                        pendingResult.error("40", null, null);
                        pendingResult = null;
                    }
                });
            }
            // A matching code is reported as handled whether sign-in succeeded or not.
            return true;
        } else {
            return false;
        }
    }
}

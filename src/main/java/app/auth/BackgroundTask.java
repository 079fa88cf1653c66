/*
 * Runs one step of the Facebook or Google sign-in flow, chosen by taskType, with arg1 holding the
 * plugin and arg2 that step's input. Steps 2 and 3 run on a worker thread. They build a server URL
 * from the provider credential, fetch and parse the account, and store it in ConfigClient. Then
 * they post a reply step to the UI thread and ask the activity's sync service to start. Reply
 * steps 0, 1, 4 and 5 answer the plugin's pendingResult and clear it, so the plugin accepts its
 * next call.
 */
package app.auth;

import android.app.Activity;
import android.os.RemoteException;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.lorrinor.activity.BaseFlutterActivity;
import com.lorrinor.service.ISyncServiceBinder;
import com.lorrinor.service.SyncClient;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import com.lorrinor.server.ServerException;

import app.account.UserAccount;
import app.config.ConfigClient;
import app.net.ApiClient;

/**
 * Runnable that performs the task selected by its type
 */
public final class BackgroundTask implements Runnable {

    /**
     * The step's input: a ServerException, UserAccount, LoginResult or Task<GoogleSignInAccount>,
     * depending on taskType.
     */
    public final Object arg2;
    /**
     * The plugin whose pendingResult the step answers: a FacebookSignInPlugin for types 0 to 2, a
     * GoogleSignInPlugin for types 3 to 5.
     */
    public final Object arg1;
    /**
     * Selects the branch in run; there is no default branch, so a value outside 0 to 5 makes run
     * do nothing.
     */
    public final int taskType;

    public BackgroundTask(final int taskType,
        final Object arg1,
        final Object arg2) {
        this.taskType = taskType;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        final MethodChannel.Result result;
        String path = null;
        // Steps 0 and 1 are posted by step 2, and steps 4 and 5 by step 3. All four go through
        // runOnUiThread, so the plugin's pendingResult is answered and cleared on the UI thread.
        switch (taskType) {
            case 0:
                // Facebook sign-in: report a server error
                result = ((FacebookSignInPlugin) arg1).pendingResult;
                // The null check turns this into a no-op when sendError has already answered the
                // call, so a result is not answered twice.
                if (result != null) {
                    ErrorReporter.sendServerError(result, (ServerException) arg2);
                    ((FacebookSignInPlugin) arg1).pendingResult = null;
                }
                break;
            case 1:
                // Facebook sign-in: reply with the account
                result = ((FacebookSignInPlugin) arg1).pendingResult;
                if (result != null) {
                    // Clearing pendingResult after the reply is what lets FacebookSignInPlugin
                    // accept a new call; while it is set, new calls get "40".
                    NativeMethodPlugin.replyWithBytes(result, (UserAccount)arg2);
                    ((FacebookSignInPlugin) arg1).pendingResult = null;
                }
                break;
            case 2: {
                // Facebook sign-in: exchange the access token for an account
                FacebookSignInPlugin that = (FacebookSignInPlugin) arg1;
                LoginResult result2 = (LoginResult) arg2;
                try {
                        // For example, access token T gives serverUrl(...) +
                        // "/oauth/2.0/facebook?access_token=T"; the token is appended without
                        // encoding.
                        URL url = new URL(
                                ApiClient.serverUrl("https://auth.example") + "/oauth/2.0/facebook?access_token=" + result2.getAccessToken().getToken());
                        Activity activity = that.getActivity();
                        UserAccount user = new ApiClient(activity).fetchProfile(url, null).parseAccount();
                        // The account is stored in ConfigClient before the reply is posted, so the
                        // stored user info is already in place when Dart gets the reply.
                        ConfigClient.instance.putUserInfo(user);
                        that.getActivity().runOnUiThread(new BackgroundTask(1, that, user));
                        // The sync start runs here on the worker thread after the reply was only
                        // queued, so it may happen before or after Dart sees the reply. It is
                        // skipped when the activity is not a BaseFlutterActivity or has no sync
                        // client or binder. A RemoteException is only printed.
                        if (activity instanceof BaseFlutterActivity){
                            SyncClient syncClient = ((BaseFlutterActivity) activity).syncService;
                            if (syncClient != null){
                                try {
                                    ISyncServiceBinder binder = syncClient.binder;
                                    if (binder != null){
                                        binder.startSync();
                                    }
                                } catch (RemoteException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                } catch (ServerException e) {
                    // A server rejection is reported by step 0 on the UI thread.
                    that.getActivity().runOnUiThread(new BackgroundTask(0, that, e));
                } catch (MalformedURLException e) {
                    // A malformed URL is answered with code "40", the same code the plugin uses
                    // for a cancelled login.
                    that.sendError("40", null);
                } finally {
                    // Logging out in finally ends the Facebook session on success and on every
                    // caught or uncaught failure.
                    LoginManager.getInstance().logOut();
                }
                break;
            }
            case 3: {
                // Google sign-in: exchange the server auth code for an account
                GoogleSignInPlugin that = (GoogleSignInPlugin) arg1;
                Task<GoogleSignInAccount> task = (Task<GoogleSignInAccount>) arg2;
                try {
                    // getResult(ApiException.class) throws ApiException if the task holds a
                    // failure. Otherwise the server auth code becomes the code query value, for
                    // example code C gives serverUrl(...) + "/oauth/2.0/google?code=C".
                    URL url = new URL(ApiClient.serverUrl("https://auth.example") + "/oauth/2.0/google?code=" + task.getResult(ApiException.class).getServerAuthCode());
                    Activity activity = that.getActivity();
                    UserAccount user = new ApiClient(activity).fetchProfile(url, null).parseAccount();
                    ConfigClient.instance.putUserInfo(user);
                    // finishWithFailure posts step 4, which replies with the account on the UI
                    // thread.
                    that.finishWithFailure(user);
                    if (activity instanceof BaseFlutterActivity){
                        SyncClient syncClient = ((BaseFlutterActivity) activity).syncService;
                        if (syncClient != null){
                            try {
                                ISyncServiceBinder binder = syncClient.binder;
                                if (binder != null){
                                    binder.startSync();
                                }
                            } catch (RemoteException e){
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (ServerException e) {
                    // A server rejection is reported by step 5, which also revokes access and
                    // signs out.
                    that.getActivity().runOnUiThread(new BackgroundTask(5, that, e));
                } catch (ApiException | IOException e){
                    String str = "Google Sign In:" + e.getMessage();
                    that.getActivity().runOnUiThread(() -> {
                        if (that.pendingResult != null) {
                            that.pendingResult.error("-999999", str, null);
                            that.pendingResult = null;
                        }
                    });
                } finally {
                    // These revoke and sign-out calls run on the worker thread after every path;
                    // steps 4 and 5 repeat them later on the UI thread.
                    if (that.signInClient != null){
                        that.signInClient.revokeAccess();
                        that.signInClient.signOut();
                    }
                }
                break;
            }
            case 4:
                // Google sign-in: reply with the account
                result = ((GoogleSignInPlugin) arg1).pendingResult;
                // Only an unanswered call gets the account; access is revoked and the client
                // signed out before pendingResult is cleared.
                if (result != null){
                    NativeMethodPlugin.replyWithBytes(result, (UserAccount)arg2);
                    ((GoogleSignInPlugin) arg1).signInClient.revokeAccess();
                    ((GoogleSignInPlugin) arg1).signInClient.signOut();
                    ((GoogleSignInPlugin) arg1).pendingResult = null;
                }
                break;
            // Posted by step 3 when the server rejects the Google code.
            case 5:
                // Google sign-in: report a server error
                result = ((GoogleSignInPlugin) arg1).pendingResult;
                ErrorReporter.sendServerError(result, (ServerException) arg2);
                if (((GoogleSignInPlugin) arg1).signInClient != null){
                    ((GoogleSignInPlugin) arg1).signInClient.revokeAccess();
                    ((GoogleSignInPlugin) arg1).signInClient.signOut();
                }
                ((GoogleSignInPlugin) arg1).pendingResult = null;
                break;
        }
    }
};

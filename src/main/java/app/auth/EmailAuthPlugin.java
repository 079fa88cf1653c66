/*
 * Signs a user in or up with email and password for a Dart call, the mode fixed per instance by
 * isSignIn. Each call queues one task on a fresh single-thread executor. The task posts the
 * credential form to the server, parses the account, stores it in ConfigClient and posts the reply
 * or server error to the UI thread. After queuing a successful reply, it asks the activity's sync
 * service to start. Calls are not rejected while one is pending; each task keeps and answers its
 * own result.
 */
package app.auth;

import android.app.Activity;
import android.os.RemoteException;

import com.lorrinor.activity.BaseFlutterActivity;
import com.lorrinor.service.ISyncServiceBinder;
import com.lorrinor.service.SyncClient;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.lorrinor.server.ServerException;

import app.account.UserAccount;
import app.config.ConfigClient;
import app.net.ApiClient;

public final class EmailAuthPlugin extends BaseHandler {
    
    /**
     * True makes every call a sign-in. False makes it a sign-up, which also reads the Nickname
     * argument.
     */
    public final boolean isSignIn;
    /**
     * Result of the latest call in flight; each call's task answers its own result, and clears
     * this one only when it is still its own.
     */
    public MethodChannel.Result pendingResult = null;
    
    public EmailAuthPlugin(FlutterPlugin.FlutterPluginBinding binding, boolean isSignIn) {
        super(binding);
        this.isSignIn = isSignIn;
    }
    
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A new call replaces the pending result; the earlier call is still answered by its own task.
        pendingResult = result;
        // Arguments are read on the calling thread before the task is queued; a missing key yields
        // null, which is passed on to the form builder.
        String email = call.argument("Email");
        String password = call.argument("Password");
        // A new executor per call, so overlapping calls run their network requests in parallel
        // rather than in order.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        if (isSignIn) {
            pool.execute(() -> {
                try {
                    // Sign-in and sign-up differ only in the URL and form taken from
                    // URLStringBuilder; the rest of the path is the same.
                    URL url = new URL(URLStringBuilder.buildSignInStringWithEmail());
                    Activity activity = getActivity();
                    UserAccount user = new ApiClient(activity).fetchProfile(url,
                            URLStringBuilder.buildSignInForm(email, password)).parseAccount();
                    // Stored before the reply is posted, so the user info is saved by the time
                    // Dart receives the account.
                    ConfigClient.instance.putUserInfo(user);
                    // The reply is posted to the UI thread and answers this call's own result.
                    getActivity().runOnUiThread(() -> {
                        NativeMethodPlugin.replyWithBytes(result, user);
                        // Clears the shared field only if no newer call has replaced it. For
                        // example, with call A then call B, A's reply answers A and leaves
                        // pendingResult pointing at B.
                        if (pendingResult == result) {
                            pendingResult = null;
                        }
                    });
                    // The sync start runs on the worker thread, possibly before the queued reply
                    // reaches Dart. It is skipped without a BaseFlutterActivity, sync client or
                    // binder, and a RemoteException is only printed.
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
                    // A server rejection answers this call's own result with the server error,
                    // using the same guarded clear as the success path.
                    getActivity().runOnUiThread(() -> {
                        ErrorReporter.sendServerError(result, e);
                        if (pendingResult == result) {
                            pendingResult = null;
                        }
                    });
                } catch (MalformedURLException e) {
                    // TODO: Handle Exception
                }
            });
        } else {
            // Nickname is read only in sign-up mode, before the task is queued.
            String nickname = call.argument("Nickname");
            pool.execute(() -> {
                try {
                    URL url = new URL(URLStringBuilder.buildSignUpStringWithEmail());
                    Activity activity = getActivity();
                    UserAccount user = new ApiClient(activity).fetchProfile(url,
                            URLStringBuilder.buildSignUpForm(email, password, nickname)).parseAccount();
                    ConfigClient.instance.putUserInfo(user);
                    getActivity().runOnUiThread(() -> {
                        NativeMethodPlugin.replyWithBytes(result, user);
                        if (pendingResult == result) {
                            pendingResult = null;
                        }
                    });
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
                    getActivity().runOnUiThread(() -> {
                        ErrorReporter.sendServerError(result, e);
                        if (pendingResult == result) {
                            pendingResult = null;
                        }
                    });
                } catch (MalformedURLException e) {
                    // TODO: Handle Exception
                }
            });
        }
        // shutdown lets the already queued task run to completion and then lets the executor's
        // thread end, so no thread is left idle per call.
        pool.shutdown();
    }
}

/*
 * Starts a Facebook login for a Dart call and routes the outcome to that call's result, kept in
 * pendingResult. Success from the login callback goes to BackgroundTask step 2 on a worker thread.
 * Errors and cancellation are answered through sendError on the UI thread. The host must forward
 * onActivityResult here so the login activity's outcome reaches the callback manager.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import kotlin.jvm.internal.Intrinsics;

public final class FacebookSignInPlugin extends BaseHandler {

    /**
     * Non-null while a login is in flight. It is cleared by sendError and by BackgroundTask steps
     * 0 and 1, which reopens the plugin to calls.
     */
    public MethodChannel.Result pendingResult = null;

    public FacebookSignInPlugin(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    /**
     * Created on the first call and reused; until then onActivityResult returns false.
     */
    public CallbackManagerImpl callbackManager;

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // While a call is pending, a new call is itself answered with "40". The new result is
        // not stored.
        if (pendingResult != null) {
            result.error("40", null, null);
            return;
        }
        pendingResult = result;
        if (callbackManager == null)
            callbackManager = new CallbackManagerImpl();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // On success, step 2 runs on a fresh single-thread executor. On error, the call gets code
        // "-999999" with a prefixed message. On cancel, it gets "40", the same code a rejected
        // concurrent call receives.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ExecutorService pool = Executors.newSingleThreadExecutor();
                pool.execute(new BackgroundTask(2, FacebookSignInPlugin.this, loginResult));
                pool.shutdown();
            }

            @Override
            public void onError(FacebookException exception) {
                String str = "Facebook Sign In:" + exception.getMessage();
                sendError("-999999", str);
            }

            @Override
            public void onCancel() {
                sendError("40", null);
            }
        });
        LoginManager loginManager1 = LoginManager.getInstance();
        Activity activity = getActivity();
        List<String> permissions = Arrays.asList("email", "public_profile");
        // Throws when there is no activity, before any login starts; pendingResult stays set in
        // that case.
        Intrinsics.checkNotNullParameter(activity, "activity");
        loginManager1.logIn(activity, permissions);
    }

    /**
     * Posted to the UI thread; the null check makes it a no-op when the call has already been
     * answered.
     */
    public final void sendError(final String code, final String message) {
        getActivity().runOnUiThread(() -> {
            if (pendingResult != null) {
                pendingResult.error(code, message, null);
                pendingResult = null;
            }
        });
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for every activity result until the first call has created the callback
        // manager.
        return callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

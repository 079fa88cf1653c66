// Stand-in for the Facebook SDK's LoginManager. Facebook's sign-in service (FacebookActivity or
// the Facebook app) is not there: logIn asks for the login activity with the SDK's request code
// (0xface = 64206); if it cannot start, the callback gets onError. A result that is not OK reads
// as cancelled. Where a provider's answer is simulated, an OK result Intent carries the token as
// the String extra "access_token"; that token then goes through the exchange.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra("access_token");
            if (resultCode == Activity.RESULT_OK && token != null) {
                this.callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                this.callback.onCancel();
            }
            return true;
        });
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        try {
            activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.FacebookActivity"),
                    LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException("Log in attempt failed: FacebookActivity could not be started"));
            }
        }
    }

    public void logOut() {
    }
}

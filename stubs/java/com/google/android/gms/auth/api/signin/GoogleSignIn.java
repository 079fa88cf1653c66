// Stand-in for play-services-auth's GoogleSignIn. Google's sign-in service is not there: sign-in
// stops at the provider, and a result without an account reads as cancelled (status 12501,
// SIGN_IN_CANCELLED). Where a provider's answer is simulated, the result Intent carries the
// one-time code as the String extra "serverAuthCode"; that code then goes through the exchange.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra("serverAuthCode");
        if (code == null) return Tasks.forException(new ApiException(new Status(12501)));
        return Tasks.forResult(new GoogleSignInAccount(code));
    }
}

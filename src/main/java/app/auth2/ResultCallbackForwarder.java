/*
 * Forwards an activity result to ServerResponse.handleResult together with the PermissionCallback
 * given at construction, whereas ActivityResultForwarder passes null there.
 */
package app.auth2;

import android.content.Intent;

import app.results.ActivityResultDelegate;
import app.sdk.PermissionCallback;

public final class ResultCallbackForwarder implements ActivityResultDelegate.ResultListener {

    public final ServerResponse host;

    public final PermissionCallback callback;

    public ResultCallbackForwarder(ServerResponse host, PermissionCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void onActivityResult(int n, Intent intent) {
        ServerResponse response = host;
        response.handleResult(n, intent, callback);
    }
}

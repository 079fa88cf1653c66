/*
 * Passes an activity result's code and intent to the held ServerResponse's handleResult, with null
 * as the permission callback.
 */
package app.auth2;

import android.content.Intent;

import app.results.ActivityResultDelegate;

public final class ActivityResultForwarder implements ActivityResultDelegate.ResultListener {
    public final ServerResponse host;

    public ActivityResultForwarder(ServerResponse host) {
        this.host = host;
    }

    @Override public final void onActivityResult(int n, Intent intent) {
        ServerResponse response = this.host;
        response.handleResult(n, intent, null);
    }

}

/*
 * Wraps one of three listener notifications in a Runnable. The code chosen at construction decides
 * whether the owner's client listener gets onConnected, onError or onStop when run executes.
 */
package app.callback;

import com.lorrinor.service.SyncClient.SyncCallback;
import com.lorrinor.service.SyncClient.SyncClientListener;

public final class CallbackRunnable implements Runnable {
    public final int code;

    public final SyncCallback owner;

    public CallbackRunnable(SyncCallback owner, int code) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The listener is read from owner.client when run executes, not when the runnable is
        // built, so the call goes to whichever listener is set then. A null listener makes run do
        // nothing.
        int code = this.code;
        final SyncCallback callback = this.owner;
        // code selects which listener callback is invoked
        switch (code) {
            case 0:
                SyncClientListener listener1 = callback.client.listener;
                if (listener1 != null) {
                    listener1.onConnected();
                    return;
                }
                return;
            case 1:
                SyncClientListener listener = callback.client.listener;
                if (listener != null) {
                    listener.onError();
                    return;
                }
                return;
            // Every code other than 0 and 1, for example 2 or -1, calls onStop.
            default:
                SyncClientListener listener2 = callback.client.listener;
                if (listener2 != null) {
                    listener2.onStop();
                    return;
                }
                return;
        }
    }
}

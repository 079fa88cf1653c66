/*
 * Delivers a boolean to one of two targets when run. With kind 0 the value is a SyncCallback whose
 * client listener gets onStateChanged(flag); with any other kind the value is a ValueHolder whose
 * ref is updated with flag.
 */
package app.callback;

import com.lorrinor.service.SyncClient.SyncCallback;
import com.lorrinor.service.SyncClient.SyncClientListener;

import app.state.ValueHolder;

public final class ValueRunnable implements Runnable {
    public final int kind;

    public final boolean flag;

    public final Object value;

    public ValueRunnable(int kind, Object value, boolean flag) {
        this.kind = kind;
        this.value = value;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean flag = this.flag;
        Object value = this.value;
        // kind 0 notifies the sync listener, any other kind updates the holder
        switch (kind) {
            case 0:
                // The value must match the kind: a kind-0 runnable built with a ValueHolder, or
                // the reverse, fails the cast with ClassCastException when run.
                SyncClientListener listener = ((SyncCallback) value).client.listener;
                if (listener != null) {
                    listener.onStateChanged(flag);
                    return;
                }
                return;
            default:
                ((ValueHolder) value).ref.update(flag);
                return;
        }
    }
}

/*
 * Dialog handler for server tasks that shows and dismisses nothing.
 */
package app.util;

import app.lorlavo.task.ServerAsyncTask;

public final class EmptyTaskListener implements ServerAsyncTask.DialogHandler {
    @Override
    public void onShow() {
        // do nothing
    }

    @Override
    public void onDismiss() {
        // do nothing
    }
}

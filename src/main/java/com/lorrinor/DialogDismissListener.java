/*
 * DialogHandler whose show and dismiss callbacks do nothing; Main attaches it to the device-info
 * upload task.
 */
package com.lorrinor;

import app.lorlavo.task.ServerAsyncTask;

public final class DialogDismissListener implements ServerAsyncTask.DialogHandler {
    @Override
    public void onShow() {}

    @Override
    public void onDismiss() {}
}

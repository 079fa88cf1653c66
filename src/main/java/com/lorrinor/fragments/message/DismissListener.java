/*
 * Supplies a ServerAsyncTask dialog handler whose show and dismiss callbacks both do nothing.
 */
package com.lorrinor.fragments.message;

import app.lorlavo.task.ServerAsyncTask;

public final class DismissListener implements ServerAsyncTask.DialogHandler{
    @Override
    public final void onShow(){
    }

    @Override
    public final void onDismiss(){
    }
}

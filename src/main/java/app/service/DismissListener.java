/*
 * A dialog handler for ServerAsyncTask whose show and dismiss callbacks do nothing.
 */
package app.service;

import app.lorlavo.task.ServerAsyncTask;

public final class DismissListener implements ServerAsyncTask.DialogHandler {
   @Override
   public final void onShow() {

   }

   @Override
   public final void onDismiss() {

   }
}

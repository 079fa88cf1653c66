/*
 * Finishes the given activity when any button of the dialog it is set on is pressed; onClick
 * ignores which button it was.
 */
package listener;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity once its alert is acknowledged.
 */
public final class AlertDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public AlertDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}

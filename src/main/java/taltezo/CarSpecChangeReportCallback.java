/*
 * Handles the server reply to a report sent from the CarSpecChangeFragment it holds. On failure it
 * does nothing; on success it shows a long report-success toast and navigates up from that
 * fragment.
 */
package taltezo;

import android.widget.Toast;

import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.support.CarSpecChangeFragment;

public final class CarSpecChangeReportCallback implements ServerAsyncTask.ResultCallback {

    public final CarSpecChangeFragment fragment;

    public CarSpecChangeReportCallback(CarSpecChangeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean success, ServerResponse response) {

        // Only the success flag decides the outcome; the response itself is never read.
        if(!success)
            return;

        //report successed
        Toast.makeText(fragment.getContext(), R.string.report_successed, Toast.LENGTH_LONG)
                .show();

        NavigationActivity.navigateUpFromFragment(fragment);
    }
}

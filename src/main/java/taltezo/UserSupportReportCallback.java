/*
 * On a successful server reply, shows a long report-success toast and finishes the activity that
 * hosts the held UserSupportFragment; on failure it does nothing and the screen stays open.
 */
package taltezo;

import android.widget.Toast;

import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.fragments.support.UserSupportFragment;

public final class UserSupportReportCallback implements ServerAsyncTask.ResultCallback {

    public final UserSupportFragment fragment;

    public UserSupportReportCallback(UserSupportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean success, ServerResponse response) {

        // The response itself is never read; only the success flag matters.
        if(!success)
            return;

        //report successed
        Toast.makeText(fragment.getContext(), R.string.report_successed, Toast.LENGTH_LONG)
                .show();

        fragment.getActivity().finish();
    }
}

package base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.lorrinor.activity.NavigationActivity;

/**
 * Base of the app's fragments: keeps the host context from onAttach, lets a fragment take the
 * back press, and sets the host's title.
 */
public class BaseFragment extends Fragment {
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * NavigationActivity asks this first. False consumes the press; true lets the host go back.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Shown in the action bar when the host is a NavigationActivity.
     */
    public final void setTitleRes(int resId) {
        NavigationActivity.setTitleRes(getActivity(), resId);
    }
}

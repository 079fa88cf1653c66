/*
 * Builds its view in code as a bare frame and fills it through the child fragment manager,
 * choosing the page once, on first creation only.
 */
package app.account2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.fragments.userinfo.UserInfoFragment;

import app.config.ConfigClient;

/**
 * Account tab of Main: the profile (UserInfoFragment) for a signed-in user, otherwise the sign-in
 * prompt.
 */
public class MeFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The fixed id is the target of the replace below and lets the fragment manager find the
        // container when restoring the child.
        frame.setId(R.id.me_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            return; // the child fragment is restored by the fragment manager
        }

        Fragment page;
        if (ConfigClient.instance.getUserInfo() != null) {
            page = new UserInfoFragment();
        } else {
            Bundle args = new Bundle();
            page = new RegisterFragment();
            // RegisterFragment shows this string as its slogan.
            args.putInt("SloganId", R.string.not_signin);
            page.setArguments(args);
        }
        // commitNow runs the transaction synchronously, so the child page is attached before
        // onViewCreated returns.
        getChildFragmentManager().beginTransaction().replace(R.id.me_container, page).commitNow();
    }
}

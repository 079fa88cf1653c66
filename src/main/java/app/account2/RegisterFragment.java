package app.account2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

/**
 * Sign-in prompt shown in place of a screen that needs an account. The "SloganId" argument is the
 * string shown above the buttons; sign in and sign up open SignFragment with SignMode 0 and 1.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_register, container, false);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.getInt("SloganId") != 0) {
            ((TextView) view.findViewById(R.id.slogan)).setText(arguments.getInt("SloganId"));
        }

        view.findViewById(R.id.signIn).setOnClickListener(this);
        view.findViewById(R.id.signUp).setOnClickListener(this);
        return view;
    }

    @Override
    public final void onClick(View view) {
        Bundle args = new Bundle();
        args.putInt("SignMode", view.getId() == R.id.signUp ? 1 : 0);
        NavigationActivity.launch(requireActivity(), R.navigation.car_manager_graph, R.id.account_sign, args);
    }
}

/*
 * Lets the user set a new password, typed twice, and sends it to the server. onCreateView inflates
 * the two fields and routes the OK button to onClick. onClick validates the entries and starts
 * ChangePasswordTask, which posts the password as a form and parses the reply into a
 * UserInfoParser. On success, deliverResult shows a toast, saves the returned account in
 * ConfigClient and navigates up out of the fragment. On failure it leaves the screen as it is.
 */
package com.lorrinor.fragments.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import app.config.ConfigClient;
import app.account.UserAccount;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.parser.UserInfoParser;
import app.lorlavo.task.ServerAsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;

import com.lorrinor.server.ServerException;

import base.BaseFragment;

public class UserPasswordFragment extends BaseFragment implements Serializable, View.OnClickListener
{
    public EditText passwordInput;
    public EditText confirmPasswordInput;

    @Override
    public final void onClick(View view)
    {
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // The checks run in order and stop at the first failure, each with its own dialog: empty
        // password, then empty confirmation, then mismatch. For example, "abc" with "abd" passes
        // both emptiness checks and gets the mismatch dialog.
        if (password.isEmpty())
        {
            Utility.showResourceDialog(R.string.please_input_new_password, getContext());
            return;
        }

        if (confirmPassword.isEmpty())
        {
            Utility.showResourceDialog(R.string.please_input_confirm_password, getContext());
            return;
        }

        if (!password.equals(confirmPassword))
        {
            Utility.showResourceDialog(R.string.alert_password_not_match, getContext());
            return;
        }

        ChangePasswordTask task = new ChangePasswordTask(getContext());
        // Only the first field is sent; the confirmation serves solely for the equality check
        // above.
        task.execute(password);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_userinfo_password, container, false);

        setTitleRes(R.string.password_change);

        passwordInput = rootView.findViewById(R.id.password);
        confirmPasswordInput = rootView.findViewById(R.id.confirm_password);

        Button buttonOK = rootView.findViewById(R.id.ok);
        buttonOK.setOnClickListener(this);

        return rootView;
    }

    public final class ChangePasswordTask extends ServerAsyncTask<String, Integer> {
        public ChangePasswordTask(Context context) {
            super(context);
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse resp) {
            if (!success) {
                return ;
            }

            // The cast holds because request returns only a UserInfoParser; it is reached only
            // when success is true.
            UserAccount user = ((UserInfoParser)resp).getUserInfo();

            Toast.makeText(getLiveContext(), R.string.change_successed,
                    Toast.LENGTH_LONG).show();

            // The account returned by the server overwrites the stored one, so other screens
            // reading ConfigClient see the updated data.
            ConfigClient.instance.putUserInfo(user);

            NavigationActivity.navigateUpFromFragment(UserPasswordFragment.this);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, String[] params) throws ServerException {
            String password = params[0];

            HashMap<String, String> form = new HashMap<>();
            // The form carries one field, Password, holding the text exactly as typed, without
            // trimming.
            form.put("Password", password);

            HttpURLConnection conn = null;
            try
            {
                // The endpoint string and the true flag are passed unchanged to
                // ApiClient.postForm.
                conn = apiClient.postForm("Profile?M=NewPassowrd", form, true);

                InputStream in = new BufferedInputStream(conn.getInputStream());

                UserInfoParser parser = new UserInfoParser(in);
                in.close();

                return parser;
            }
            catch (IOException e)
            {
                // An IOException from posting or reading becomes a ServerException with code -10.
                // The connection is disconnected in finally either way.
                throw new ServerException(-10);
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
    }
}

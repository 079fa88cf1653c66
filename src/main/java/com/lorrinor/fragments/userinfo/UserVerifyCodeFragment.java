/*
 * Lets the user change the verification code stored on their account. onCreateView inflates the
 * form, fills it with the verifyCode of the account held in ConfigClient, and makes the fragment
 * the OK button's click handler. onClick checks the length and starts VerifyCodeTask, which posts
 * the code as a form and parses the reply into a UserInfoParser. On success, deliverResult shows a
 * toast, stores the returned account and navigates up.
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

import app.account.UserAccount;
import app.config.ConfigClient;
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

public class UserVerifyCodeFragment extends BaseFragment implements Serializable, View.OnClickListener
{
    public EditText codeInput;

    @Override
    public final void onClick(View view)
    {
        String code = codeInput.getText().toString();

        // Codes shorter than four characters, the empty one included, get the dialog: "123" is
        // refused, while "1234" starts the task. There is no upper limit and no character check
        // here.
        if (!code.isEmpty() && code.length() >= 4)
        {
            VerifyCodeTask task = new VerifyCodeTask(getContext());
            task.execute(code);
        }
        else
        {
            Utility.showResourceDialog(R.string.please_input_verify_code, getContext());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_userinfo_verify_code, container, false);

        setTitleRes(R.string.verify_code_change);

        codeInput = rootView.findViewById(R.id.verify_code);

        UserAccount account = ConfigClient.instance.getUserInfo();

        // The stored account is read without a null check, so one must already be saved; its
        // current code is shown for editing.
        codeInput.setText(account.verifyCode);

        Button buttonOK = rootView.findViewById(R.id.ok);
        buttonOK.setOnClickListener(this);

        return rootView;
    }

    public final class VerifyCodeTask extends ServerAsyncTask<String, Integer> {
        public VerifyCodeTask(Context context) {
            super(context);
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse resp) {
            // A failed request leaves the fragment open with the entered code untouched.
            if (!success) {
                return ;
            }

            UserAccount user = ((UserInfoParser)resp).getUserInfo();

            Toast.makeText(getLiveContext(), R.string.change_successed,
                    Toast.LENGTH_LONG).show();

            // The returned account replaces the stored one, so reopening this screen shows the new
            // code.
            ConfigClient.instance.putUserInfo(user);

            NavigationActivity.navigateUpFromFragment(UserVerifyCodeFragment.this);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, String[] params) throws ServerException {
            String code = params[0];

            HashMap<String, String> form = new HashMap<>();
            form.put("VerifyCode", code);

            HttpURLConnection conn = null;
            try
            {
                // The form carries the single field VerifyCode; the endpoint and the true flag go
                // unchanged to ApiClient.postForm.
                conn = apiClient.postForm("Profile?M=VerifyCode", form, true);

                InputStream in = new BufferedInputStream(conn.getInputStream());

                UserInfoParser parser = new UserInfoParser(in);
                in.close();

                return parser;
            }
            catch (IOException e)
            {
                // An IOException from posting or reading becomes a ServerException with code -10.
                // The connection is disconnected in finally on every path.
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

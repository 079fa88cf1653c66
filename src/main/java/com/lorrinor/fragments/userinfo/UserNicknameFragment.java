/*
 * Lets the user change their nickname on the server. onCreateView inflates the form, fills it with
 * the nickname of the account stored in ConfigClient, and makes the fragment the OK button's click
 * handler. onClick refuses an empty entry with a dialog. Otherwise it starts ChangeNicknameTask,
 * whose request posts the nickname as a form and parses the reply into a UserInfoParser. On
 * success, deliverResult shows a toast, stores the returned account and navigates up out of this
 * fragment.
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

public class UserNicknameFragment extends BaseFragment implements Serializable, View.OnClickListener
{
    public EditText nicknameInput;

    @Override
    public final void onClick(View view)
    {
        String nickname = nicknameInput.getText().toString();

        // Only an empty string is refused here; a nickname of spaces alone passes and is sent as
        // typed.
        if (nickname.isEmpty())
        {
            Utility.showResourceDialog(R.string.please_input_nickname, getContext());
            return;
        }

        ChangeNicknameTask task = new ChangeNicknameTask(getContext());
        task.execute(nickname);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_userinfo_nickname, container, false);

        setTitleRes(R.string.nickname_change);

        nicknameInput = rootView.findViewById(R.id.nickname);

        UserAccount account = ConfigClient.instance.getUserInfo();

        // The stored account is dereferenced without a null check, so a saved account must exist
        // before this screen opens.
        nicknameInput.setText(account.nickname);

        Button buttonOK = rootView.findViewById(R.id.ok);
        buttonOK.setOnClickListener(this);

        return rootView;
    }

    public final class ChangeNicknameTask extends ServerAsyncTask<String, Integer> {
        public ChangeNicknameTask(Context context) {
            super(context);
        }

        /**
         * On failure nothing happens here and the fragment stays open. The cast below holds
         * because request only returns a UserInfoParser.
         */
        @Override
        public final void deliverResult(boolean success, ServerResponse resp) {
            if (!success) {
                return ;
            }

            UserAccount user = ((UserInfoParser)resp).getUserInfo();

            Toast.makeText(getLiveContext(), R.string.change_successed,
                    Toast.LENGTH_LONG).show();

            // The server's copy of the account replaces the stored one, so later getUserInfo calls
            // see the new nickname.
            ConfigClient.instance.putUserInfo(user);

            NavigationActivity.navigateUpFromFragment(UserNicknameFragment.this);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, String[] params) throws ServerException {
            String nickname = params[0];

            HashMap<String, String> form = new HashMap<>();
            form.put("Nickname", nickname);

            HttpURLConnection conn = null;
            try
            {
                // The form carries the single field Nickname. The endpoint string and the true
                // flag are handed unchanged to ApiClient.postForm.
                conn = apiClient.postForm("Profile?M=Nickname", form, true);

                InputStream in = new BufferedInputStream(conn.getInputStream());

                UserInfoParser parser = new UserInfoParser(in);
                in.close();

                return parser;
            }
            catch (IOException e)
            {
                // Any IOException, whether from posting or reading the reply, becomes a
                // ServerException with code -10. The finally block disconnects on both the success
                // and failure paths.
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

/*
 * Collects a new email address, checks it, asks the user to confirm, then sends it to the server
 * with EmailChangeTask. On a successful reply a dialog tells the user to check the new mailbox,
 * and its button navigates back up. Every confirmation starts a new task, and earlier ones are not
 * cancelled.
 */
package com.lorrinor.fragments.userinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.net.ApiClient;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import com.lorrinor.server.ServerException;

import base.BaseFragment;

public class UserEmailFragment extends BaseFragment implements View.OnClickListener {
    public EditText emailInput;

    public static final int NO_ID = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_userinfo_email, container, false);
        this.emailInput = view.findViewById(R.id.email_address);

        Button ok = view.findViewById(R.id.ok);
        ok.setOnClickListener(this);

        this.setTitleRes(R.string.email_change);
        return view;
    }

    @Override
    public void onClick(View view) {
        String email = this.emailInput.getText().toString();
        // Checks run in order: emptiness first, then format through Utility.isValidEmail. Each
        // failure shows its own message and stops.
        if (email.isEmpty()) {
            Utility.showResourceDialog(R.string.please_input_new_email, this.getContext());
            return;
        }
        if (!Utility.isValidEmail(email)) {
            Utility.showResourceDialog(R.string.invalid_email, this.getContext());
            return;
        }

        // The entered address is inserted into the confirmation text, so the user sees exactly
        // what will be sent.
        String confirmMsg = this.getString(R.string.please_confirm_new_mail, email);
        Utility.showTextDialogWithOptions(this.getContext(), confirmMsg, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        (new EmailChangeTask(UserEmailFragment.this.getContext()))
                                .execute(new String[]{email});
                    }
                });
    }

    public final class EmailChangeTask extends ServerAsyncTask<String, Integer> {

        public EmailChangeTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, String[] args) throws ServerException {
            // Sent in the Mail form field rather than in the query string.
            String email = args[0];
            HashMap<String, String> form = new HashMap<>();
            form.put("Mail", email);
            HttpURLConnection con = null;
            try {
                con = apiClient.postForm("Profile?M=NewMail", form, true);
                BufferedInputStream is = new BufferedInputStream(con.getInputStream());
                ServerResponse reader = new ServerResponse(is);
                is.close();
                return reader;
            }
            catch (IOException ex) {
                throw new ServerException(-10);
            }
            finally {
                if (con != null)
                    con.disconnect();
            }
        }

        @Override
        public final void deliverResult(boolean isSuccess, ServerResponse reader) {
            // On failure nothing more is shown here. On success the dialog is built on
            // getLiveContext, and its button leaves this screen.
            if (!isSuccess)
                return;
            Utility.showResourceDialogWithOptions(
                    this.getLiveContext(), R.string.please_receive_new_mail, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            NavigationActivity.navigateUpFromFragment(UserEmailFragment.this);
                        }
                    }
            );
        }
    }
}

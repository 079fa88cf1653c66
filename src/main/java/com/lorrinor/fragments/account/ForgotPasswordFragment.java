/*
 * Lets a user ask for a password reset by email. A click on OK checks the typed address locally
 * and checks for a network connection. Only then does it start ResetPasswordTask, which calls the
 * reset endpoint off the UI thread. The task shows a non-cancelable progress dialog first and
 * turns the outcome into a string resource id, with 0 meaning success. It then shows that message,
 * or a confirmation whose button navigates back up.
 */
package com.lorrinor.fragments.account;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.net.ApiClient;
import app.parser.ServerResponse;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import com.lorrinor.server.ServerException;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {
	public EditText emailInput;

	/**
	 * The checks run in a fixed order: empty, then format, then network. Each failure shows its
	 * own message and returns, so one bad click shows one dialog and sends no request.
	 */
	public final void onClick(View view) {
		String email = emailInput.getText().toString().trim();
		if (email.isEmpty()) {
			Utility.showResourceDialog(R.string.please_input_email, getActivity());
			return;
		}
		if (!Utility.isValidEmail(email)) {
			Utility.showResourceDialog(R.string.invalid_email, getActivity());
			return;
		}
		if (!Utility.isNetworkAvailable(view.getContext())) {
			Utility.showResourceDialog(R.string.alert_no_connect, getActivity());
			return;
		}
		// The trimmed address is the task's single parameter, read back as emails[0].
		new ResetPasswordTask().execute(new String[]{email});
	}

	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_forgot_password, container, false);
		((Button) view.findViewById(R.id.ok)).setOnClickListener(this);
		// Kept in a field because onClick reads it on every click after the view is created.
		emailInput = (EditText) view.findViewById(R.id.email_address);
		((AppCompatActivity) getActivity()).setTitle(R.string.page_reset_password);
		return view;
	}

	public final class ResetPasswordTask extends AsyncTask {
		public ProgressDialog progressDialog;

		/**
		 * Returns a resource id instead of a flag. A nonzero response code gives the response's
		 * own message id, and a ServerException is mapped by its errorCode through
		 * ServerException.errorMessageIds. 0 means the request was accepted, and onPostExecute
		 * depends on that value.
		 */
		public final Object doInBackground(Object[] params) {
			String[] emails = (String[]) params;
			ApiClient apiClient = new ApiClient(getContext());
			try {
				ServerResponse serverResponse = apiClient.resetPassword(emails[0]);
				if (serverResponse.code != 0)
					return serverResponse.getMessageResId();
			} catch (ServerException exception) {
				return ServerException.errorMessageIds.get(exception.errorCode).intValue();
			}
			return 0;
		}

		public final void onPostExecute(Object uncastedResourceId) {
			Integer resourceId = (Integer) uncastedResourceId;
			// The dialog from onPreExecute is dismissed before anything else is shown, on both
			// error and success.
			progressDialog.dismiss();
			if (resourceId != 0) {
				Utility.showResourceDialog(resourceId, ForgotPasswordFragment.this.getActivity());
				return;
			}

			// On success the confirmation dialog's button handler navigates up, so the user leaves
			// this screen only after reading it.
			Utility.showResourceDialogWithOptions(ForgotPasswordFragment.this.getActivity(), R.string.send_reset_password_mail, false,
					(dialog, which) -> NavigationActivity.navigateUp(getActivity()));
		}

		/**
		 * Runs on the UI thread before doInBackground. Disabling cancel keeps the dialog up until
		 * onPostExecute dismisses it.
		 */
		public final void onPreExecute() {
			progressDialog = new ProgressDialog(ForgotPasswordFragment.this.getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(ForgotPasswordFragment.this.getString(R.string.please_waiting));
			progressDialog.show();
		}

		public final void onProgressUpdate(Object[] params) {
			Integer[] progress = (Integer[]) params;
		}
	}
}

/*
 * Serves both sign-in and sign-up on one screen; the "SignMode" argument picks 0 for sign-in or 1
 * for sign-up. A click checks the network and the fields, then starts SignTask, which calls the
 * matching API off the UI thread and reports a string resource id. On success the returned user
 * info is stored in ConfigClient and pauseSync is called on the SyncClient bound in onStart. That
 * client's listener shows a sync progress dialog, finishes the activity when sync completes, or
 * shows an error. The binding lasts from onStart to onStop.
 */
package com.lorrinor.fragments.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.account.UserAccount;
import app.config.ConfigClient;
import app.net.ApiClient;
import app.parser.UserInfoParser;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.service.ReadyListener;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;

import com.lorrinor.server.ServerException;

public class
SignFragment extends Fragment
		implements View.OnClickListener {
	public EditText emailInput;

	/**
	 * The three input values are stored as trimmed fields at click time. The sign-up confirmation
	 * lambda reads them later, when the user presses OK.
	 */
	public String email;
	public String nickname;
	public EditText nicknameInput;

	public String password;
	public EditText passwordInput;

	/**
	 * 0 means sign-in and 1 means sign-up. onCreate overwrites it from the arguments, and
	 * onCreateView, onClick and SignTask all read it.
	 */
	public int signMode = 0;
	/**
	 * Null whenever no sync dialog is showing. Every listener callback dismisses and clears it
	 * before it replaces or ends it.
	 */
	public ProgressDialog syncDialog;
	public SyncClient syncService;

	public SignFragment() {}

	/**
	 * The network check comes before the link check, so even the forgot-password link needs a
	 * connection. That link navigates away without reading any field.
	 */
	public final void onClick(View targetView) {
		if (!Utility.isNetworkAvailable(targetView.getContext())) {
			Utility.showResourceDialog(R.string.alert_no_connect, targetView.getContext());
			return;
		}
		if (targetView.getId() == R.id.forgot_password) {
			NavigationActivity.navigateFromFragment(this, R.id.account_forgot_password, null);
			return;
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		nickname = nicknameInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		email = emailInput.getText().toString().trim();
		// Ends as 1 only when every check passes. It stays 0 when a validation dialog was shown,
		// and then nothing is sent.
		int error = 0;

		// The nickname is required only in sign-up mode. Sign-in leaves the field hidden, and
		// SignTask then ignores values[0].
		if (signMode == 1 && nickname.isEmpty()) {
			alertBuilder.setMessage(R.string.please_input_nickname);
			alertBuilder.setPositiveButton(R.string.ok, null);
			alertBuilder.create().show();
		} else if (email.isEmpty()) {
			alertBuilder.setMessage(R.string.please_input_email);
			alertBuilder.setPositiveButton(R.string.ok, null);
			alertBuilder.create().show();
		} else if (!Utility.isValidEmail(email)) {
			alertBuilder.setMessage(R.string.invalid_email);
			alertBuilder.setPositiveButton(R.string.ok, null);
			alertBuilder.create().show();
		} else if (password.isEmpty()) {
			alertBuilder.setMessage(R.string.please_input_password);
			alertBuilder.setPositiveButton(R.string.ok, null);
			alertBuilder.create().show();
		} else
			error = 1;

		if (error == 0)
			return;

		// Sign-in starts the task at once. Sign-up first shows the email for confirmation, and the
		// task starts only from OK; Cancel sends nothing. The parameter order nickname, email,
		// password matches the indexes SignTask reads.
		if (signMode == 0) {
			new SignTask(signMode).execute(new String[]{nickname, email, password});
			return;
		}

		// Dialog for double check the email.
		String title = String.format(getResources().getString(R.string.recheck_sigup_email), email);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(title);
		builder.setPositiveButton(R.string.ok,
				(dialog, which) -> new SignTask(signMode).execute(new String[]{nickname, email, password}));
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments signMode keeps its default of 0, which is sign-in.
		Bundle arguments = getArguments();
		if (arguments != null)
			signMode = arguments.getInt("SignMode");
	}

	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_sign, container, false);

		Button buttonSign = view.findViewById(R.id.signIn);
		buttonSign.setOnClickListener(this);
		TextView forgotPassword = view.findViewById(R.id.forgot_password);
		forgotPassword.setOnClickListener(this);

		nicknameInput = view.findViewById(R.id.nickname);
		emailInput    = view.findViewById(R.id.email_address);
		passwordInput = view.findViewById(R.id.password);

		// Sign-in relabels the button. Sign-up shows the nickname field and hides the
		// forgot-password link, and INVISIBLE still keeps the link's space in the layout.
		if (signMode == 0) {
			buttonSign.setText(R.string.sign_in);
			((AppCompatActivity) getActivity()).setTitle(R.string.sign_in);
		} else {
			((AppCompatActivity) getActivity()).setTitle(R.string.sign_up);
			nicknameInput.setVisibility(View.VISIBLE);
			forgotPassword.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	public final void onStart() {
		super.onStart();

		setHasOptionsMenu(false);

		// A fresh SyncClient is created and bound on every start, and onStop unbinds it. Sync
		// callbacks and pauseSync after sign-in therefore need the fragment to be started.
		syncService = new SyncClient(getContext());
		syncService.bind(new ReadyListener() {
			@Override
			public final void onSyncBegin() {
				// Any earlier dialog is dismissed first so a repeated onSyncBegin never stacks two
				// dialogs.
				if (syncDialog != null) {
					syncDialog.dismiss();
					syncDialog = null;
				}

				syncDialog = new ProgressDialog(getContext());
				syncDialog.setCancelable(false);
				syncDialog.setMessage(getString(R.string.please_waiting_for_sync));
				syncDialog.show();
			}

			@Override
			public final void onSyncComplete(boolean anySynced) {
				if (syncDialog != null) {
					syncDialog.dismiss();
					syncDialog = null;
				}

				// The host activity finishes whatever anySynced says.
				getActivity().finish();
			}

			@Override
			public final void onSyncError(int code) {
				if (syncDialog != null) {
					syncDialog.dismiss();
					syncDialog = null;
				}

				int errResId;
				// -1 maps to the certificate message, -2 to the response-data message and -6 to
				// the image-upload message. -3 and -4 return without a dialog. Any other code, for
				// example -5 or 1, shows the generic server failure.
				switch(code) {
					case -1:
						errResId = R.string.alert_certificate_fail;
						break;
					case -2:
						errResId = R.string.alert_response_data_error;
						break;
					case -3:
					case -4:
						return;
					case -6:
						errResId = R.string.alert_image_upload_failed;
						break;
					default:
						errResId = R.string.alert_server_fail;
						break;
				}

				Utility.showResourceDialog(errResId, getContext());
			}
		});
	}

	@Override
	public final void onStop() {
		super.onStop();

		syncService.unbind();
	}

	public final class SignTask extends AsyncTask {
		public ProgressDialog progressDialog;
		public int mode = 0;
		public UserAccount user = null;

		public SignTask(int signMode) {
			mode = signMode;
		}

		/**
		 * values holds nickname, email and password by index. Sign-in sends only email and
		 * password, with null as its third argument. user is set only when the code is 0, and
		 * onPostExecute stores it only in that case.
		 */
		public final Object doInBackground(Object[] params) {
			String[] values = (String[]) params;
			ApiClient client = new ApiClient(SignFragment.this.getContext());
			try {
				UserInfoParser parser;
				if (mode == 1) {
					parser = client.signUp(values[0], values[1], values[2]);
				} else
					parser = client.signIn(values[1], values[2], null);

				if (parser.code != 0)
					return parser.getMessageResId();
				user = parser.getUserInfo();
			} catch (ServerException exception) {
				return ServerException.errorMessageIds.get(exception.errorCode).intValue();
			}
			return 0;
		}

		public final void onPostExecute(Object uncastedResId) {
			Integer resourceId = (Integer) uncastedResId;
			progressDialog.dismiss();
			if (resourceId != 0) {
				Utility.showResourceDialog(resourceId, SignFragment.this.getActivity());
			}
			else {
				// The user info is stored before pauseSync so the sync that follows has the
				// signed-in account.
				ConfigClient.instance.putUserInfo(user);
				syncService.pauseSync();
			}
		}

		/**
		 * A non-cancelable dialog keeps the form from being submitted again while the request is
		 * running.
		 */
		public final void onPreExecute() {
			progressDialog = new ProgressDialog(SignFragment.this.getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(SignFragment.this.getString(R.string.please_waiting));
			progressDialog.show();
		}

		public final void onProgressUpdate(Object[] params) {
			Integer[] progress = (Integer[]) params;
		}
	}
}

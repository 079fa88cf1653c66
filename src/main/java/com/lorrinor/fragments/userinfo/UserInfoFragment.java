/*
 * Shows and edits the signed-in user's profile screen. On each start it fills its views from the
 * account stored in ConfigClient. Taps lead to navigation destinations, dialogs or server tasks,
 * and the fragment stays bound to SyncService for its lifetime. Avatar changes go from a gallery
 * or camera intent through the cropper back into onActivityResult, which decodes the image and
 * hands it to an upload task; the upload and delete tasks write the returned account back to
 * ConfigClient and update both the ImageView and the local avatar file. Sign-out clears stored
 * settings and cached files, tells the server, then stops sync through the bound binder.
 */
package com.lorrinor.fragments.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.service.ISyncServiceBinder;
import com.lorrinor.service.ISyncServiceCallback;
import com.lorrinor.service.SyncService;
import com.lorrinor.util.Utility;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

import com.lorrinor.server.ServerException;

import app.account.UserAccount;
import base.BaseFragment;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.json.ServerApi;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.parser.UserInfoParser;
import app.lorlavo.task.ServerAsyncTask;

public class UserInfoFragment extends BaseFragment
		implements View.OnClickListener {

	/**
	 * Runs the sign-out: onPreExecute shows a non-cancelable progress dialog, doInBackground wipes
	 * local state and calls the server, and onPostExecute closes the dialog and stops sync whether
	 * or not the wipe ran.
	 */
	public class SignOutTask extends AsyncTask<String, Integer, Boolean> {
		public Context context;
		public ProgressDialog progressDialog;

		/**
		 * The context stored here is replaced in onPreExecute, which runs first on the UI thread,
		 * by the fragment's current context.
		 */
		public SignOutTask(FragmentActivity activity) {
			this.context = activity;
		}

		@Override
		public Boolean doInBackground(String... params) {
			// Reached when the fragment was detached at onPreExecute; nothing is cleared and false
			// is returned, but onPostExecute still asks sync to stop.
			if (context == null) {
				return false;
			}

			ConfigClient cfg = ConfigClient.instance;

			// The token is read before its key is removed below, because the server sign-out call
			// at the end still needs it.
			String pushToken = cfg.getString("PushNotificationToken");

			// clear user info
			cfg.remove("PushNotificationToken");
			cfg.remove("CurrentCarId");
			cfg.remove("AdsCloseTimemillis");

			cfg.remove("CarFromFuelTutorial");
			cfg.remove("CarDealerTutorial");

			cfg.remove("FirstForumPost");

			cfg.remove("RunThisVersionCount");
			cfg.remove("UserInfo");

			cfg.remove("ShowMainPageFeture");
			cfg.remove("ShowMainPageFetureNoVehicle");
			cfg.remove("ShowComponentsFeture");

			// clear cache
			File file = context.getExternalCacheDir();

			// Only direct children are deleted; a subdirectory that still holds files stays, since
			// File.delete cannot remove a non-empty directory. The directory itself is null when
			// external storage is unavailable.
			if (file != null) {
				String[] children = file.list();
				for (String child : children) {
					File f = new File(file, child);
					f.delete();
				}
			}

			// clear pictures

			File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

			// The app's private pictures directory is emptied the same way, one level deep.
			if (pictures != null) {
				String[] children = pictures.list();
				for (String child : children) {
					File temp = new File(pictures, child);
					temp.delete();
				}
			}

			// The server is told last, after the local wipe, using the token read at the start.
			ServerApi.signOut(new ApiClient(context), pushToken);

			return true;
		}


		@Override
		public void onProgressUpdate(Integer... values) {

		}

		@Override
		public void onPostExecute(Boolean status) {
			// The dialog is null when onPreExecute found no context.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				// syncBinder stays null until onServiceConnected, so a sign-out before the service
				// binds skips this step.
				if (syncBinder != null) {
					syncBinder.stopSync();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPreExecute() {
			context = getContext();

			if (context == null)
				return;

			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.please_waiting));
			progressDialog.show();
		}

	}

	/**
	 * Uploads a new avatar bitmap; the bitmap is kept in a field so deliverResult can show and
	 * save the same image that was sent.
	 */
	public class UploadAvatarTask extends ServerAsyncTask<Bitmap, Integer> {
		public Bitmap bitmap;

		public UploadAvatarTask(Context context) {
			super(context);
		}

		@Override
		public ServerResponse request(ApiClient con, Bitmap... params) throws ServerException {
			bitmap = params[0];

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The request body is the JPEG encoding at quality 90, sent with an image/jpeg content
			// type.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

			HttpURLConnection connection = null;

			try {
				connection = con.executeRequest("Profile?M=UploadAvater", "image/jpeg;charset=utf-8", bos.toByteArray(), true);
				InputStream is = new BufferedInputStream(connection.getInputStream());
				UserInfoParser parser = new UserInfoParser(is);
				is.close();
				return parser;
			} catch (IOException e) {
				// Any I/O failure, including a failed HTTP read, becomes ServerException code -10,
				// the same code the other two tasks use.
				throw new ServerException(-10);
			} finally {
				// The connection is closed on success and failure alike; on success the parser has
				// already consumed the stream by then.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public void deliverResult(boolean success, ServerResponse response) {
			// A failed request leaves the stored account, the image view and the avatar file as
			// they were.
			if (!success) {
				return;
			}

			UserAccount user = ((UserInfoParser) response).getUserInfo();
			
			ConfigClient cfg = ConfigClient.instance;

			// The account returned by the server replaces the stored one, so onStart shows the new
			// values next time.
			cfg.putUserInfo(user);

			photo.setImageBitmap(bitmap);

			// Writing the avatar file makes onCreateView load this image later and makes
			// showPhotoOptions offer the delete item; a write failure is only logged while the
			// view still shows the new image.
			try {
				File file = Utility.getAvatarFile(getLiveContext());
				try (FileOutputStream fos = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the server to remove the avatar with an empty form post and, on success, removes the
	 * local copy too.
	 */
	public class DeleteAvatarTask extends ServerAsyncTask<String, Integer> {

		public DeleteAvatarTask(Context context) {
			super(context);
		}

		@Override
		public ServerResponse request(ApiClient con, String... params) throws ServerException {
			HttpURLConnection connection = null;

			try {
				connection = con.postForm("Profile?M=DeleteAvater", null, true);
				InputStream is = new BufferedInputStream(connection.getInputStream());
				UserInfoParser parser = new UserInfoParser(is);
				is.close();
				return parser;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public void deliverResult(boolean success, ServerResponse response) {
			if (!success) {
				return;
			}

			UserAccount user = ((UserInfoParser) response).getUserInfo();

			ConfigClient cfg = ConfigClient.instance;

			cfg.putUserInfo(user);

			File file = Utility.getAvatarFile(getLiveContext());

			// Deleting the file hides the delete item in showPhotoOptions and makes onCreateView
			// fall back to the default drawable.
			if (file.exists()) {
				file.delete();
			}

			photo.setImageResource(R.drawable.user);
		}

	}

	/**
	 * Requests a verification email; the response is read only for success or failure, and a toast
	 * confirms success.
	 */
	public class VerifyEmailTask extends ServerAsyncTask<String, Integer> {

		public VerifyEmailTask(Context context) {
			super(context);
		}

		@Override
		public ServerResponse request(ApiClient con, String... params) throws ServerException {
			HttpURLConnection connection = null;

			try {
				connection = con.postForm("Profile?M=Verify", null, true);
				InputStream is = new BufferedInputStream(connection.getInputStream());
				ServerResponse response = new ServerResponse(is);
				is.close();
				return response;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public String getWaitingMessage() {
			return getString(R.string.waiting_for_send_verify_email);
		}

		@Override
		public void deliverResult(boolean success, ServerResponse response) {
			if (!success) {
				return;
			}

			Toast.makeText(getLiveContext(), R.string.verify_email_sent, Toast.LENGTH_LONG).show();
		}

	}

	private final static int REQUEST_IMAGE_CAPTURE = 0;
	private final static int REQUEST_PICK_BITMAP = 1; //Gallery
	/**
	 * Taken from the crop library so the cropper's result lands in the REQUEST_IMAGE_CROPPED case
	 * of onActivityResult.
	 */
	private final static int REQUEST_IMAGE_CROPPED = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;
	/**
	 * Shares the value 1 with REQUEST_PICK_BITMAP; they never meet, because permission results and
	 * activity results arrive through separate callbacks.
	 */
	private final static int REQUEST_STORAGE_PERMISSION = 1;

	/**
	 * Saved in onStop and restored without animation in onResume, so the collapsing header returns
	 * in the state the user left it.
	 */
	public boolean appBarExpanded = true;

	public LinearLayout accountUpgrade;
	public TextView verifyEmail;
	public TextView level, levelDescription;
	public TextView experience;
	public TextView reputation;

	public TextView accountInformation;

	public TextView accountStatus;

	public TextView spaceUsed;
	public ImageView photo;
	public TextView nicknameText, emailText;

	public TextView numOfAttachment, numOfCars;

	public ServiceConnection serviceConnection;
	/**
	 * Null until the service connects; code that uses it elsewhere checks for null first.
	 */
	public ISyncServiceBinder syncBinder = null;
	public ISyncServiceCallback syncCallback;

	public TextView verifyCodeText;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.verify_code:
				NavigationActivity.navigateFromFragment(this, R.id.user_verify_code, null);
				break;
			case R.id.photo_edit: {
				// When permission is already granted the dialog opens now; otherwise
				// onRequestPermissionsResult opens it after a grant that comes back with request
				// code 1.
				if (Utility.requestStoragePermissionForFragment(this)) {
					showPhotoOptions();

				}
				break;
			}
			case R.id.email:
				NavigationActivity.navigateFromFragment(this, R.id.user_email, null);
				break;
			case R.id.nickname:
				NavigationActivity.navigateFromFragment(this, R.id.user_nickname, null);
				break;
			case R.id.verify_email:
				new VerifyEmailTask(getContext()).execute();
				break;
			case R.id.password:
				NavigationActivity.navigateFromFragment(this, R.id.user_password, null);
				break;
			case R.id.account_upgrade:
				FragmentActivity context = getActivity();

				if (context == null) {
					break;
				}

				// Without a network the purchase screen is not opened and an alert explains why.
				if (!Utility.isNetworkAvailable(context)) {
					Utility.showResourceDialog(R.string.alert_no_connect, context);
				} else {
					NavigationActivity.navigateFromFragment(this, R.id.purchase, null);
				}

				break;
			case R.id.sign_out:
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

				builder.setMessage(R.string.alert_sign_out);

				// Sign-out starts only from the positive button; cancel just closes the dialog.
				builder.setPositiveButton(R.string.ok, new ConfirmClickListener(this));

				builder.setNegativeButton(R.string.cancel, null);

				AlertDialog dialog = builder.create();

				dialog.show();

				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Once bound, the binder proxy is stored and this fragment's callback is registered with
		// the service.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				syncBinder = ISyncServiceBinder.Stub.asInterface(service);

				try {
					syncBinder.registerCallback(syncCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};

		// Only onError reacts: it finishes the host activity, posted to the UI thread because the
		// callback may arrive on a binder thread.
		syncCallback = new ISyncServiceCallback.Stub() {

			@Override
			public void onSyncRequested() throws RemoteException {
			}

			@Override
			public void onStart() throws RemoteException {
			}

			@Override
			public void onProgress(int progress) throws RemoteException {
			}

			@Override
			public void onError() throws RemoteException {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getActivity().finish();
					}
				});
			}

			@Override
			public void onStateChanged(boolean state) throws RemoteException {
			}
		};

		// syncCallback is assigned above, before binding, so it is set by the time
		// onServiceConnected registers it. The explicit package keeps the intent resolved within
		// this app.
		Context ctx = getActivity();

		if (ctx != null) {
			Intent intent = new Intent(getContext(), SyncService.class);
			intent.setPackage(ctx.getPackageName());
			ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View fragment = inflater.inflate(R.layout.fm_user_info, container, false);

		Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.custom_toolbar);

		AppCompatActivity activity = (AppCompatActivity) getActivity();

		// Without an activity the inflated layout is returned as is, with no toolbar set up and no
		// view fields looked up.
		if (activity == null)
			return fragment;

		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) fragment.findViewById(R.id.collapsing_toolbar);

		collapsingToolbarLayout.setTitle(getString(R.string.page_user_profile));

		FloatingActionButton fabEdit = (FloatingActionButton) fragment.findViewById(R.id.photo_edit);

		fabEdit.setOnClickListener(this);

		accountStatus = (TextView) fragment.findViewById(R.id.account_status);

		level = (TextView) fragment.findViewById(R.id.level);
		levelDescription = (TextView) fragment.findViewById(R.id.level_description);
		experience = (TextView) fragment.findViewById(R.id.experience);

		LinearLayout reputationLayout = (LinearLayout) fragment.findViewById(R.id.reputation_box);

		// The reputation row is shown only when the app_locale string resource is exactly zh-TW;
		// every other value hides it.
		if ("zh-TW".equals(getString(R.string.app_locale))) {
			reputationLayout.setVisibility(View.VISIBLE);
		} else {
			reputationLayout.setVisibility(View.GONE);
		}

		reputation = (TextView) fragment.findViewById(R.id.reputation);

		LinearLayout email = (LinearLayout) fragment.findViewById(R.id.email);
		email.setOnClickListener(this);

		LinearLayout nickname = (LinearLayout) fragment.findViewById(R.id.nickname);
		nickname.setOnClickListener(this);

		LinearLayout verifyCode = (LinearLayout) fragment.findViewById(R.id.verify_code);
		verifyCode.setOnClickListener(this);

		verifyCodeText = fragment.findViewById(R.id.verify_code_text);

		LinearLayout password = (LinearLayout) fragment.findViewById(R.id.password);
		password.setOnClickListener(this);

		LinearLayout signOut = (LinearLayout) fragment.findViewById(R.id.sign_out);
		signOut.setOnClickListener(this);

		emailText = (TextView) fragment.findViewById(R.id.email_text);
		nicknameText = (TextView) fragment.findViewById(R.id.nickname_text);
		accountInformation = (TextView) fragment.findViewById(R.id.account_information);

		photo = (ImageView) fragment.findViewById(R.id.user_image);

		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

		File avatarFile = Utility.getAvatarFile(getContext());

		// A saved avatar file is shown when present; otherwise the default user drawable is shown.
		if (!avatarFile.exists()) {
			photo.setImageResource(R.drawable.user);
		} else {
			photo.setImageURI(Uri.fromFile(avatarFile));
		}

		verifyEmail = (TextView) fragment.findViewById(R.id.verify_email);

		verifyEmail.setOnClickListener(this);

		accountUpgrade = (LinearLayout) fragment.findViewById(R.id.account_upgrade);

		accountUpgrade.setOnClickListener(this);

		spaceUsed = (TextView) fragment.findViewById(R.id.space_used);

		numOfAttachment = fragment.findViewById(R.id.num_of_attachment);
		numOfCars = (TextView) fragment.findViewById(R.id.num_of_cars);

		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The callback is removed before unbinding; if the service never connected there is
		// nothing to unregister.
		if (syncBinder != null) {
			try {
				syncBinder.unregisterCallback(syncCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		Context ctx = getActivity();

		if (ctx != null) {
			ctx.unbindService(serviceConnection);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION:
				// An empty grant array, which arrives when the request is interrupted, is treated
				// as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showPhotoOptions();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		AppCompatActivity activity = (AppCompatActivity) getActivity();

		if (activity == null)
			return;

		// The fragment's own toolbar becomes the support action bar again on each resume, and the
		// activity's navigation toolbar is hidden until onStop shows it again.
		Toolbar toolbar = (Toolbar) getView().findViewById(R.id.custom_toolbar);

		activity.setSupportActionBar(toolbar);

		ActionBar actionbar = activity.getSupportActionBar();

		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}

		AppBarLayout appBarLayout = (AppBarLayout) getView().findViewById(R.id.appbar);

		appBarLayout.setExpanded(appBarExpanded, false);

		NavigationActivity.setToolbarHidden(getActivity(), true, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Filled on every start from the stored account, so edits made on the nickname, email or
		// password screens show on return.
		UserAccount user = ConfigClient.instance.getUserInfo();

		nicknameText.setText(user.nickname);
		emailText.setText(user.email);

		String[] values = getResources().getStringArray(R.array.subscription_status);

		// accountType indexes the subscription_status array, so it must stay within that array's
		// length; the value 0 also decides below whether the upgrade row is shown.
		accountStatus.setText(getString(R.string.account_status, values[user.accountType]));

		// Up to two decimals with no trailing zeros: 1.5 shows as 1.5 and 2.0 as 2.
		DecimalFormat df = new DecimalFormat("#.##");

		if (user.verified) {
			accountInformation.setText(R.string.account_information);
			verifyEmail.setVisibility(View.GONE);

			experience.setText(String.valueOf(user.experience));
			reputation.setText(String.valueOf(user.reputation));

			level.setText(String.valueOf(Utility.computeLevel(user.experience)));

			// The storage reward is divided by 1024 before formatting, so a reward of 512000 shows
			// as 500.
			levelDescription.setText(
					String.format(getString(R.string.level_description), df.format(user.storage.reward / 1024.0f)
			));
		} else {
			// Unverified accounts show dashes for experience, reputation and level and get the
			// verify-email link.
			accountInformation.setText(R.string.account_information_not_verify);
			verifyEmail.setVisibility(View.VISIBLE);

			experience.setText("---");
			reputation.setText("---");
			level.setText("---");

			levelDescription.setText(R.string.restricted_account_for_not_verify);

		}

		int capacity = user.storage.capacity;
		String capacityText = "";
		String used = "";

		// Storage values are handled as kilobytes: below 1024 * 1024 they are shown in MB, so
		// 512000 becomes 500MB, and from there on in GB, so 1572864 becomes 1.5GB.
		if (capacity < 1024 * 1024) {
			capacityText = df.format(capacity / 1024.0f) + "MB";
		} else {
			capacityText = df.format(capacity / (1024.0f * 1024.0f)) + "GB";
		}

		if (user.storage.used < 1024 * 1024) {
			// Negative used values are clamped to 0 before formatting; a negative value always
			// falls into this MB branch.
			used = df.format(Math.max(0, user.storage.used) / 1024.0f) + "MB";
		} else {
			used = df.format(Math.max(0, user.storage.used) / (1024.0f * 1024.0f)) + "GB";
		}

		spaceUsed.setText(String.format(getString(R.string.space_used_value), used, capacityText));

		CarDatabase c = new CarDatabase(getActivity());

		int numberOfAttachments = 0;

		// The count query yields one row; if none comes back the count stays 0. Only joined rows
		// with Remove=0 are counted, and try-with-resources closes the cursor.
		try (Cursor cursor = c.getReadableDatabase().rawQuery(
				"SELECT DISTINCT count(uuid) from CarFormAttachment JOIN CarForm ON CarFormAttachment.CarFormNo = CarForm.No WHERE Remove=0",
				null)) {
			if (cursor.moveToNext()) {
				numberOfAttachments = cursor.getInt(0);
			}
		}

		String attachmentText = String.format(getString(R.string.the_number_of_attachment), numberOfAttachments);

		numOfAttachment.setText(attachmentText);

		// Only accountType 0 shows the upgrade row.
		if (user.accountType == 0) {
			accountUpgrade.setVisibility(View.VISIBLE);
		} else {
			accountUpgrade.setVisibility(View.GONE);
		}

		verifyCodeText.setText(user.verifyCode);

		// Shown as used over allowed, for example 2/5.
		this.numOfCars.setText(user.numOfCars + "/" + user.maxCars);
	}

	@Override
	public void onStop() {
		super.onStop();

		AppBarLayout appBarLayout = (AppBarLayout) getView().findViewById(R.id.appbar);

		int totalScrollRange = appBarLayout.getHeight();
		// getBottom equals the height only when the bar is fully expanded, so currentScroll is 0
		// only then; a height of 600 with a bottom of 400 gives 200, and any partial collapse is
		// saved as collapsed.
		int currentScroll = totalScrollRange - appBarLayout.getBottom();

		appBarExpanded = currentScroll == 0;

		// Shows again the navigation toolbar that onResume hid.
		NavigationActivity.setToolbarHidden(getActivity(), false, false);
	}

	public void showPhotoOptions() {
		String[] values = null;

		// The delete item is offered only when a local avatar file exists, so item index 2 exists
		// only in that case.
		if (!Utility.getAvatarFile(getContext()).exists()) {
			values =
					new String[] {
							getString(R.string.take_photo_form_gallery),
							getString(R.string.take_photo_form_camera)
					};
		} else {
			values =
					new String[] {
							getString(R.string.take_photo_form_gallery),
							getString(R.string.take_photo_form_camera),
							getString(R.string.delete_photo)
					};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setItems(values, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						// Gallery pick; the returned content URI goes to the cropper in
						// onActivityResult.
						Intent i = new Intent(
								Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

						startActivityForResult(i, REQUEST_PICK_BITMAP);

						break;
					case 1:
						if (!Utility.requestCameraPermission(getContext()))
							break;

						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						// The camera app writes into a FileProvider content URI for a cache image
						// file, so it needs the URI grant. The capture starts only when storage is
						// mounted and some activity can handle the intent.
						takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						if (Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED)) {
							File cacheFile = Utility.getCacheImageFile(getContext());
							Uri cameraUri = FileProvider.getUriForFile(getContext(), "com.lorrinor.provider", cacheFile);

							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

							if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
								startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
							}
						}

						break;
					case 2:
						new DeleteAvatarTask(getContext()).execute();
						break;
				}
			}
		});

		builder.create().show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker, camera or cropper returns here with no effect.
		if (resultCode != Activity.RESULT_OK) return;

		Context context = getContext();

		if (context == null) return;

		Bitmap bitmap = null;

		switch (requestCode) {
			// Both capture and pick go to the cropper with a 1:1 aspect ratio, and the square
			// result comes back as REQUEST_IMAGE_CROPPED.
			case REQUEST_IMAGE_CAPTURE: {
				CropImage.activity(Uri.fromFile(new File(getContext().getExternalCacheDir(), "iknow99.jpeg")))
				                .setAspectRatio(1, 1)
						.start(getContext(), this);

				break;
			}
			case REQUEST_PICK_BITMAP: {
				CropImage.activity(data.getData())
				                .setAspectRatio(1, 1)
						.start(getContext(), this);

				break;
			}
			// Reads a picture file from the public pictures directory through the FileProvider,
			// decodes it and uploads it like a cropped image.
			case 2: {
				// image stored in the public pictures directory
				Uri pictureUri = FileProvider.getUriForFile(context, "com.lorrinor.provider",
						new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
								"iknow99.jpeg"));

				InputStream is = null;

				try {
					is = context.getContentResolver().openInputStream(pictureUri);

					if (is != null) {
						bitmap = BitmapFactory.decodeStream(is);
						new UploadAvatarTask(context).execute(bitmap);
					}

				} catch (FileNotFoundException e) {
					// If the URI cannot be opened the method returns without uploading; the
					// finally block still runs, with no stream to close.
					return;
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				break;
			}
			case REQUEST_IMAGE_CROPPED: {
				// The cropper's output URI is opened through the content resolver, decoded to a
				// Bitmap and passed to UploadAvatarTask, which updates the view only after the
				// server reports success.
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				Uri iconUri = result.getUri();

				String path = iconUri.getPath();

				InputStream is = null;

				try {
					is = context.getContentResolver().openInputStream(iconUri);

					if (is != null) {
						bitmap = BitmapFactory.decodeStream(is);
						new UploadAvatarTask(context).execute(bitmap);
					}

				} catch (FileNotFoundException e) {
					return;
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				break;
			}
		}

	}

}

/*
 * Base for background server requests. The constructor keeps the context weakly, builds an
 * ApiClient and checks connectivity. onPreExecute shows a progress dialog or the DialogHandler,
 * doInBackground runs the subclass's request, and onPostExecute dismisses the dialog, shows any
 * error and passes the outcome to deliverResult. The callback gets success false on no network, a
 * ServerException code in errorCode, or a response whose code is nonzero. dialogHandler has to be
 * set before execute, since onPreExecute decides which dialog to show.
 */
package app.lorlavo.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import java.lang.ref.WeakReference;

import app.config.ConfigClient;
import app.net.ApiClient;
import app.parser.ServerResponse;

import com.lorrinor.server.ServerException;

/**
 * Execute a task that will get data from Server in background.
 */
public class ServerAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, ServerResponse> {
	/**
	 * Shared by all tasks and loaded once, by the first constructor, from the UpdateVersionCode
	 * setting; it is never below 43201.
	 */
	public static int minVersionCode = 0;
	
	public static interface DialogHandler {
		public void onShow();
		public void onDismiss();
	}
	
	public static interface ResultCallback {
		public void onResult(boolean success, ServerResponse response);
	}
	
	public final WeakReference<Context> contextRef;
	public final ApiClient connection;
	public final boolean networkAvailable;
	public ProgressDialog progressDialog;
	public DialogHandler dialogHandler;
	public int errorCode = 0;
	public ResultCallback callback;

	public ServerAsyncTask(Context context) {
		contextRef = new WeakReference<Context>(context);
		connection = new ApiClient(context);
		networkAvailable = Utility.isNetworkAvailable(context);
		
		// Locked on the class so concurrent constructors load the value once. A stored value below
		// 43201, such as 0, still yields 43201, so the zero check fails on every later
		// construction.
		synchronized (ServerAsyncTask.class) {
			if (minVersionCode == 0) {
				final ConfigClient config = ConfigClient.instance;
				minVersionCode = Math.max(config.getInt(43201, "UpdateVersionCode"), 43201);
				context.getString(R.string.app_locale);
			}
		}
	}
	
	/**
	 * Subclasses override this; it runs off the main thread and throws ServerException to report
	 * an error code.
	 */
	public ServerResponse request(ApiClient connection, Params[] parameters) throws ServerException {
		return null;
	}
	
	public void deliverResult(boolean success, ServerResponse response) {
		final ResultCallback callback = this.callback;
		if (callback != null) callback.onResult(success, response);
	}
	
	/**
	 * Returns null when the context has been collected or its activity is finishing, so dialogs
	 * and toasts are skipped instead of attached to a dead window.
	 */
	public final Context getLiveContext() {
		final Context context = contextRef.get();
		if (context == null) return null;
		if ((context instanceof Activity) && ((Activity)context).isFinishing())
			return null;
		return context;
	}
	
	public String getWaitingMessage() {
		final Context context = getLiveContext();
		return context == null ? null : context.getString(R.string.please_waiting);
	}
	
	@Override
	public void onPreExecute() {
		final Context context = getLiveContext();
		if (context == null) return;
		// Without network no dialog is shown; doInBackground then sets errorCode to -1 and
		// onPostExecute delivers failure without an error dialog.
		if (!networkAvailable) {
			final String alert = context.getString(R.string.alert_no_connect);
			Toast.makeText(context, alert, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (dialogHandler == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getWaitingMessage());
			progressDialog.show();
		} else dialogHandler.onShow();
	}

	@Override
	public final ServerResponse doInBackground(Params... parameters) {
		// networkAvailable was captured in the constructor, so connectivity is not checked again
		// here.
		if (!networkAvailable)
			errorCode = -1;
		else if (!isCancelled()) {
			try {
				return request(connection, parameters);
			} catch (ServerException e) {
				// Kept for onPostExecute, which shows its message and delivers failure.
				errorCode = e.errorCode;
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public final void onCancelled() {
		super.onCancelled();
		// AsyncTask calls this instead of onPostExecute for a cancelled task, so both dialog kinds
		// must be closed here too.
		if (progressDialog != null) progressDialog.dismiss();
		if (dialogHandler != null) dialogHandler.onDismiss();
	}

	@Override
	public final void onPostExecute(ServerResponse response) {
		// Always dismiss the progress dialog first.
		if (progressDialog != null) progressDialog.dismiss();
		if (dialogHandler != null) dialogHandler.onDismiss();
		// A cancelled task delivers nothing to the callback.
		if (isCancelled()) return;
		
		// If client no connect to network.
		if (!networkAvailable) {
			deliverResult(false, response);
			return;
		}
		
		Context context = contextRef.get();
		// Reads the raw reference rather than getLiveContext, so a finishing activity still gets
		// the error dialog and result.
		if (context == null) return;

		// If network has error, then show error message.
		if (errorCode != 0) {
			if (errorCode == -9)
				Utility.showResourceDialog(ServerException.errorMessageIds.get(errorCode), context);
			else Utility.showResourceDialog(ServerException.errorMessageIds.get(errorCode), context);
			
			deliverResult(false, response);
			return;
		}
		
		// If server returns failure, then show its error message.
		if ((response != null) && (response.code != 0)) {
			Utility.showResourceDialog(response.getMessageResId(), context);
			deliverResult(false, response);
			return;
		}
		
		// The action is success.
		deliverResult(true, response);
	}
}

package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.zxing.ResultMetadataType;
import com.lorrinor.activity.BaseFlutterActivity;
import com.lorrinor.service.ISyncServiceBinder;
import com.lorrinor.service.SyncClient;
import com.journeyapps.barcodescanner.CaptureManager;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.flutter.plugins.webviewflutter.JavaScriptChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.iknow99.server.ServerException;

import app.account.UserAccount;
import app.auth2.LoginManager;
import app.auth2.LoginResult;
import app.barcode.BarcodeResult;
import app.barcode.RawImageData;
import app.barcode.SourceData;
import app.config.ConfigClient;
import app.net.ApiClient;
import app.sync.SyncAdapter;
import app.sync.SyncDispatcher;
import app.sync.SyncSourceImpl;
import app.sync.SyncTask;

/**
 * Runnable that performs the task selected by its type
 */
public final class BackgroundTask implements Runnable {

    /**
     * The meaning of arg1 and arg2 depends on taskType: usually arg1 is the owning plugin or
     * object and arg2 the payload. Each case casts them, so a mismatched pair throws
     * ClassCastException.
     */
    public final Object arg2;
    public final Object arg1;
    public final int taskType;

    public BackgroundTask(final int taskType,
        final Object arg1,
        final Object arg2) {
        this.taskType = taskType;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        final MethodChannel.Result result;
        String path = null;
        // In the code shown, cases 0, 1, 4 and 5 are posted to the UI thread. Cases 2 and 3 run on
        // single-thread pools because they do network I/O.
        switch (taskType) {
            case 0:
                // Facebook sign-in: report a server error
                result = ((FacebookSignInPlugin) arg1).pendingResult;
                // The null check keeps a result already answered, for example by sendError, from
                // being answered twice.
                if (result != null) {
                    ErrorReporter.sendServerError(result, (ServerException) arg2);
                    ((FacebookSignInPlugin) arg1).pendingResult = null;
                }
                break;
            case 1:
                // Facebook sign-in: reply with the account
                result = ((FacebookSignInPlugin) arg1).pendingResult;
                if (result != null) {
                    NativeMethodPlugin.replyWithBytes(result, (UserAccount)arg2);
                    ((FacebookSignInPlugin) arg1).pendingResult = null;
                }
                break;
            case 2: {
                // Facebook sign-in: exchange the access token for an account
                FacebookSignInPlugin that = (FacebookSignInPlugin) arg1;
                LoginResult result2 = (LoginResult) arg2;
                try {
                        URL url = new URL(
                                "https://auth.example/oauth/2.0/facebook?access_token=" + result2.accessToken.token);
                        Activity activity = that.getActivity();
                        UserAccount user = new ApiClient(activity).fetchProfile(url).parseAccount();
                        ConfigClient.INSTANCE.putUserInfo(user);
                        // Posts task 1, which replies with the account on the UI thread.
                        that.getActivity().runOnUiThread(new BackgroundTask(1, that, user));
                        if (activity instanceof BaseFlutterActivity){
                            SyncClient syncClient = ((BaseFlutterActivity) activity).syncService;
                            if (syncClient != null){
                                try {
                                    ISyncServiceBinder binder = syncClient.binder;
                                    if (binder != null){
                                        binder.startSync();
                                    }
                                } catch (RemoteException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                } catch (ServerException e) {
                    that.getActivity().runOnUiThread(new BackgroundTask(0, that, e));
                } catch (MalformedURLException e) {
                    // A URL that cannot be built is reported with code "40", the same code used
                    // for a cancelled login.
                    that.sendError("40", null);
                } finally {
                    // Logs out of the Facebook session on every outcome, success or failure.
                    LoginManager.getInstance().logOut();
                }
                break;
            }
            case 3: {
                // Google sign-in: exchange the server auth code for an account
                GoogleSignInPlugin that = (GoogleSignInPlugin) arg1;
                Task<GoogleSignInAccount> task = (Task<GoogleSignInAccount>) arg2;
                try {
                    // getResult(ApiException.class) rethrows a failed sign-in task as
                    // ApiException, which is handled below together with I/O errors.
                    URL url = new URL("https://auth.example/oauth/2.0/google?code=" + task.getResult(ApiException.class).getServerAuthCode());
                    Activity activity = that.getActivity();
                    UserAccount user = new ApiClient(activity).fetchProfile(url).parseAccount();
                    ConfigClient.INSTANCE.putUserInfo(user);
                    // Posts task 4 on the UI thread, which replies with this account.
                    that.finishWithFailure(user);
                    if (activity instanceof BaseFlutterActivity){
                        SyncClient syncClient = ((BaseFlutterActivity) activity).syncService;
                        if (syncClient != null){
                            try {
                                ISyncServiceBinder binder = syncClient.binder;
                                if (binder != null){
                                    binder.startSync();
                                }
                            } catch (RemoteException e){
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (ServerException e) {
                    that.getActivity().runOnUiThread(new BackgroundTask(5, that, e));
                } catch (ApiException | IOException e){
                    String str = "Google Sign In:" + e.getMessage();
                    that.getActivity().runOnUiThread(() -> {
                        if (that.pendingResult != null) {
                            that.pendingResult.error("-999999", str, null);
                            that.pendingResult = null;
                        }
                    });
                } finally {
                    // Revokes access and signs out on every outcome, so no Google session outlives
                    // the code exchange.
                    if (that.signInClient != null){
                        that.signInClient.revokeAccess();
                        that.signInClient.signOut();
                    }
                }
                break;
            }
            case 4:
                // Google sign-in: reply with the account
                result = ((GoogleSignInPlugin) arg1).pendingResult;
                if (result != null){
                    NativeMethodPlugin.replyWithBytes(result, (UserAccount)arg2);
                    ((GoogleSignInPlugin) arg1).signInClient.revokeAccess();
                    ((GoogleSignInPlugin) arg1).signInClient.signOut();
                    ((GoogleSignInPlugin) arg1).pendingResult = null;
                }
                break;
            case 5:
                // Google sign-in: report a server error
                result = ((GoogleSignInPlugin) arg1).pendingResult;
                ErrorReporter.sendServerError(result, (ServerException) arg2);
                if (((GoogleSignInPlugin) arg1).signInClient != null){
                    ((GoogleSignInPlugin) arg1).signInClient.revokeAccess();
                    ((GoogleSignInPlugin) arg1).signInClient.signOut();
                }
                ((GoogleSignInPlugin) arg1).pendingResult = null;
                break;
            case 6:
                // Barcode scan: return the result to the calling activity
                CaptureManager.ResultCallback we = (CaptureManager.ResultCallback) arg1;
                CaptureManager wa = we.owner;
                BarcodeResult re = (BarcodeResult) arg2;
                Activity a = wa.activity;

                // The camera frame is JPEG-encoded at quality 90, decoded at half size, rotated,
                // then written at quality 100 to a temp file in the cache dir.
                if (wa.returnBarcodeImagePath) {
                    // Output transformed camera frame as compressed JPEG
                    SourceData qp = re.sourceData;
                    RawImageData len = qp.data;

                    Rect rect = new Rect(0, 0, len.width, len.height);
                    YuvImage img = new YuvImage((byte[]) len.data, qp.imageFormat, len.width, len.height, null);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    img.compressToJpeg(rect, 90, os);
                    byte[] bytes = os.toByteArray();

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // inSampleSize 2 halves each side. For example, a 1920x1080 frame decodes to
                    // 960x540, a quarter of the pixels.
                    bitmapOptions.inSampleSize = 2;

                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOptions);
                    int rotation = qp.rotation;

                    // Rotates by the frame's rotation in degrees. A rotation of 0 skips the extra
                    // bitmap copy.
                    if (rotation != 0) {
                        Matrix m = new Matrix();
                        m.postRotate(rotation);

                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
                    }

                    try {
                        File f = File.createTempFile("barcodeimage", ".jpg", a.getCacheDir());
                        FileOutputStream fos = new FileOutputStream(f);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        path = f.getAbsolutePath();
                    } catch (IOException e) {
                        // If writing fails, path stays null and the intent carries no image path.
                        e.toString();
                    }
                }

                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(524288);
                intent.putExtra("SCAN_RESULT", re.toString());
                intent.putExtra("SCAN_RESULT_FORMAT", re.result.getBarcodeFormat().toString());
                byte[] rawBytes = re.result.getRawBytes();
                // Raw bytes are added only when present and non-empty.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }

                Map<ResultMetadataType, ?> metadata = re.result.getResultMetadata();
                if (metadata != null) {
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(ResultMetadataType.UPC_EAN_EXTENSION).toString());
                    }

                    Number orientation = (Number)metadata.get(ResultMetadataType.ORIENTATION);
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                    }

                    String ecLevel = (String)metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (ecLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel);
                    }

                    // Each byte segment gets its own numbered extra: _0, _1, and so on. The
                    // segment count is not stored separately.
                    Iterable byteSegments = (Iterable) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
                    int i;
                    if (byteSegments != null) {
                        i = 0;
                        Iterator segments = byteSegments.iterator();
                        while (segments.hasNext()) {
                            byte[] byteSegment = (byte[])segments.next();
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i, byteSegment);
                            ++i;
                        }
                    }
                }

                if (path != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", path);
                }

                // -1 is Activity.RESULT_OK.
                a.setResult(-1, intent);
                wa.closeAndFinish();
                break;
            case 7:
                // Attach an adapter to a sync task
                SyncTask syncTask = (SyncTask) arg1;
                SyncAdapter syncAdapter = (SyncAdapter) arg2;
                // prepare runs before the adapter is attached, and onAdapterReady only after, so
                // the callback sees syncTask.adapter set.
                syncAdapter.prepare.run();
                syncTask.adapter = syncAdapter;
                syncTask.onAdapterReady.run();
                break;
            case 8:
                // Mark a sync task active and dispatch it with the previously active ones
                SyncDispatcher syncDispatcher = (SyncDispatcher) arg1;
                SyncTask syncTask1 = (SyncTask) arg2;
                // Every change to waiting, active and tasksByKey here happens under the
                // dispatcher's lock.
                synchronized (syncDispatcher) {
                    // The snapshot is taken before the new task is added, so the loop below
                    // re-dispatches only the previously active tasks and never the new one twice.
                    HashSet clone = new HashSet(syncDispatcher.active);
                    syncDispatcher.waiting.remove(syncTask1);
                    syncDispatcher.active.add(syncTask1);
                    boolean t;
                    // A task counts as connected only when its adapter, source and connection all
                    // exist and the connection is open. The source must be a SyncSourceImpl.
                    if (syncTask1.adapter != null && syncTask1.adapter.source != null && ((SyncSourceImpl)syncTask1.adapter.source).connection.isOpen()) {
                        t = true;
                    } else {
                        t = false;
                    }

                    // A task without an open connection loses its key entry in tasksByKey.
                    if (!t && syncTask1.adapter != null && syncTask1.adapter.getKey() != null) {
                        syncDispatcher.tasksByKey.remove(syncTask1.adapter != null ? syncTask1.adapter.getKey() : null);
                    }

                    syncDispatcher.dispatch(syncTask1);
                    Iterator tasks = clone.iterator();

                    while(tasks.hasNext()) {
                        SyncTask syncTask2 = (SyncTask)tasks.next();
                        syncDispatcher.dispatch(syncTask2);
                    }
                    break;
                }
            case 9:
                String path1 = (String) arg1;
                FlutterFirebaseCorePlugin.completeAppTask((TaskCompletionSource) arg2, path1);
                break;
            case 10:
                FlutterFirebasePluginRegistry.collectPluginConstants((FirebaseApp) arg1, (TaskCompletionSource) arg2);
                break;
            default:
                // Any unlisted type delivers a JavaScript channel message.
                JavaScriptChannel.deliverMessage((JavaScriptChannel) arg1, (String) arg2);
        }
    }
};

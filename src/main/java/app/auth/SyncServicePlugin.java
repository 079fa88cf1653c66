/*
 * Answers Flutter questions about the sync service held by the current activity. When getActivity
 * returns anything other than a BaseFlutterActivity, including null, the reply is {"Result":
 * false}. Otherwise the "Action" argument chooses the work. "Sync" calls pauseSync if a service
 * exists and reports true either way. "IsBusy" reports the binder's isSyncing value, and any other
 * action reports false.
 */
package app.auth;

import android.app.Activity;
import android.os.RemoteException;

import com.lorrinor.activity.BaseFlutterActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class SyncServicePlugin extends BaseHandler {

    public SyncServicePlugin(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Activity activity = getActivity();
        if (!(activity instanceof BaseFlutterActivity)) {
            HashMap<String, Object> results = new HashMap<>();
            results.put("Result", false);
            result.success(results);
            return;
        }
        BaseFlutterActivity flutterActivity = (BaseFlutterActivity) activity;
        String action = call.argument("Action");
        HashMap<String, Object> results = new HashMap<>();
        switch (action) {
            case "Sync":
                if (flutterActivity.syncService != null)
                    flutterActivity.syncService.pauseSync();
                results.put("Result", true);
                results.put("Type", "Boolean");
                break;
            case "IsBusy":
                boolean isBusy = false;
                // A missing service or binder, or a RemoteException from the remote call, leaves
                // isBusy false, so the caller sees the service as not busy.
                if (flutterActivity.syncService != null) {
                    try {
                        if (flutterActivity.syncService.binder != null)
                            isBusy = flutterActivity.syncService.binder.isSyncing();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                results.put("Result", isBusy);
                results.put("Type", "Boolean");
                break;
            default:
                // Only unknown actions reply without a "Type" entry.
                results.put("Result", false);
                break;
        }
        result.success(results);
    }

}

/*
 * Works out location permission state from what the manifest declares and what the user has
 * granted, asks for missing permissions with request code 109, and reports the outcome as an
 * integer through a ResultHandler. requestPermissions stores the activity and both handlers in
 * fields before asking, and onRequestPermissionsResult reads them when Android answers, so a
 * result can only be reported after a requestPermissions call. States are kept as 1 to 4
 * internally and sent to the caller as 0 to 3.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.baseflow.geolocator.errors.PermissionUndefinedException;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import core.callback.PermissionErrors;
import core.callback.ResultCallback2;
import core.method.ResultHandler;

import support.activity.PermissionRequester;
import support.content.ContextPermissions;

public final class PermissionHelper implements PluginRegistry.RequestPermissionsResultListener {

    public Activity activity;
    public ResultCallback2 statusSink;
    public ResultHandler result;

    /**
     * Throws when neither location permission is declared; otherwise it lists fine first, then
     * coarse, so both declared give [FINE, COARSE].
     */
    public static ArrayList getRequiredPermissions(Context context) throws PermissionUndefinedException {
        boolean fine = PermissionChecker.isPermissionDeclared(context, "android.permission.ACCESS_FINE_LOCATION");
        boolean coarse = PermissionChecker.isPermissionDeclared(context, "android.permission.ACCESS_COARSE_LOCATION");
        if (!fine && !coarse)
            throw new PermissionUndefinedException();
        ArrayList list = new ArrayList();
        if (fine)
            list.add("android.permission.ACCESS_FINE_LOCATION");
        if (coarse)
            list.add("android.permission.ACCESS_COARSE_LOCATION");
        return list;
    }

    public static int getPermissionState(Context context) throws PermissionUndefinedException {
        boolean permitted = false;
        // Runs before the API check, so an app declaring neither permission throws even on API
        // levels below 23.
        ArrayList list = getRequiredPermissions(context);
        if (Build.VERSION.SDK_INT < 23) {
            return 4;
        }
        Iterator iterator = list.iterator();
        // Stops at the first permission whose check returns 0, the granted value; one granted
        // foreground permission is enough.
        while (true) {
            if (iterator.hasNext()) {
                if (ContextPermissions.checkSelfPermission(context, (String) iterator.next()) == 0) {
                    permitted = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (!permitted) {
            return 1;
        }
        if (Build.VERSION.SDK_INT < 29) {
            return 4;
        }
        // A foreground grant on API 29 or later gives 4 only if background location is both
        // declared and granted, and 3 otherwise.
        if (!PermissionChecker.isPermissionDeclared(context, "android.permission.ACCESS_BACKGROUND_LOCATION")) {
            return 3;
        }
        if (ContextPermissions.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
            return 4;
        }
        return 3;
    }

    public static boolean hasLocationPermission(Context context) throws PermissionUndefinedException {
        // True whenever some foreground permission is granted, whether or not background is.
        switch (getPermissionState(context)) {
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    @Override
    public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted;
        boolean foundPermission;
        int status;

        // Other request codes return false, so the result is left for other listeners.
        if (requestCode != 109)
            return false;

        if (this.activity == null) {
            if ( this.statusSink != null) {
                this.statusSink.accept(PermissionErrors.activityMissing);
            }
            return false;
        }

        ArrayList neededPermissions;
        try {
            neededPermissions = getRequiredPermissions(this.activity);
        } catch (PermissionUndefinedException e) {
            if (this.statusSink != null) {
                this.statusSink.accept(PermissionErrors.permissionDefinitionsNotFound);
            }
            return false;
        }
        // An empty result array returns false without reporting any status.
        if (grantResults.length == 0) {
            return false;
        }

        Iterator iterator = neededPermissions.iterator();
        allGranted = false;
        foundPermission = false;
        // Across the needed permissions, relevantPermission marks that one appears in the result,
        // foundPermission that one was granted, and allGranted that the system would show a
        // rationale for one.
        boolean relevantPermission = false;
        while (iterator.hasNext()) {
            String permission = (String) iterator.next();
            int index = Arrays.asList(permissions).indexOf(permission);
            if (index >= 0) {
                relevantPermission = true;
            }
            if (grantResults[index] == 0) {
                foundPermission = true;
            }
            if (PermissionRequester.shouldShowRationale(this.activity, permission)) {
                allGranted = true;
            }
        }

        if (!relevantPermission) {
            return false;
        }
        if (!foundPermission) {
            // With nothing granted, the state is 1 when a rationale would be shown and 2 when not.
            status = allGranted ? 1 : 2;
        } else if (Build.VERSION.SDK_INT >= 29) {
            int foundIndex = Arrays.asList(permissions).indexOf("android.permission.ACCESS_BACKGROUND_LOCATION");
            // Background counts only if it was part of this request and granted; for example, fine
            // granted on API 30 without background in the request gives 3.
            status = foundIndex >= 0 && grantResults[foundIndex] == 0 ? 4 : 3;
        } else {
            status = 4;
        }

        if (this.result != null) {
            int statusCode;
            // Internal states shift down by one for the caller, so 1, 2, 3, 4 become 0, 1, 2, 3
            // and the example above is sent as 2.
            switch (status) {
                case 1:
                    statusCode = 0;
                    break;
                case 2:
                    statusCode = 1;
                    break;
                case 3:
                    statusCode = 2;
                    break;
                case 4:
                    statusCode = 3;
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }

            this.result.result.success(statusCode);
        }
        return true;
    }

    public final void requestPermissions(
            Activity activity,
            ResultHandler result,
            ResultHandler statusSink) throws PermissionUndefinedException {
        if (activity == null) {
            statusSink.accept(PermissionErrors.activityMissing);
            return;
        }

        // Android API levels below 23 do not have runtime permissions, so answer immediately to the Flutter result handler.
        if (Build.VERSION.SDK_INT < 23) {
            // Sends 3, the same code a full grant maps to in onRequestPermissionsResult.
            result.result.success(3);
            return;
        }

        ArrayList permissionsToRequest = getRequiredPermissions(activity);
        if (Build.VERSION.SDK_INT >= 29) {
            // Background is added only when it is declared, a foreground permission is already
            // granted and background is not, so a first request asks for foreground alone.
            if (Build.VERSION.SDK_INT >= 29 && PermissionChecker.isPermissionDeclared(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") && getPermissionState(activity) == 3) {
                permissionsToRequest.add("android.permission.ACCESS_BACKGROUND_LOCATION");
            }
        }

        // The fields are set just before the request so onRequestPermissionsResult can find the
        // activity and handlers when the answer arrives.
        this.statusSink = statusSink;
        this.result = result;
        this.activity = activity;
        PermissionRequester.requestPermissions(activity, (String[]) permissionsToRequest.toArray(new String[0]), 109);
    }
}

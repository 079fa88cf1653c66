/*
 * Tells whether this app's own manifest requests a given permission by scanning the
 * requestedPermissions of its PackageInfo; it says nothing about whether the permission is
 * granted.
 */
package app.location;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionChecker {
    public static boolean isPermissionDeclared(Context context, String permission) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo;
            // API 33 and later take the PackageInfoFlags overload; older levels take the int flag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } else {
                packageInfo = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS)
                );
            }

            String[] permissions = packageInfo.requestedPermissions;
            // requestedPermissions is null when the manifest requests none, which falls through to
            // false.
            if (permissions != null) {
                for (String perm : permissions) {
                    if (perm.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}

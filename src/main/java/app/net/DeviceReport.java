/*
 * Builds a JSON-like text describing the running device once, at construction, from the given
 * Context: the Android release and SDK level, model, Android ID, screen size and density, default
 * locale and app version. The result is kept in the final deviceInfo field, while the caller sets
 * type, title and content; toString joins type, content and deviceInfo on one line.
 */
package app.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public final class DeviceReport{
    public final String deviceInfo;
    public int type;
    public String title;
    public String content;

    public DeviceReport(Context context, int type) {
        this.type = type;

        // Entries are appended in a fixed order, each closed with a comma except Version, which
        // comes last before the brace.
        StringBuilder message = new StringBuilder();
        message.append("{");

        //System
        message.append("\"System\":\"Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ") - " + Build.DEVICE + " " + Build.ID + "\"" + ",");

        //Device
        message.append("\"Device\":\"" + Build.MODEL + "\"" + ",");

        //Device id
        message.append("\"DeviceId\":\"" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "\"" + ",");

        //Screen resolution
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point canvasSize = new Point();
        display.getSize(canvasSize);
        // Density times 160 gives dots per inch, so density 2.0 reports "320.0dpi"; the size is
        // the default display's size in pixels.
        message.append("\"Screen\":\"" + canvasSize.x + "x" + canvasSize.y + "(" + (metrics.density * 160) + "dpi)" + "\"" + ",");

        //Language
        Locale locale = Locale.getDefault();
        message.append("\"Language\":\"" + locale.getLanguage() + "\"" + ",");
        message.append("\"Country\":\"" + locale.getCountry() + "\"" + ",");

        //app version
        try {
            // If the app's own package is not found, the Version entry is left out.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            message.append("\"Version\":\"" + pInfo.versionName + "(" + pInfo.versionCode + ")\"");
        } catch (PackageManager.NameNotFoundException e) {
        }
        message.append("}");

        deviceInfo = message.toString();
    }

    public String toString(){
        return "Type:" + type + " Content:" + content + " device:" + deviceInfo;
    }

    // Always fails; a context is required to build the device info.
    public DeviceReport() {
        throw null;
    }
}

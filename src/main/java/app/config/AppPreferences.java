/*
 * Opens the shared preferences file in multi-process mode and checks a stored marker integer. If
 * the marker doesn't match, it clears the file and writes the marker, so the next check passes.
 * getInstance builds a new object on each call, and edit hands out one cached editor.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

final public class AppPreferences {
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor editor = null;

    public static AppPreferences getInstance(Context context) {
        synchronized (AppPreferences.class) {
            return new AppPreferences(context);
        }
    }

    public final SharedPreferences.Editor edit() {
        // prefs stays null only when the constructor got a null context.
        if (prefs == null) return null;

        if (editor == null) {
            // If the constructor already wiped stale data, its editor is reused here.
            editor = prefs.edit();
        }
        return editor;
    }

    public AppPreferences(Context context) {
        if (context == null) {
            return;
        }
        prefs = context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
        int mType = prefs.getInt("MagicCode", 0);
        // A different magic code means stale preferences: wipe them.
        if (mType != 20151110) {
            editor = prefs.edit();
            editor.clear();
            editor.putInt("MagicCode", 20151110);
            editor.apply();
        }
    }
}

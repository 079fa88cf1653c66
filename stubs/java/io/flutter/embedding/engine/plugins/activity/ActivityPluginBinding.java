// Stand-in for Flutter's ActivityPluginBinding: the host activity and the listeners of its results.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    /**
     * Listeners are kept in lists, so one added twice is called twice and removing it drops a
     * single copy; Flutter's engine keeps them in sets.
     */
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(resultListeners)) {
            handled |= l.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(permissionListeners)) {
            handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }
}

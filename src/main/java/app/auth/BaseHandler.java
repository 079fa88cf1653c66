/*
 * Base for each handler that the channel plugin routes calls to. It keeps the engine binding given
 * at construction and the activity binding that the attach and detach calls set and clear, so
 * getActivity returns null while no activity is attached. Subclasses supply onMethodCall, and
 * activity results are declined by default.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public abstract class BaseHandler implements PluginRegistry.ActivityResultListener {
    public final FlutterPlugin.FlutterPluginBinding pluginBinding;
    public ActivityPluginBinding activityBinding;

    public final Activity getActivity() {
        if (activityBinding == null) return null;
        return activityBinding.getActivity();
    }

    public BaseHandler(FlutterPlugin.FlutterPluginBinding binding) {
        this.pluginBinding = binding;
    }

    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
    }

    public void onDetachedFromActivity() {
        activityBinding = null;
    }

    public abstract void onMethodCall(MethodCall call, MethodChannel.Result result);

    /**
     * Returning false tells the registry that this handler did not consume the result, so other
     * listeners still receive it.
     */
    @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

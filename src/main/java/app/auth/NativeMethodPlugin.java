/*
 * Flutter plugin that owns one method channel and routes each call, by its method name, to a
 * handler from a table built when the engine attaches. Activity attach and detach events,
 * including those around configuration changes, are passed on to every handler. While an activity
 * is bound, each handler is also registered as an activity result listener.
 */
package app.auth;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import app.account.UserAccount;

public final class NativeMethodPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Keys are the channel method names. Two entries are EmailAuthPlugin instances that differ
     * only in the flag: true for "SignWithAccount" and false for "SignUpWithAccount".
     */
    public final HashMap<String, BaseHandler> handlers = new HashMap<>();
    public FlutterPlugin.FlutterPluginBinding binding;
    public MethodChannel channel;
    public ActivityPluginBinding activityBinding;

    /**
     * Sends a user as the bytes of its JSON string under "Result"; String.getBytes() uses the
     * platform default charset.
     */
    public static void replyWithBytes(MethodChannel.Result r, UserAccount user) {
        var jsObject = new HashMap<String, Object>();
        jsObject.put("Result", user.toJson().getBytes());
        r.success(jsObject);
    }

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.lorrinor.com/native_method_plugin");
        this.channel.setMethodCallHandler(this);
        // The table is filled at engine attach, which Flutter performs before activity attach, so
        // onAttachedToActivity sees every handler.
        this.handlers.put("SharedPreferences", new SharedPreferencesHandler(this.binding));
        this.handlers.put("ImageHandle", new ImageHandler(this.binding));
        this.handlers.put("RouteHandle", new CarActionPlugin(this.binding));
        this.handlers.put("ServerHandle", new BackgroundPlugin(this.binding));
        this.handlers.put("ServerSyncHandle", new SyncServicePlugin(this.binding));
        this.handlers.put("SignWithGoogle", new GoogleSignInPlugin(this.binding));
        this.handlers.put("SignWithFacebook", new FacebookSignInPlugin(this.binding));
        this.handlers.put("SignWithAccount", new EmailAuthPlugin(this.binding, true));
        this.handlers.put("SignUpWithAccount", new EmailAuthPlugin(this.binding, false));
        this.handlers.put("MessageOpenApp", new MessageOpenAppHandler(this.binding));
        this.handlers.put("CookieManager", new CookieManagerHandler(this.binding));
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = null;
        this.channel.setMethodCallHandler(null);
        this.channel = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final var method = call.method;
        final var handler = handlers.get(method);
        // A method name with no handler answers notImplemented to the Dart side.
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
        // Each handler both receives the binding and is added as a result listener;
        // onDetachedFromActivity undoes both steps for the same set of handlers.
        for (var handler : handlers.entrySet()) {
            handler.getValue().onAttachedToActivity(binding);
            binding.addActivityResultListener(handler.getValue());
        }
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // Config-change detach and reattach reuse the normal paths, so handlers lose and regain
        // their activity across a rotation.
        onDetachedFromActivity();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        for (var handler : handlers.entrySet()) {
            handler.getValue().onDetachedFromActivity();
            // Removes each listener through the binding stored at the last attach.
            activityBinding.removeActivityResultListener(handler.getValue());
        }
    }
}

/*
 * Handles each Flutter call off the calling thread by running a ServerRequestTask on a fresh
 * executor, and keeps a main-looper Handler for work that must return to the UI thread.
 */
package app.auth;

import android.os.Handler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundPlugin extends BaseHandler {

    public final Handler mainHandler;

    public BackgroundPlugin(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
        // Runnables posted to this Handler run on the main thread.
        mainHandler = new Handler(binding.getApplicationContext().getMainLooper());
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each call gets its own single-thread executor; shutdown right after execute still lets
        // the queued task finish, and then that thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ServerRequestTask(this, call, result));
        executor.shutdown();
    }

}

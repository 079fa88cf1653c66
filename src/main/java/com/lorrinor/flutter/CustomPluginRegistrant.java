package com.lorrinor.flutter;

import app.auth.NativeMethodPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds the app's own Flutter plugins to an engine (the packaged plugins are added by the host).
 */
public final class CustomPluginRegistrant {
    private CustomPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine engine) {
        engine.getPlugins().add(new NativeMethodPlugin());
    }
}

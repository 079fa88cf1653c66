// Stand-in for the google_mobile_ads Flutter plugin: no Dart side and no ad network. It keeps the
// native-ad factories the host registers on its engine, by factory id (nothing asks them for ads).
package io.flutter.plugins.googlemobileads;

import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashMap;
import java.util.Map;

public class GoogleMobileAdsPlugin implements FlutterPlugin {
    private static final String TAG = "GoogleMobileAdsPlugin";

    private final Map<String, NativeAdFactory> nativeAdFactories = new HashMap<>();

    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    public GoogleMobileAdsPlugin() {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    /** False when a factory with this id is already registered. */
    public static boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory nativeAdFactory) {
        GoogleMobileAdsPlugin plugin = (GoogleMobileAdsPlugin) engine.getPlugins().get(GoogleMobileAdsPlugin.class);
        if (plugin == null) {
            throw new IllegalStateException("Could not find a GoogleMobileAdsPlugin instance. The plugin may have not been registered.");
        }
        if (plugin.nativeAdFactories.containsKey(factoryId)) {
            Log.e(TAG, "A NativeAdFactory with the following factoryId already exists: " + factoryId);
            return false;
        }
        plugin.nativeAdFactories.put(factoryId, nativeAdFactory);
        return true;
    }

    /** The removed factory, or null. */
    public static NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        FlutterPlugin plugin = engine.getPlugins().get(GoogleMobileAdsPlugin.class);
        if (plugin == null) return null;
        return ((GoogleMobileAdsPlugin) plugin).nativeAdFactories.remove(factoryId);
    }
}

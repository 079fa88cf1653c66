package ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

/**
 * Builds the view of a native ad for the Flutter ad widgets (factory id "NativeAdFactoryMain").
 */
public final class NativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    public final Context context;

    public NativeAdFactory(Context context) {
        this.context = context;
    }

    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
        NativeAdView adView = new NativeAdView(context);
        adView.setNativeAd(nativeAd);
        return adView;
    }
}

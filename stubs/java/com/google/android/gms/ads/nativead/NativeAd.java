// Stand-in for AdMob's NativeAd (ads 20+ package): the type of a loaded native ad and its load
// listener. The stand-in never loads one.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}

/*
 * Completion callback that Main passes to MobileAds.initialize; the ads SDK calls it with the
 * initialization status once it has started.
 */
package com.lorrinor;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdsInitListener implements OnInitializationCompleteListener {
    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        initializationStatus.toString();
    }
}

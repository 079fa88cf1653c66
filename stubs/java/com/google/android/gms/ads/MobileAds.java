// Stand-in for AdMob's MobileAds. initialize reports completion on the main looper; there is no ad
// network. The rewarded video ad it hands out never loads: each loadAd reports
// onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) on the main looper after
// FAILED_LOAD_DELAY_MS, standing for a network round trip (the app loads again on every failure, so
// an immediate report would spin the looper for ever).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    static final long FAILED_LOAD_DELAY_MS = 1000;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                    @Override
                    public String toString() {
                        return "InitializationStatus{no ad adapters}";
                    }
                });
            }
        });
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new NoFillRewardedVideoAd();
    }

    private static final class NoFillRewardedVideoAd implements RewardedVideoAd {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private boolean loading;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            if (loading) return;
            loading = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    RewardedVideoAdListener l = listener;
                    if (l != null) l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }, FAILED_LOAD_DELAY_MS);
        }

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public void show() {
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void resume(Context context) {
        }

        // Drops the listener and any pending failure report, so a destroyed owner is not called back.
        @Override
        public void destroy(Context context) {
            mainHandler.removeCallbacksAndMessages(null);
            loading = false;
            listener = null;
        }
    }
}

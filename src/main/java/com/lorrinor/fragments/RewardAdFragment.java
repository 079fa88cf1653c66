/*
 * Manages one rewarded-video ad object for a fragment, which onCreate obtains from the Mobile Ads
 * library for the host activity. The fragment lifecycle then drives it: onResume resumes it and
 * registers this fragment as its listener, onPause pauses it and onDestroy destroys it. A new load
 * is requested on resume when no ad is loaded, after a failed load and after the ad is closed.
 * Subclasses override the listener callbacks to react to loads and rewards.
 */
package com.lorrinor.fragments;

import android.os.Bundle;

import base.BaseFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardAdFragment extends BaseFragment implements RewardedVideoAdListener {
    public RewardedVideoAd rewardedVideoAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());


        getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();

        getClass().getSimpleName();
        rewardedVideoAd.resume(getActivity());
        // The listener is registered on every resume, after the ad itself is resumed, and before
        // any load starts here.
        rewardedVideoAd.setRewardedVideoAdListener(this);
        if (!rewardedVideoAd.isLoaded()) {
            loadRewardedAd();
        }
    }

    @Override
    public void onPause() {
        rewardedVideoAd.pause(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        rewardedVideoAd.destroy(getActivity());
        super.onDestroy();
    }

    public void loadRewardedAd() {
        // Returns without loading when onCreate has not yet assigned the ad object.
        if (rewardedVideoAd == null) return;
        rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        getClass().getSimpleName();
        rewardItem.getType();
        rewardItem.getAmount();
    }

    @Override
    public void onRewardedVideoStarted() {
        getClass().getSimpleName();
    }

    @Override
    public void onRewardedVideoAdOpened() {
        getClass().getSimpleName();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        getClass().getSimpleName();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        getClass().getSimpleName();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Each failed load starts another load with the same ad unit and request; the error code
        // in i is not examined.
        loadRewardedAd();
        getClass().getSimpleName();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A shown rewarded ad is used up once closed, so a fresh one is loaded for the next show.
        loadRewardedAd();
        getClass().getSimpleName();
    }

    @Override
    public void onRewardedVideoCompleted() {
        getClass().getSimpleName();
    }
}

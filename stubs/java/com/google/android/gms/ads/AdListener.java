// Stand-in for AdMob's AdListener: ad events, all empty by default. The stand-in AdView only ever
// reports onAdFailedToLoad (there is no ad network).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}

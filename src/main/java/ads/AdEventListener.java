package ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

/** The banner's ad events; a failed load is only logged and the banner frame stays as it is. */
public final class AdEventListener extends AdListener {
    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d("AdEventListener", "Ad failed to load: " + errorCode);
    }
}

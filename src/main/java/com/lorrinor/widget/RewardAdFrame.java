/*
 * A FrameLayout that shows a large banner AdView while attached to a window. On attach it builds
 * and loads the banner only when adView is null, and on detach it destroys, removes and nulls it,
 * so each attach shows a freshly loaded ad.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class RewardAdFrame extends FrameLayout {
    public AdView adView;
    public RewardAdFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The display's dp-to-pixel scale factor, for example 2.0 on a 320 dpi screen.
     */
    public float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Keeps a repeated attach without a detach from adding a second banner.
        if(adView == null) {
            adView = new AdView(getContext());
            adView.setAdSize(AdSize.LARGE_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                }
            });

            AdRequest.Builder builder = new AdRequest.Builder();

            adView.loadAd(builder.build());

            addView(adView);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(adView != null) {
            adView.destroy();
            // Removed and cleared so the next attach builds and loads a new ad instead of reusing a
            // destroyed one.
            removeView(adView);
            adView = null;
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Measures the children first; the frame's own size is then overwritten below.
        super.onMeasure(widthSpec, heightSpec);
        int widthMode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        // Takes the parent's offered sizes whatever the modes, so an UNSPECIFIED spec with size 0
        // gives a zero dimension.
        int width = widthSize;
        int height = heightSize;

        setMeasuredDimension(width, height);
    }
}

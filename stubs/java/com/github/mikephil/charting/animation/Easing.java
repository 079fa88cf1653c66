// Stand-in for MPAndroidChart (v2 API) Easing: only the easing names the app passes to animateY.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad, EaseOutBack
    }
}

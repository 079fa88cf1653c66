/*
 * A CoordinatorLayout behavior that slides a bottom view off screen while content is scrolled down
 * and slides it back in when content is scrolled up. It reacts only to vertical nested scrolls.
 * scrollState records the current target, so repeated events in the same direction do not restart
 * the slide. currentAnimator holds the running slide so that a direction change can cancel it
 * first. On every scroll event with vertical movement, an attached callback's main object also has
 * setNavVisible called.
 */
package com.lorrinor.fragments.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import navigation.MainNavigator;
import com.google.android.material.animation.AnimationUtils;
import com.lorrinor.Main;
import com.lorrinor.R;

public class BottomViewMenuScrollDownBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Distance in pixels that the child is pushed down to hide it, read from the bottom navigation
     * height dimension.
     */
    public int bottomViewHeight = 0;
    public ViewPropertyAnimator currentAnimator;
    /**
     * 2 means shown and 1 means hidden. Starting at 2 matches a view that begins at translationY
     * 0.
     */
    public int scrollState = 2;
    /**
     * When set, this must be a MainNavigator.MainScrollCallback, because onNestedScroll casts it
     * to that type.
     */
    public ScrollCallback callback;

    public interface ScrollCallback {}

    public BottomViewMenuScrollDownBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        bottomViewHeight = context.getResources().getDimensionPixelSize(
                R.dimen.bottom_navigation_view_height);
    }

    /**
     * Constructor for creating the behavior in code. It reads the same height dimension as the XML
     * constructor.
     */
    public BottomViewMenuScrollDownBehavior(Main main) {
        bottomViewHeight = main.getResources().getDimensionPixelSize(
                R.dimen.bottom_navigation_view_height);
    }

    public final void animateChildTo(V child, int targetY, long duration, TimeInterpolator interpolator) {
        currentAnimator = child
                .animate()
                .translationY(targetY)
                .setInterpolator(interpolator)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the field once the slide finishes means the next direction
                        // change has nothing to cancel.
                        currentAnimator = null;
                    }
                });
    }

    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                    View directTargetChild, View target, int nestedScrollAxes,
                                    int type) {
        // Only vertical nested scrolls are accepted, so horizontal ones never reach
        // onNestedScroll.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target,
                            int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                            int type, int[] consumed) {
        // Only the distance the scrolling view actually consumed counts. A zero value changes
        // nothing and calls no callback.
        if (dyConsumed > 0) {
            // User scrolled down, so the menu should be hidden.
            if (scrollState != 1) {
                // A slide still running in the other direction is cancelled, so the new slide
                // starts from the view's current position.
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                    child.clearAnimation();
                }
                // Example: if the dimension resolves to 168 px, the child slides to translationY
                // 168 over 175 ms.
                scrollState = 1;

                // Animate it out of the view (off its bottom).
                animateChildTo(child,
                        0 + bottomViewHeight,
                        175,
                        AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR);
            }
            // This runs on every downward scroll event, not only when the state changes, and
            // passes true.
            if (this.callback != null) {
                ScrollCallback interfaceCallback = this.callback;
                ((MainNavigator.MainScrollCallback) interfaceCallback).main.setNavVisible(true);
            }
        } else if (dyConsumed < 0) {
            // User scrolled up, so the menu should be shown.
            if (scrollState != 2) {
                // Same cancel step as the hide branch. The show slide returns the child to
                // translationY 0 over 225 ms.
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                    child.clearAnimation();
                }
                scrollState = 2;

                // Animating back into view.
                animateChildTo(child,
                        0,
                        225,
                        AnimationUtils.LINEAR_OUT_SLOW_IN_INTERPOLATOR);
            }
            // Runs on every upward scroll event and passes false.
            if (this.callback != null) {
                ScrollCallback interfaceCallback = this.callback;
                ((MainNavigator.MainScrollCallback) interfaceCallback).main.setNavVisible(false);
            }
        }
    }
}

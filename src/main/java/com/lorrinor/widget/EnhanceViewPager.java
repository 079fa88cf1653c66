/*
 * Refuses touch events at both the intercept step and the handling step while pagingEnabled is
 * false, so the pager sees no drag at all. setCurrentItem still changes pages.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, so pages change only through setCurrentItem.
 */
public class EnhanceViewPager extends ViewPager {

    public boolean pagingEnabled = true;

    public EnhanceViewPager(Context context) {
        super(context);
    }

    public EnhanceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, the super call is skipped by short-circuit, so the pager starts no drag
        // and the touches stay with the children.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}

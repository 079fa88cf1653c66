/*
 * Draws its text in white over one GradientDrawable kept for the view's life, so setBadgeColor
 * only changes that drawable's fill and the rounded shape set in the constructor stays.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small label on a rounded background of a chosen colour (service items, unread counts).
 */
public class BadgeTextView extends AppCompatTextView {
    public final GradientDrawable background = new GradientDrawable();

    public BadgeTextView(Context context) {
        this(context, null);
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Corner radius of 8 dp turned into pixels by the screen density, e.g. 16 px at density
        // 2.0.
        background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        setTextColor(0xFFFFFFFF);
        setBackground(background);
    }

    public void setBadgeColor(int color) {
        // The drawable is changed in place; invalidate makes the new fill show on the next draw.
        background.setColor(color);
        invalidate();
    }
}

/*
 * An image button that dims its icon to half alpha while pressed and restores full alpha on
 * release or cancel. Normal click handling is left to the superclass.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Button using icon to be displayed.
 */
public class IconButton
        extends AppCompatImageView {

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public final boolean onTouchEvent(MotionEvent motionEvent) {
        final Drawable drawableRef = getDrawable();
        if (drawableRef != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    drawableRef.setAlpha(255);
                    break;
                case MotionEvent.ACTION_DOWN:
                    drawableRef.setAlpha(128);
                    break;
                default:
                    //Do nothing
            }
        }
        // Passing the event on keeps click listeners and the pressed state working.
        return super.onTouchEvent(motionEvent);
    }
}

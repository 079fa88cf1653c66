package com.lorrinor.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * In place of the floating action button library (com.getbase.floatingactionbutton) the app
 * carried under this name: a button with an icon and a title, a child of FloatingActionsMenu.
 */
public class FloatingActionButton extends AppCompatImageButton {
    public String title;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int resId) {
        setImageResource(resId);
    }

    public void setTitle(String title) {
        this.title = title;
        setContentDescription(title);
    }
}

package com.lorrinor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A search box that reports the back key while it has the keyboard (before the IME closes).
 */
public class RoundCornerEditText extends AppCompatEditText {
    /** Told when the back key is pressed in the box; the default does nothing. */
    public interface OnKeyBackListener {
        default void onKeyBack(RoundCornerEditText view) { }
    }

    public OnKeyBackListener onKeyBackListener;

    public RoundCornerEditText(Context context) {
        super(context);
    }

    public RoundCornerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyBackListener(OnKeyBackListener listener) {
        onKeyBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onKeyBackListener != null) {
            onKeyBackListener.onKeyBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}

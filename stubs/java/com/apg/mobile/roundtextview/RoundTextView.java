// Stand-in for android-round-textview's RoundTextView: a plain TextView (no rounded background).
package com.apg.mobile.roundtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundTextView extends TextView {
    public RoundTextView(Context context) {
        super(context);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

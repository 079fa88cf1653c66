// Stand-in for FancyButtons' FancyButton: a plain clickable LinearLayout (the library's styling
// attributes are ignored; its children come from the layout).
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FancyButton extends LinearLayout {
    public FancyButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }
}

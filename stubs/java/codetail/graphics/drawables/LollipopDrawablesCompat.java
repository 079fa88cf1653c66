// Stand-in for RippleDrawable's LollipopDrawablesCompat: on API 21+ the framework inflates ripple
// drawables itself, so this returns the resource's drawable for the theme.
package codetail.graphics.drawables;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class LollipopDrawablesCompat {
    private LollipopDrawablesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}

/*
 * Applies window insets to a ViewPager, then gives the same insets to each child page and returns
 * them cut down to the smallest value seen on each side.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import support.view.InsetsListener;
import support.view.ViewInsets;
import support.view.WindowInsetsWrapper;

public final class PagerInsetsListener implements InsetsListener {
    public final ViewPager pager;
    public final Rect padding;

    public PagerInsetsListener(ViewPager pager) {
        this.pager = pager;
        this.padding = new Rect();
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper inset) {
        // The pager's own inset result is the starting point and also the ceiling for each side.
        WindowInsetsWrapper rv = ViewInsets.applyInsets(view, inset);
        if (rv.impl.isConsumed()) {
            return rv;                 // 消耗window间隙的情况
        }
        this.padding.left = rv.left();      // left
        this.padding.top = rv.top();        // top
        this.padding.right = rv.right();    // right
        this.padding.bottom = rv.bottom();  // bottom

        // Each child gets the insets; keep the smallest value per side
        for (int i = 0, count = this.pager.getChildCount(); i < count; ++i) {
            // Every child gets the same rv rather than the previous child's result; for example,
            // top 24 with children returning 0 and 24 keeps top 0.
            WindowInsetsWrapper inset1 = ViewInsets.dispatchInsets(this.pager.getChildAt(i), rv);
            this.padding.left = Math.min(inset1.left(), this.padding.left);
            this.padding.top = Math.min(inset1.top(), this.padding.top);
            this.padding.right = Math.min(inset1.right(), this.padding.right);
            this.padding.bottom = Math.min(inset1.bottom(), this.padding.bottom);
        }
        // With no children the pager's own values come back unchanged; padding is reused across
        // calls, but all four sides are overwritten above.
        return rv.replaceInsets(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
    }
}

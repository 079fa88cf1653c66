/*
 * Feeds window insets to a DrawerLayout, flagging whether the top inset is non-zero. Drawing is
 * enabled when there is a top inset or a background. It then requests layout and consumes the
 * system window insets.
 */
package ui.insets;

import android.view.View;
import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;

public final class DrawerInsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        DrawerLayout drawerLayout = (DrawerLayout) view;
        boolean hasTopInset = windowInsets.getSystemWindowInsetTop() > 0;
        drawerLayout.setChildInsets(windowInsets, hasTopInset);
        drawerLayout.setWillNotDraw((hasTopInset || drawerLayout.getBackground() != null) ? false : true);
        drawerLayout.requestLayout();
        return windowInsets.consumeSystemWindowInsets();
    }
}

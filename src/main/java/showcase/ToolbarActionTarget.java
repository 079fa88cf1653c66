package showcase;

import android.graphics.Point;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * ShowcaseView target for an action item of a toolbar's menu: the centre of the item's view, or
 * the toolbar's right end while the item is not laid out (e.g. folded into the overflow menu).
 */
public final class ToolbarActionTarget implements Target {
    public final Toolbar toolbar;
    public final int menuItemId;

    public ToolbarActionTarget(Toolbar toolbar, int menuItemId) {
        this.toolbar = toolbar;
        this.menuItemId = menuItemId;
    }

    @Override
    public Point getPoint() {
        View item = toolbar.findViewById(menuItemId);
        if (item != null) {
            return new ViewTarget(item).getPoint();
        }
        int[] location = new int[2];
        toolbar.getLocationInWindow(location);
        return new Point(location[0] + toolbar.getWidth() - toolbar.getHeight() / 2,
                location[1] + toolbar.getHeight() / 2);
    }
}

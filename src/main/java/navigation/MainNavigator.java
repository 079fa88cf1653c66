package navigation;

import com.lorrinor.Main;
import com.lorrinor.fragments.common.BottomViewMenuScrollDownBehavior;

/**
 * Ties Main's tab pages to its bottom bar.
 */
public final class MainNavigator {

    /**
     * Scroll callback of a BottomViewMenuScrollDownBehavior: the behavior hides and shows Main's
     * bottom bar through it.
     */
    public static final class MainScrollCallback implements BottomViewMenuScrollDownBehavior.ScrollCallback {
        public final Main main;

        public MainScrollCallback(Main main) {
            this.main = main;
        }
    }
}

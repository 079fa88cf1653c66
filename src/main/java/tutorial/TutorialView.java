package tutorial;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.lorrinor.R;

/**
 * The app's tutorials: type 0 explains the store list, type 1 the fuel-up form. It shows itself
 * as soon as it is made.
 */
public final class TutorialView extends BaseTutorialView {

    public TutorialView(Activity activity, int type) {
        super(activity);
        TextView text = new TextView(activity);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        text.setText(type == 1 ? R.string.tutorial_fuel_form : R.string.tutorial_store_list);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}

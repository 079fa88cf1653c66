package tutorial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Coach-mark overlay laid over the whole activity. A tap anywhere closes it and calls the end
 * callback.
 */
public class BaseTutorialView extends FrameLayout implements View.OnClickListener {

    /**
     * Called once, when the user closes the overlay.
     */
    public interface Callback {
        void onTutorialComplete();
    }

    public Callback callback;

    public BaseTutorialView(Activity activity) {
        super(activity);
        setBackgroundColor(0xCC000000);
        setClickable(true);
        setOnClickListener(this);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final void setOnBaseTutorialViewEndListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (callback != null) callback.onTutorialComplete();
    }
}

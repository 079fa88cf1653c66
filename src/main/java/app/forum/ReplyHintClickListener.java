/*
 * When clicked, points the fragment's showcase at the reply action in the activity's toolbar, sets
 * the reply hint text, and turns its button into a close button.
 */
package app.forum;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lorrinor.R;
import com.lorrinor.fragments.forum.ForumPostedFragment;

import showcase.ToolbarActionTarget;

public final class ReplyHintClickListener implements View.OnClickListener {
    public final ForumPostedFragment fragment;

    public ReplyHintClickListener(ForumPostedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The toolbar is looked up through the fragment's activity, so the fragment must still be
        // attached when the click happens.
        Toolbar toolbar = this.fragment.getActivity().findViewById(R.id.toolbar);
        ToolbarActionTarget target = new ToolbarActionTarget(toolbar, R.id.action_reply);
        this.fragment.showcase.setTarget(target);
        this.fragment.showcase.setContentText(this.fragment.getString(R.string.action_reply_subject_brief));
        this.fragment.showcase.overrideButtonClick(null);
        this.fragment.showcase.setButtonText(this.fragment.getString(R.string.close));
    }
}

/*
 * Forwards every click on the view it is attached to to the topic editing fragment, which shows
 * its send tutorial.
 */
package app.forum;

import android.view.View;

import com.lorrinor.fragments.forum.EditForumTopicFragment;

public final class EditForumTopicClickListener implements View.OnClickListener {
    public final EditForumTopicFragment fragment;

    public EditForumTopicClickListener(EditForumTopicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.showSendTutorial();
    }
}

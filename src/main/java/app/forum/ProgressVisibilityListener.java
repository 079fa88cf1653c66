/*
 * Shows the given post fragment's progress box when a server task signals its dialog, and hides it
 * with GONE when dismissed.
 */
package app.forum;

import android.view.View;

import com.lorrinor.fragments.forum.ForumTopicPostFragment;

import app.lorlavo.task.ServerAsyncTask;

public final class ProgressVisibilityListener implements ServerAsyncTask.DialogHandler {

    public final ForumTopicPostFragment fragment;

    public ProgressVisibilityListener(ForumTopicPostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow() {
        fragment.progressBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss() {
        fragment.progressBox.setVisibility(View.GONE);
    }
}

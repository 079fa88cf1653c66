/*
 * Keeps the topic editing fragment for use as a color picker dialog listener.
 */
package app.forum;

import app.dialog.ColorPickerDialog;

import com.lorrinor.fragments.forum.EditForumTopicFragment;

public final class EditForumTopicCallback implements ColorPickerDialog.ColorListener {
    public final EditForumTopicFragment fragment;

    public EditForumTopicCallback(EditForumTopicFragment fragment) {
        this.fragment = fragment;
    }
}

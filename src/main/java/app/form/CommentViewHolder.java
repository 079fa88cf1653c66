/*
 * Keeps an edit field's text in the bound CarStatus as the user types: the holder registers itself
 * as the watcher, and afterTextChanged copies the whole text into category.
 */
package app.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;

import app.model.CarStatus;

/**
 * Comment row of a form: the text is kept in the form's category as it is typed.
 */
public final class CommentViewHolder extends RecyclerView.ViewHolder implements TextWatcher {

    public final EditText commentView;
    public CarStatus form;

    public CommentViewHolder(View v) {
        super(v);
        commentView = v.findViewById(R.id.comment);
        commentView.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // form is null until a caller assigns it; text typed before that is not stored.
        if (form != null) form.category = s.toString();
    }
}

/*
 * Copies the title field's text into the bound entry's label after each change.
 */
package app.form;

import android.text.Editable;
import android.text.TextWatcher;

public final class TitleWatcher implements TextWatcher {
    public final TitleFormHolder form;

    public TitleWatcher(final TitleFormHolder h) {
        this.form = h;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Clearing the field stores null rather than an empty string, so an empty title and no
        // title are stored the same way.
        if (s.length() == 0) {
            this.form.entry.label = null;
        } else {
            this.form.entry.label = s.toString();
        }
    }
}

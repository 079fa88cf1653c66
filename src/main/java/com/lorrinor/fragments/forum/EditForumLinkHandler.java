/*
 * Acts on the result of the link input dialog for the topic editor. Input rejected as invalid
 * shows an alert. An image link shows a cached bitmap at once, or else starts a background load
 * behind a modal progress dialog. Any other link is inserted as anchor text at the cursor. It
 * works directly on the fragment's public fields (progressDialog, contentEditText, contentWatcher)
 * rather than through methods.
 */
package com.lorrinor.fragments.forum;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;

import app.config.BitmapLoadTask;
import app.dialog.LinkInputDialog;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

public final class EditForumLinkHandler implements LinkInputDialog.LinkListener {

    public final EditForumTopicFragment fragment;

    public EditForumLinkHandler(final EditForumTopicFragment fragment) {
        this.fragment = fragment;
    }

    // type 0: invalid link, 2: image link, otherwise a plain hyperlink
    @Override
    public void onResult(int type, String inputText) {
        if (type == 0) {
            Utility.showResourceDialog(R.string.alert_invalid_link, fragment.getContext());
        } else {
            String url = inputText;
            if (type == 2) {
                Bitmap bitmap = BitmapLoadTask.getCachedBitmap(url);
                // A cached bitmap is handed straight to the fragment, with no task and no progress
                // dialog.
                if(bitmap != null) {
                    fragment.onBitmapLoaded(url, bitmap);
                } else if(!BitmapLoadTask.isPending(url)) {
                    BitmapLoadTask task = BitmapLoadTask.getOrCreate(url);
                    // The listener is set before start() so that the loaded bitmap is delivered to
                    // the fragment.
                    task.listener = fragment;
                    // An earlier progress dialog is dismissed before its field is overwritten, so
                    // it does not stay on screen with no reference left to close it.
                    Dialog dialog = fragment.progressDialog;
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    fragment.progressDialog = new ProgressDialog(fragment.getContext());
                    fragment.progressDialog.setCancelable(false);
                    fragment.progressDialog.setMessage(fragment.getString(R.string.please_waiting));
                    fragment.progressDialog.show();
                    task.start();
                }
            } else {
                // The watcher is detached during the insert so that this programmatic edit does
                // not reach contentWatcher; it is re-attached right after.
                fragment.contentEditText.removeTextChangedListener(fragment.contentWatcher);
                // Html.fromHtml turns the anchor markup into text carrying a link span, so the url
                // both shows as text and stays a link.
                SpannableString ss = new SpannableString(Html.fromHtml("<a href=\"" + url + "\" target=\"_blank\">" + url + "</a>"));
                fragment.contentEditText.getText().insert(fragment.contentEditText.getSelectionStart(), ss);
                fragment.contentEditText.addTextChangedListener(fragment.contentWatcher);
            }
        }
    }
}

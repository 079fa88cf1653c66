/*
 * Asks for a web link and, on OK, checks it and tells the listener whether it was rejected, a
 * plain link or an image link. onCreateDialog builds the AlertDialog and keeps a reference to the
 * text field. onClick reads the field, validates it against an http or https pattern, and
 * classifies it by the text after the last dot. The listener receives a type code with the URL, or
 * 0 with null on rejection.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.lorrinor.R;
import com.lorrinor.fragments.forum.EditForumLinkHandler;
import com.lorrinor.util.Utility;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class LinkInputDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public LinkListener listener;
    public EditText linkInput;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String urlStr = linkInput.getText().toString().trim();
        SimpleDateFormat dateFormat = Utility.utcDateFormat;
        final String pattern = "^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;*[\\p{L}&&[^\\p{Lu}]]]+";
        if (!Pattern.compile(pattern).matcher(urlStr).matches()) {
            if (listener != null)
                ((EditForumLinkHandler) listener).onResult(0, null);
            return;
        }
        int dotIndex = urlStr.lastIndexOf(".");
        if (dotIndex < 0) {
            if (listener != null)
                ((EditForumLinkHandler) listener).onResult(0, null);
            return;
        }
        String extension = urlStr.substring(dotIndex + 1, urlStr.length()).toLowerCase();
        // 1 for a plain link, 2 for a link with an image extension
        int type = 1;
        if ("jpg".equals(extension) ||
                "jpeg".equals(extension) ||
                "bmp".equals(extension) ||
                "gif".equals(extension) ||
                "png".equals(extension))
            type = 2;
        if (listener != null)
            ((EditForumLinkHandler) listener).onResult(type, urlStr);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_attach_link, null);
        linkInput = view.findViewById(R.id.link);
        // Puts the cursor after any text the layout prefills.
        linkInput.setSelection(linkInput.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.attach_link);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, this);
        builder.setView(view);
        return builder.create();
    }

    public interface LinkListener {
        void onResult(int type, String url);
    }
}

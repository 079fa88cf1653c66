/*
 * Shows an untitled, borderless palette of twelve color swatches and hands the tapped color to a
 * forum-topic editing fragment. onCreateView styles the dialog window and sends every swatch's
 * clicks to onClick. onClick turns the swatch id into a color value, writes it into the listener's
 * fragment as both its current color and the bar background, then dismisses. The caller must set
 * listener before a tap for the color to arrive; without it the dialog only closes.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.lorrinor.R;
import com.lorrinor.fragments.forum.EditForumTopicFragment;
import app.forum.EditForumTopicCallback;
import androidx.core.content.ContextCompat;

public class ColorPickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set by the caller after construction. onClick casts it to EditForumTopicCallback and reads
     * its fragment field to deliver the choice.
     */
    public ColorListener listener;

    /**
     * Turns a color resource id into a packed ARGB int: through ContextCompat on API 23 and up,
     * otherwise through Resources directly. Both branches call getContext(), so the fragment must
     * be attached.
     */
    public final int resolveColor(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(getContext(), id);
        } else {
            return getContext().getResources().getColor(id);
        }
    }

    @Override
    public final void onClick(View v) {
        int insertColor;
        // Maps each swatch view id to the color resource of the same name. The black swatch has no
        // case of its own and lands in default, so any unmatched id also gives black.
        switch (v.getId()) {
            case R.id.red:
                insertColor = resolveColor(R.color.red);
                break;
            case R.id.yellow:
                insertColor = resolveColor(R.color.yellow);
                break;
            case R.id.lime:
                insertColor = resolveColor(R.color.lime);
                break;
            case R.id.navy:
                insertColor = resolveColor(R.color.navy);
                break;
            case R.id.purple:
                insertColor = resolveColor(R.color.purple);
                break;
            case R.id.green:
                insertColor = resolveColor(R.color.green);
                break;
            case R.id.blue:
                insertColor = resolveColor(R.color.blue);
                break;
            case R.id.gray:
                insertColor = resolveColor(R.color.gray);
                break;
            case R.id.olive:
                insertColor = resolveColor(R.color.olive);
                break;
            case R.id.maroon:
                insertColor = resolveColor(R.color.maroon);
                break;
            case R.id.teal:
                insertColor = resolveColor(R.color.teal);
                break;
            default:
                insertColor = resolveColor(R.color.black);
                break;
        }
        // Writes straight into the editing fragment instead of calling a listener method. Both the
        // stored color and the visible bar are set from the same value, so they stay in step.
        if (listener != null) {
            EditForumTopicFragment fragment = ((EditForumTopicCallback) listener).fragment;
            fragment.currentColor = insertColor;
            fragment.colorBar.setBackgroundColor(insertColor);
        }
        // Dismisses on every tap, whether or not a listener received the color.
        dismiss();
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // The dialog already exists when onCreateView runs. requestFeature has to happen before
        // content is attached to the window, so the window is set up before inflating.
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View baseView = inflater.inflate(R.layout.dialog_colorpicker, container, false);
        // All twelve swatches share this fragment as click listener. An id that is registered here
        // but not mapped in onClick resolves to black.
        baseView.findViewById(R.id.black).setOnClickListener(this);
        baseView.findViewById(R.id.red).setOnClickListener(this);
        baseView.findViewById(R.id.blue).setOnClickListener(this);
        baseView.findViewById(R.id.green).setOnClickListener(this);
        baseView.findViewById(R.id.yellow).setOnClickListener(this);
        baseView.findViewById(R.id.gray).setOnClickListener(this);
        baseView.findViewById(R.id.olive).setOnClickListener(this);
        baseView.findViewById(R.id.purple).setOnClickListener(this);
        baseView.findViewById(R.id.maroon).setOnClickListener(this);
        baseView.findViewById(R.id.teal).setOnClickListener(this);
        baseView.findViewById(R.id.lime).setOnClickListener(this);
        baseView.findViewById(R.id.navy).setOnClickListener(this);
        return baseView;
    }

    /**
     * Empty marker type; onClick casts the concrete listener to EditForumTopicCallback.
     */
    public interface ColorListener {}
}

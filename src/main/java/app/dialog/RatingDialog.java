/*
 * Lets the user edit a vehicle review's star rating and comment and hands the edited review back
 * to a listener. onCreate takes the review from the "Review" argument, and onCreateView fills the
 * comment field and rating bar from it. The OK button validates the input, tidies the comment and
 * reports the review only when something changed.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorrinor.R;
import com.lorrinor.util.Utility;
import app.car.VehicleReviewParcel;

public class RatingDialog extends DialogFragment implements View.OnClickListener {
    public interface OnReviewSubmitListener {
        void onReviewSubmitted(VehicleReviewParcel review);
    }

    /**
     * Must be supplied as the "Review" argument before the view is created, since onCreateView
     * reads its text and score.
     */
    public VehicleReviewParcel review;
    public RatingBar ratingBar;
    public TextView commentView;
    public OnReviewSubmitListener listener;
    public RatingDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.review = bundle.getParcelable("Review");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        View view = inflater.inflate(R.layout.dialog_rating, container, false);

        commentView = view.findViewById(R.id.comment);
        commentView.setText(this.review.text);

        ratingBar = view.findViewById(R.id.ratingbar);
        ratingBar.setRating(this.review.score);

        Button ok = view.findViewById(R.id.ok);
        ok.setOnClickListener(this);
        Button cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.cancel:
                this.dismiss();
                return;
            case R.id.ok:
                String comment = this.commentView.getText().toString();
                if (comment.trim().isEmpty()) {
                    Utility.showResourceDialog(R.string.please_input_rating_comment, getContext());
                    return;
                }
                // The bar's float rating is truncated, so 3.5 stars counts as 3, and anything
                // below 1 counts as 0 and is rejected.
                int rating = (int) this.ratingBar.getRating();
                if (rating == 0) {
                    Utility.showResourceDialog(R.string.please_input_rating, getContext());
                    return;
                }
                // Remove consecutive empty lines
                StringBuilder builder = new StringBuilder();
                // Collapses each run of newline characters into one, so "a\n\n\nb" becomes "a\nb";
                // only '\n' is counted, so a '\r' between two newlines keeps both.
                boolean lastWasNewline = false;
                for (int k = 0; k < comment.length(); k++) {
                    char c = comment.charAt(k);
                    if (c == '\n') {
                        if (!lastWasNewline) {
                            builder.append(c);
                            lastWasNewline = true;
                        }
                    } else {
                        builder.append(c);
                        lastWasNewline = false;
                    }
                }
                comment = builder.toString();
                // The comparison uses the cleaned comment, so an edit that only added blank lines
                // counts as no change.
                boolean hasChanged = !comment.equals(this.review.text) || rating != this.review.score;
                if (this.listener != null && hasChanged) {
                    // The review object from the arguments is edited in place, and that same
                    // instance is passed to the listener.
                    this.review.score = rating;
                    this.review.text = comment;
                    this.listener.onReviewSubmitted(this.review);
                }
                // The dialog closes after a valid OK even when nothing changed or no listener is
                // set.
                this.dismiss();
                break;
        }
    }
}

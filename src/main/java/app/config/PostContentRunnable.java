/*
 * When run, converts an HTML string into styled text for a TextView. Images load through
 * HtmlImageGetter, and links are made clickable.
 */
package app.config;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public final class PostContentRunnable implements Runnable {
    public final String html;
    public final Context context;
    public final TextView textView;

    public PostContentRunnable(Context context, TextView textView, String html) {
        this.html = html;
        this.context = context;
        this.textView = textView;
    }

    @Override
    public final void run() {
        // Without a context nothing is built, and the TextView keeps its current text.
        if (context == null) return;

        HtmlImageGetter htmlImageGetter = new HtmlImageGetter(textView, context);
        Spanned htmlSpanned = Html.fromHtml(html, htmlImageGetter, null);
        // An empty result, such as from an empty html string, leaves the existing text and
        // movement method unchanged.
        if (htmlSpanned.length() == 0) return;
        textView.setText(htmlSpanned);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

/*
 * Serves image tags in HTML rendered into a TextView. Each image first shows a placeholder
 * drawable, which is replaced by the bitmap once it is loaded. getDrawable returns a
 * LoadingDrawable, which draws a "downloading" string until its bitmap field is set. Its
 * constructor starts an ImageLoadTask, which takes one of two paths. It either scales a cached
 * bitmap in the background and hands it over in onPostExecute, or registers as listener on a
 * BitmapLoadTask and fills the drawable in onBitmapLoaded. Both paths resize the drawable and
 * reset the TextView's text so it lays out again.
 */
package app.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

public final class HtmlImageGetter implements Html.ImageGetter {
    public final TextView textView;
    public final Context context;

    public HtmlImageGetter(TextView target, Context context) {
        this.context = context;
        textView = target;
        target.getWidth();
    }

    @Override
    public final Drawable getDrawable(String source) {
        LoadingDrawable loadingDrawable = new LoadingDrawable(textView, source);

        return loadingDrawable;
    }

    /**
     * An inner, non-static class, so it can use the outer context to convert 12dp to pixels for
     * the text size.
     */
    public final class LoadingDrawable extends Drawable {
        public final TextView textView;
        public final String text;
        public final Paint paint;

        /**
         * Stays null until a load finishes; draw picks between placeholder text and image based on
         * it.
         */
        public Bitmap bitmap;

        public LoadingDrawable(TextView textView, String source) {
            this.textView = textView;
            paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Utility.dpToPx(context, 12f));

            // The initial bounds are the measured size of the placeholder text, so the layout
            // reserves room for that text before any image arrives.
            Rect bounds = new Rect();
            text = textView.getResources().getString(R.string.downloading);
            paint.getTextBounds(text, 0, text.length(), bounds);
            setBounds(bounds);

            // The load starts last, after paint, text and bounds are set, so a quick result never
            // meets a half-built drawable.
            new ImageLoadTask(this, source).execute();
        }

        @Override
        public final void draw(Canvas canvas) {
            if (bitmap == null) {
                // no image yet: draw the "downloading" text vertically centred
                Rect bounds = getBounds();
                // The baseline is moved so the text's vertical middle sits on the bounds centre.
                // With ascent -30 and descent 8, the sum halved is -11, so the baseline lands 11
                // px below centerY.
                int y = (int) ((bounds.centerY()) - ((paint.descent() + paint.ascent()) / 2f));
                canvas.drawText(text, bounds.centerX(), y, paint);
            } else {
                // Source and destination are the same size, so the bitmap is drawn unscaled at the
                // origin; the task already matched the bounds to the bitmap's size.
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, src, dst, paint);
            }
        }

        @Override
        public final void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public final int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public final int getIntrinsicWidth() {
            return bitmap.getWidth();
        }

        @Override
        public final int getIntrinsicHeight() {
            return bitmap.getHeight();
        }
    }

    public static final class ImageLoadTask extends AsyncTask<String, Void, Bitmap> implements BitmapLoadTask.BitmapLoadListener {
        public final LoadingDrawable drawable;
        public final String url;

        public ImageLoadTask(LoadingDrawable drawable, String url) {
            this.drawable = drawable;
            this.url = url;
        }

        @Override
        public final Bitmap doInBackground(String... params) {
            Bitmap bitmap = BitmapLoadTask.getCachedBitmap(url);
            if (bitmap != null)
                bitmap = Utility.scaleBitmapToWidth(bitmap, drawable.textView.getWidth());
            else {
                // not cached: start a download and get notified through onBitmapLoaded
                BitmapLoadTask task = BitmapLoadTask.getOrCreate(url);
                task.listener = this;
                task.start();
            }
            return bitmap;
        }

        @Override
        public final void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                drawable.bitmap = bitmap;
                drawable.setBounds(0, 0, bitmap.getWidth(), drawable.bitmap.getHeight());
                // Setting the same text again makes the TextView lay out anew, so the drawable's
                // new bounds and bitmap show.
                drawable.textView.setText(drawable.textView.getText());
            }
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap bitmap) {
            if (bitmap == null) {
                // A failed load (null bitmap) still replaces the placeholder, using a bundled icon
                // decoded from resources without scaling.
                bitmap = BitmapFactory.decodeResource(drawable.textView.getResources(), R.drawable.ic_image_black_24dp);
            } else
                bitmap = Utility.scaleBitmapToWidth(bitmap, drawable.textView.getWidth());
            drawable.bitmap = bitmap;
            drawable.setBounds(0, 0, bitmap.getWidth(), drawable.bitmap.getHeight());
            drawable.textView.setText(drawable.textView.getText());
        }
    }
}

package app.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.config.BitmapLoadTask;

/**
 * Loads one image URL through BitmapLoadTask into an ImageView; a failed load leaves the view as
 * it is. A load already pending for that URL is left alone.
 */
public class AvatarLoader implements BitmapLoadTask.BitmapLoadListener {
    public final String url;
    public final ImageView imageView;

    public AvatarLoader(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    public void load() {
        if (BitmapLoadTask.isPending(url)) {
            return;
        }
        BitmapLoadTask task = BitmapLoadTask.getOrCreate(url);
        task.listener = this;
        task.start();
    }

    @Override
    public void onBitmapLoaded(String url, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}

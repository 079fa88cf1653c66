/*
 * Creates one ImageView per page, adds it to the container and uses that view as the page's key
 * object, so destroyItem only removes it again. Each page starts with the placeholder and takes
 * the cached bitmap, or starts an AvatarLoader when the URL is not cached.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.lorrinor.R;

import java.util.ArrayList;

import app.config.BitmapLoadTask;

/**
 * The photo slides of a sale listing or a store: one image page per URL, loaded through the
 * bitmap cache. With no URL it shows one page with the placeholder image.
 */
public class SaleImagePagerAdapter extends PagerAdapter {
    public final AppCompatActivity activity;
    public final ArrayList<String> urls;
    /**
     * Read each time a page is created, so a change affects only pages created after it.
     */
    public int placeholder = R.drawable.ic_placeholder_car;

    public SaleImagePagerAdapter(AppCompatActivity activity, ArrayList<String> urls) {
        this.activity = activity;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        // An empty list still yields one page, which keeps only the placeholder.
        return urls.isEmpty() ? 1 : urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(placeholder);
        if (!urls.isEmpty()) {
            String url = urls.get(position);
            Bitmap bitmap = BitmapLoadTask.getCachedBitmap(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // AvatarLoader sets the image only if the load succeeds; otherwise the placeholder
                // stays.
                new AvatarLoader(url, imageView).load();
            }
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

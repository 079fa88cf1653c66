/*
 * Caches bitmaps by URL in an LRU cache whose limit is in bytes, weighing each entry as row bytes
 * times height.
 */
package app.forum;

import android.graphics.Bitmap;

public final class BitmapCache extends android.util.LruCache<String, Bitmap> {

    public BitmapCache(int sizeInBytes) {
        super(sizeInBytes);
    }

    @Override
    public final int sizeOf(String url, Bitmap value) {
        int size = value.getRowBytes() * value.getHeight();
        return size;
    }

}

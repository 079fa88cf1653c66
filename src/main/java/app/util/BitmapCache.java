/*
 * LRU bitmap cache keyed by string, where each entry's cost is its row bytes times its height.
 */
package app.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

}

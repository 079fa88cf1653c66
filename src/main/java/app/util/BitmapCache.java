package app.util;

import android.graphics.Bitmap;

import cache.SizedCache;

public final class BitmapCache extends SizedCache {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        Bitmap bitmap = (Bitmap) value;
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

}

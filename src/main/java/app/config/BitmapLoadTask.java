/*
 * Loads bitmaps by URL through three layers. The first is an in-memory LRU cache measured in
 * kilobytes. The second is a disk cache of files named by the URL's MD5 hex plus its extension.
 * The third is an HTTP download. getCachedBitmap checks memory and then disk on the calling
 * thread, while doInBackground checks memory and then downloads to disk, decodes and caches.
 * onPostExecute drops the URL from pendingTasks, caches a placeholder on failure and calls the
 * listener. appContext is dereferenced on every failed load, and cacheDirectory whenever free
 * space is low, so both need values first.
 */
package app.config;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import util.FileExtensions;

import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
    public static Application appContext; // Context
    public final String url;
    public static File cacheDirectory;

    public static final BitmapCache bitmapCache;
    public static final ConcurrentHashMap<String, BitmapLoadTask> pendingTasks = new ConcurrentHashMap<>();

    static {
        // Get the maximum available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // For example, a 256 MB heap gives maxMemory 262144 KB and a cache of 32768 KB, in the
        // same units that sizeOf returns.
        bitmapCache = new BitmapCache(cacheSize);
    }

    public BitmapLoadTask(String url) {
        this.url = url;
    }

    public static BitmapLoadTask getOrCreate(String url) {
        BitmapLoadTask task = pendingTasks.get(url);
        // A new task is returned without being put into pendingTasks.
        return (task == null) ? new BitmapLoadTask(url) : task;
    }

    synchronized public static boolean isPending(String url) {
        return pendingTasks.containsKey(url);
    }

    synchronized public static void cancelAll() {
        for (BitmapLoadTask task : pendingTasks.values()) {
            // Only running tasks are cancelled, but every entry is dropped from the map.
            if (task.getStatus() == Status.RUNNING)
                task.cancel(true);
        }
        pendingTasks.clear();
    }

    // 從 SD 快取圖片
    public static Bitmap getCachedBitmap(String url) {
        Bitmap bitmap = bitmapCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }

        // The disk file is found by the hex MD5 of the URL, so a null digest means no file can be
        // located.
        byte[] urlBytes = Utility.md5(url);
        String hex = (urlBytes == null) ? null : Utility.toHexString(urlBytes);
        if (hex == null) {
            return null;
        }

        String extension = FileExtensions.getExtension(url);
        File file = new File(cacheDirectory, app.util.Helpers.concatThree(hex, ".", extension));
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        // For example, a 1.3 MB file (1363148 bytes) divided by 524288 gives 2, so it decodes at
        // half width and height. Files under 512 KB give 0, which becomes 1, meaning full size.
        int n = (int) file.length() / (512 * 1024);
        options.inSampleSize = n == 0 ? 1 : n;
        bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap != null) {
            bitmapCache.put(url, bitmap);
        }
        return bitmap;
    }

    @Override
    public final Bitmap doInBackground(String... params) {
        // A memory hit returns without any network access.
        Bitmap bitmap = bitmapCache.get(params[0]);
        if (bitmap != null) {
            return bitmap;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Cancellation is checked before the body is read and before disk work starts, so
                // a cancelled task writes nothing.
                if (isCancelled()) return null;
                InputStream in = urlConnection.getInputStream();
                if (in == null) {
                    throw new Exception("InputStream null");
                }
                if (isCancelled()) return null;

                byte[] urlMd5Bytes = Utility.md5(params[0]);
                String urlMd5 = (urlMd5Bytes == null) ? null : Utility.toHexString(urlMd5Bytes);

                if (urlMd5 == null) {
                    return null;
                }
                long sdAvailable = Utility.availableStorageBytes();

                // If free space is below about 50 MB, delete the whole cache.
                if (sdAvailable < 52377600L && cacheDirectory.isDirectory()) {
                    String[] children = cacheDirectory.list();
                    for (String aChildren : children) {
                        (new File(cacheDirectory, aChildren)).delete();
                    }
                }

                String extension = FileExtensions.getExtension(params[0]);
                // The file is named from the same MD5 hex and extension that getCachedBitmap looks
                // up, so later cold reads find it.
                File file = new File(cacheDirectory, urlMd5 + "." + extension);
                file.getAbsolutePath();

                BufferedInputStream bis = new BufferedInputStream(in);
                // complete becomes true only after every byte is written and the file stream is
                // closed. Otherwise the finally block deletes the partial file, so the disk cache
                // doesn't keep a truncated image.
                boolean complete = false;
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] b = new byte[4096];
                        int read;
                        while ((read = bis.read(b)) > 0) {
                            fos.write(b, 0, read);
                        }
                    } finally {
                        fos.close();
                    }
                    complete = true;
                } finally {
                    bis.close();
                    if (!complete) {
                        file.delete();
                    }
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                int n = (int) file.length() / (512 * 1024);
                options.inSampleSize = n == 0 ? 1 : n;
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                bitmapCache.put(params[0], bitmap);
                return bitmap;
            } else {
                // A non-200 status becomes an exception, which the catch below turns into a null
                // result.
                throw new Exception("ResponseCode:" + responseCode);
            }
        } catch (Exception e) {
            String msg = params[0] + '\n' + e.getMessage();
            // Every failure path returns null, and onPostExecute then caches the placeholder.
            return null;
        } finally {
            // The connection is released on every exit, including the early returns for
            // cancellation.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    final public void start() {
        // An AsyncTask can run only once, so start does nothing for a task that is running or
        // finished.
        if (getStatus() != Status.PENDING) {
            return;
        }
        this.execute(url);
    }

    public BitmapLoadListener listener;

    @Override
    public void onPostExecute(Bitmap bitmap) {
        pendingTasks.remove(url);
        if (bitmap == null) {
            // The placeholder is cached under the URL, so later memory lookups return it instead
            // of retrying. The listener still receives null.
            Bitmap placeholder = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_image_black_24dp);
            BitmapLoadTask.bitmapCache.put(url, placeholder);
        }

        if (listener != null) {
            listener.onBitmapLoaded(url, bitmap);
        }
    }

    public interface BitmapLoadListener {
        public abstract void onBitmapLoaded(String key, Bitmap bitmap);
    }

    // Memory cache sized by the bitmaps' byte count in kilobytes.
    public static final class BitmapCache extends LruCache<String, Bitmap> {
        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public final int sizeOf(String key, Bitmap bitmap) {
            int rowBytes = bitmap.getRowBytes();
            // For example, a 100x200 ARGB_8888 bitmap has 400 row bytes, so it counts as
            // 200*400/1024 = 78 KB. Bitmaps under 1 KB count as 0.
            return bitmap.getHeight() * rowBytes / 1024;
        }
    }

}

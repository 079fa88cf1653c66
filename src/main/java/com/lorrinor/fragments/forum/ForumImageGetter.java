/*
 * Supplies images to Html.fromHtml by fetching each source URL synchronously over HTTP, decoding
 * the stream and scaling the bitmap to the editor size held by the task's fragment. It then wraps
 * the bitmap as a Drawable. Because the fetch blocks, getDrawable has to run off the main thread,
 * where Android forbids network access. Any failure is logged and returns null: a malformed URL, a
 * non-200 response, or an I/O or decode error.
 */
package com.lorrinor.fragments.forum;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.lorrinor.util.Utility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ForumImageGetter implements Html.ImageGetter {

    public final EditForumTopicFragment.LoadPostTask target;

    public ForumImageGetter(EditForumTopicFragment.LoadPostTask target) {
        this.target = target;
    }

    @Override
    public Drawable getDrawable(String source) {
        HttpURLConnection conn = null;
        try {
            BitmapFactory.Options options;
            URL url = new URL(source);
            conn = (HttpURLConnection)url.openConnection();
            int responseCode = conn.getResponseCode();
            // Only 200 is accepted. Any other status is turned into an exception, so it takes the
            // same log-and-null path as an I/O error.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("ResponseCode:" + responseCode);
            }
            InputStream ios = conn.getInputStream();
            if(ios != null) {
                options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap bitmap = BitmapFactory.decodeStream(ios, null, options);
                ios.close();
                // Scaling uses editorWidth and editorHeight from the fragment reached through the
                // task, so images are sized to the editor they will appear in.
                bitmap = Utility.resizeBitmap(bitmap, target.fragment.editorWidth, target.fragment.editorHeight);
                Resources rs = target.fragment.getContext().getResources();
                Drawable drawable = new BitmapDrawable(rs, bitmap);
                // A Drawable with empty bounds draws nothing, so the bounds are set to the
                // bitmap's intrinsic size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            } else {
                throw new Exception("InputStream null");
            }
        } catch (Exception e) {
            Log.w("ForumImageGetter", "Failed to load image", e);
            return null;
        } finally {
            // The connection is released on every path, including the early throws and decode
            // failures.
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
}

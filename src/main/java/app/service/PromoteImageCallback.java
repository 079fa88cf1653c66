/*
 * Receives a finished bitmap download and puts it into the banner's image view only when the
 * loaded url equals the banner's cover.
 */
package app.service;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.config.BitmapLoadTask;
import app.parser.BannerSectionReader.Banner;

public final class PromoteImageCallback implements BitmapLoadTask.BitmapLoadListener {
   public final Banner banner;
   public final ImageView imageView;

   public PromoteImageCallback(Banner promote, ImageView imageView) {
      this.banner = promote;
      this.imageView = imageView;
   }

   @Override
   public final void onBitmapLoaded(String url, Bitmap bitmap) {
      // Calls equals on banner.cover, which ServiceFragment only registers this callback for when
      // cover is non-null.
      if (banner.cover.equals(url)) {
         imageView.setImageBitmap(bitmap);
      }
   }
}

/*
 * Returns a drawable resource as PNG bytes. The resources are captured when the activity attaches.
 * The "Name" argument is then looked up as a drawable and rasterized if needed. The reply is a map
 * with the bytes under "Data" and a fixed "Scale" of 1.0, or null when no drawable matches.
 */
package app.auth;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import androidx.core.content.ContextCompat;

public final class ImageHandler extends BaseHandler {
    /**
     * Set only in onAttachedToActivity, and onMethodCall reads it, so calls must come after an
     * activity attaches.
     */
    public Resources resources;

    public ImageHandler(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        super.onAttachedToActivity(binding);
        this.resources = binding.getActivity().getResources();
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final var name = (String) call.argument("Name");
        // getIdentifier returns 0 when that package has no drawable with this name, and the next
        // line treats 0 as not found.
        final var resID = resources.getIdentifier(name, "drawable", "com.lorrinor");
        final var drawable = resID == 0 ? null : ContextCompat.getDrawable(getActivity(), resID);
        if (drawable == null) {
            result.success(null);
            return;
        }

        // A bitmap drawable gives its bitmap; any other drawable is drawn at its own size.
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, so each side is clamped to at least 1
            // pixel; for example, -1 by 24 gives a 1 by 24 bitmap.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        final var stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        final var byteArray = stream.toByteArray();
        final var resultMap = new HashMap<String, Object>();
        resultMap.put("Data", byteArray);
        resultMap.put("Scale", 1.0);
        result.success(resultMap);
    }
}

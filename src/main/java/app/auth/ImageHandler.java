package app.auth;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import app.listeners.DrawableLoader;

public final class ImageHandler extends BaseHandler {
    public Resources resources;

    public ImageHandler(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        super.onAttachedToActivity(binding);
        // resources is set only here; a call that arrives before attach fails at getIdentifier
        // with NullPointerException.
        this.resources = binding.getActivity().getResources();
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final var name = (String) call.argument("Name");
        // getIdentifier returns 0 when the package has no drawable with this name.
        final var resID = resources.getIdentifier(name, "drawable", "com.lorrinor");
        final var drawable = DrawableLoader.getDrawable(getActivity(), resID);
        if (drawable == null) {
            result.success(null);
            return;
        }

        // Only bitmap drawables are handled; any other drawable type throws ClassCastException.
        final var bitmap = ((BitmapDrawable) drawable).getBitmap();
        final var stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        final var byteArray = stream.toByteArray();
        final var resultMap = new HashMap<String, Object>();
        resultMap.put("Data", byteArray);
        resultMap.put("Scale", 1.0);
        result.success(resultMap);
    }
}

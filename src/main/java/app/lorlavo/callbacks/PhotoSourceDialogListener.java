/*
 * Acts on the photo source dialog. Item 0 opens the gallery picker for JPEG images with request
 * code 123. Any other item opens the camera with request code 124 and has it write into the app's
 * cache image file. Both results come back to the edit fragment's onActivityResult.
 */
package app.lorlavo.callbacks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lorrinor.fragments.lorlaVo.LorlaVoEditFragment;
import com.lorrinor.util.Utility;

public final class PhotoSourceDialogListener implements DialogInterface.OnClickListener {
    public final LorlaVoEditFragment editFragment;

    public PhotoSourceDialogListener(LorlaVoEditFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        Fragment frag = editFragment;
        if (which == 0) {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setType("image/jpeg");
            frag.startActivityForResult(pick, 123);
        } else {
            Context context = frag.getContext();
            // A detached fragment has no context, so the camera choice does nothing.
            if (context == null) return;
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When external storage is not mounted, no camera intent is sent.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                Uri outputFileUri = FileProvider.getUriForFile(context, "com.lorrinor.provider", Utility.getCacheImageFile(context));
                PackageManager packageManager = context.getPackageManager();
                // Each camera app that can handle the intent gets read and write access to the
                // URI, so it can store the photo there.
                for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(capture, PackageManager.MATCH_DEFAULT_ONLY)) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                capture.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                // Starts the camera only when some activity resolves the intent, which avoids
                // ActivityNotFoundException.
                if (capture.resolveActivity(frag.getContext().getPackageManager()) != null) {
                    frag.startActivityForResult(capture, 124);
                }
            }
        }
    }
}

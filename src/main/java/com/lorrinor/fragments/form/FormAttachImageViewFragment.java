/*
 * Shows one car form attachment as a zoomable image and lets the user rename it, share it or copy
 * it to the public picture folder. The edited attachment is reported back to the parent when the
 * screen stops. onCreate reads the attachment and its car from the arguments, which must happen
 * before onCreateView reads the attachment's name and id key. getImageFile and onCreateView look
 * up the image by the same rule: enabled attachments are searched only in the app's pictures
 * directory, and others are tried in the external cache first, then in pictures. When an enabled
 * attachment has no local file, SaveImageTask downloads it into pictures and shows it if the
 * request succeeds. A single tap toggles a fullscreen mode that hides the toolbar and the title
 * bar.
 */
package com.lorrinor.fragments.form;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.json.CarApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import app.model.CarItem;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import com.lorrinor.server.ServerException;


public class FormAttachImageViewFragment extends Fragment {

    public final class ImageTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // Each confirmed tap flips fullscreen. The toolbar follows the new state, and the
            // title bar fades to match.
            fullscreen = !fullscreen;
            NavigationActivity.setToolbarHidden(getActivity(), fullscreen, true);
            if (fullscreen) {
                // Hiding fades the title out over 150 ms and only then removes it from layout, so
                // the fade is seen before the space collapses.
                titleLayout.animate().alpha(0.0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        titleLayout.setVisibility(View.GONE);
                    }
                });
            } else {
                // The title is made visible before fading in; otherwise the alpha animation would
                // run on a view that is gone. The fade-in lasts 1000 ms.
                titleLayout.setVisibility(View.VISIBLE);
                titleLayout.animate().alpha(1.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        titleLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Returning true marks the tap as consumed.
            return true;
        }
    }

    public final class SaveImageTask extends ServerAsyncTask<CarItem, Integer> {

        /**
         * Set in request and read in deliverResult, so deliverResult relies on request having run
         * first.
         */
        public File outputFile = null;
        public File picturesDir = null;
        public CarItem attachmentToSave = null;

        public SaveImageTask(Context context) {
            super(context);
            // This is the same app-specific pictures directory that getImageFile and onCreateView
            // search, so a downloaded file is found there next time.
            picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        @Override
        public final ServerResponse request(ApiClient client, CarItem[] params) throws ServerException {
            // Only the first attachment passed to execute is downloaded. Its id key names the
            // file; for example, id key A12 gives A12.jpeg.
            attachmentToSave = params[0];
            String fileName = app.util.Helpers.appendTwo(new StringBuilder(),
                    attachmentToSave.idKey, ".jpeg");
            outputFile = new File(picturesDir, fileName);
            // The car id comes from the fragment's arguments, so carObject must be set before the
            // task runs.
            return CarApi.downloadAttachment(client, outputFile, carObject.id, params[0].idKey, false);
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse response) {
            // On failure the image view stays empty, and no message is shown from here.
            if (!success) return;
            ImageSource source = ImageSource.uri(outputFile.getPath());
            imageView.setImage(source);
        }
    }

    public CarItem attachment;
    public CarPropertyObject carObject;
    public EditText titleEdit;
    public LinearLayout titleLayout;
    public GestureDetector gestureDetector;
    public boolean fullscreen = false;
    public SubsamplingScaleImageView imageView;

    public final File getImageFile() {
        File folder = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photoFile = new File(folder, app.util.Helpers.appendTwo(
                new StringBuilder(), attachment.idKey, ".jpeg"));
        // For attachments that are not enabled, the cache copy wins. For example, if both
        // cache/A12.jpeg and pictures/A12.jpeg exist, the cache file is returned.
        if (!attachment.enabled) {
            folder = getContext().getExternalCacheDir();
            File cachePhotoFile = new File(folder, app.util.Helpers.appendTwo(
                    new StringBuilder(), attachment.idKey, ".jpeg"));
            if (cachePhotoFile.exists()) {
                return cachePhotoFile;
            } else if (!photoFile.exists()) {
                return null;
            }
            return photoFile;
        }
        // Enabled attachments are never looked up in the cache, and null means no local file
        // exists.
        if (photoFile.exists()) return photoFile;
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The arguments must carry both entries, because onCreateView reads attachment fields
            // without a null check.
            attachment = (CarItem) args.getSerializable("CarFormAttachment");
            carObject = (CarPropertyObject) args.getSerializable("CarObject");
        }
        // Needed so that onCreateOptionsMenu is called and the share and download items appear.
        setHasOptionsMenu(true);
        // The detector is created once and is fed every touch on the image by the listener set in
        // onCreateView.
        gestureDetector = new GestureDetector(getContext(), new ImageTapListener());
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fm_form_attach_image_view, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fm_form_attach_image_view, container, false);
        titleLayout = view.findViewById(R.id.title_layout);

        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setTitle(R.string.attach_image);

        titleEdit = view.findViewById(R.id.title);
        titleEdit.setText(attachment.name);

        imageView = view.findViewById(R.id.image_view);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When this returns true, the image view's own touch handling is skipped for that
                // event.
                return gestureDetector.onTouchEvent(event);
            }
        });
        File folder = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        ImageSource source = null;
        File photoFile = new File(folder, app.util.Helpers.appendTwo(
                new StringBuilder(), attachment.idKey, ".jpeg"));
        // Same lookup rule as getImageFile. It is repeated here because the enabled-but-missing
        // case starts a download instead of giving up.
        if (!attachment.enabled) {
            folder = getContext().getExternalCacheDir();
            File cachePhotoFile = new File(folder, app.util.Helpers.appendTwo(
                    new StringBuilder(), attachment.idKey, ".jpeg"));
            if (cachePhotoFile.exists()) source = ImageSource.uri(cachePhotoFile.getPath());
            else if (photoFile.exists()) source = ImageSource.uri(photoFile.getPath());
        } else {
            if (photoFile.exists()) {
                source = ImageSource.uri(photoFile.getPath());
            } else {
                SaveImageTask task = new SaveImageTask(getContext());
                // The task sets the image later in deliverResult, so source stays null here.
                task.execute(attachment);
            }
        }
        // A disabled attachment with no file in either folder leaves the view empty.
        if (source != null) imageView.setImage(source);

        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                Context context = getContext();
                if (context != null) {
                    File imageFile = getImageFile();
                    // A missing file shows an alert instead of starting a share.
                    if (imageFile == null) {
                        Utility.showResourceDialog(R.string.alert_file_not_exist, context);
                        break;
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpeg");

                    SimpleDateFormat dateFormat = Utility.localDateFormat;
                    // Other apps receive a FileProvider content URI instead of a file path. The
                    // authority string must match the app's provider configuration, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(context, "com.lorrinor.provider", imageFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    String title = "檔案分享";
                    sendIntent.putExtra(Intent.EXTRA_TITLE, title);
                    startActivity(sendIntent);
                }
                break;
            }
            case R.id.download: {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    int permissionCheck = PermissionChecker.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // Without write permission, the request dialog is shown and nothing is copied.
                    // The user has to choose download again after granting.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(activity, permissions, 0);
                        break;
                    }
                    File imageFile = getImageFile();
                    if (imageFile == null) {
                        Utility.showResourceDialog(R.string.alert_file_not_exist, getContext());
                        break;
                    }
                    // Copies go to a named subfolder of the public DCIM directory, which is
                    // created on first use.
                    File folder = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM), "iKnow99");
                    if (!folder.exists()) folder.mkdirs();
                    File photoFile = new File(folder, app.util.Helpers.appendTwo(
                            new StringBuilder(), attachment.idKey, ".jpeg"));

                    ProgressDialog processDialog = null;
                    try {
                        processDialog = new ProgressDialog(getContext());
                        processDialog.setCancelable(false);
                        processDialog.setMessage(getResources().getString(R.string.downloading));
                        processDialog.show();

                        // The file is copied in 8 KB chunks. read returns -1 at end of file, and
                        // only the bytes actually read are written, so a last partial chunk of,
                        // say, 3000 bytes is written exactly.
                        byte[] buffer = new byte[8192];
                        // try-with-resources closes both streams even when a read or write throws.
                        try (FileInputStream fileInputStream = new FileInputStream(imageFile);
                             FileOutputStream outputStream = new FileOutputStream(photoFile)) {
                            int readBytes;
                            while ((readBytes = fileInputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, readBytes);
                            }
                        }
                        Context appContext = activity.getApplicationContext();

                        // Let the media scanner pick up the copied image.
                        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        mediaScanIntent.setData(Uri.fromFile(photoFile));
                        // Broadcasting the file URI asks the media scanner to index the copy so
                        // that it can show up in gallery apps.
                        appContext.sendBroadcast(mediaScanIntent);

                        processDialog.dismiss();

                        Utility.showResourceDialog(R.string.download_complete, activity);
                    } catch (IOException e) {
                        // Any IOException from opening or copying the file shows the failure
                        // message instead of the completion one.
                        Utility.showResourceDialog(R.string.download_failed, activity);
                    } finally {
                        // The finally block dismisses the dialog on both paths; on success it was
                        // already dismissed once above.
                        if (processDialog != null) {
                            processDialog.dismiss();
                        }
                    }
                }
                break;
            }
            default:
                // Unhandled items return false so that other menu handlers can process them.
                return false;
        }
        return true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leading and trailing spaces are dropped, and a blank title is stored as null. For
        // example, "  Receipt " becomes "Receipt" and "   " becomes null.
        String title = titleEdit.getText().toString();
        if (title.trim().isEmpty()) attachment.name = null;
        else attachment.name = title.trim();

        // Hand the edited attachment back to the parent fragment.
        Bundle result = new Bundle();
        result.putSerializable("CarFormAttachment", attachment);
        // The parent fragment manager delivers this bundle to whichever listener is registered for
        // the FormAttachImageBundle key.
        getParentFragmentManager().setFragmentResult("FormAttachImageBundle", result);

        // Fullscreen is reset and the toolbar shown again, so the next screen does not inherit a
        // hidden toolbar.
        fullscreen = false;
        NavigationActivity.setToolbarHidden(getActivity(), false, true);
    }
}

/*
 * Runs the attachment grid of a form: an item tap either starts adding a photo, opens the viewer
 * screen or removes the photo, depending on what was tapped and the current mode, and the
 * delete-mode button flips the mode. The photo pickers and the permission request are started on
 * the fragment, so their results and answers reach the fragment rather than this holder.
 */
package app.form;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.form.CarFormFragment;

import java.io.File;

import app.model.CarItem;
import app.util.AttachmentAdapter;

/**
 * Photo row of a form: a grid of the attachments with an add tile last. The add tile picks a JPEG
 * from the gallery (request 999) or takes one with the camera (request 998, into the cache file
 * iknow99.jpeg); a tap on a photo opens the viewer, or removes it in delete mode (mode 1).
 */
public final class PhotoAttachmentViewHolder extends RecyclerView.ViewHolder
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    public final CarFormFragment fragment;
    public final GridView gridView;
    /**
     * Null until a caller sets it; setMode then only records the mode, and item taps need it set.
     */
    public AttachmentAdapter attachmentAdapter;
    public int mode = 0;

    public PhotoAttachmentViewHolder(View v, CarFormFragment f) {
        super(v);
        fragment = f;
        gridView = v.findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this);
        ImageButton deleteMode = v.findViewById(R.id.delete_mode);
        deleteMode.setOnClickListener(this);
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (attachmentAdapter != null) {
            // The adapter gets the new flag and redraws every tile with it.
            attachmentAdapter.cleanMode = mode == 1;
            attachmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles: 1 goes to 0, and 0 or any other value goes to 1.
        setMode(mode == 1 ? 0 : 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item stands for the add tile.
        CarItem item = (CarItem) attachmentAdapter.getItem(position);
        if (item == null) {
            // Storage is asked for only up to Android 10; the answer comes back to the fragment.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Returning here means the source dialog appears only if onPermissionGranted is
                // called later.
                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
            onPermissionGranted();
        } else if (mode == 1) {
            // The item leaves both the list and the key map so the two stay in step; the add tile
            // is null and never reaches this branch.
            attachmentAdapter.attachments.remove(item);
            attachmentAdapter.attachmentsByKey.remove(item.idKey);
            attachmentAdapter.notifyDataSetChanged();
        } else {
            Bundle args = new Bundle();
            // The viewer screen gets the car and the tapped attachment as Serializable arguments.
            args.putSerializable("CarObject", fragment.car);
            args.putSerializable("CarFormAttachment", item);
            NavigationActivity.navigateFromFragment(fragment, R.id.form_attach_image_view, args);
        }
    }

    /**
     * Offers the two sources of a new photo.
     */
    public void onPermissionGranted() {
        // The order of this array fixes the meaning of which: 0 is the gallery, anything else the
        // camera.
        String[] sources = {fragment.getString(R.string.take_photo_form_gallery), fragment.getString(R.string.take_photo_form_camera)};
        new AlertDialog.Builder(fragment.requireContext())
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            // Only JPEG content is offered by the picker.
                            intent.setType("image/jpeg");
                            fragment.startActivityForResult(intent, 999);
                        } else {
                            // The camera writes into one fixed cache file, so each new capture
                            // replaces the previous one; the file is shared through the
                            // FileProvider authority, and the flag grants the camera app write
                            // access to that URI.
                            File file = new File(fragment.requireContext().getExternalCacheDir(), "iknow99.jpeg");
                            Uri uri = FileProvider.getUriForFile(fragment.requireContext(), "com.lorrinor.provider", file);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            fragment.startActivityForResult(intent, 998);
                        }
                    }
                }).show();
    }
}

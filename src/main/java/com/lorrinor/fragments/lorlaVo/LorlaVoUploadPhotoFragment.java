/*
 * Shows a car's photos in a draggable grid and lets the user add JPEG photos from the gallery or
 * camera, select and delete photos, and upload each new photo to the server. Tapping the add cell
 * opens a source chooser, and the picked image comes back through onActivityResult to
 * PhotoAdapter.importPhoto. importPhoto writes a 320x256 thumbnail and a resized copy, both named
 * by a fresh UUID, into the external cache, then starts UploadPhotoTask. Only when the upload
 * succeeds is the returned ImageAttachment appended to photos. The fragment fields photos,
 * selectMode and itemSize are read by the adapter, the view holders and the tasks, and onStop
 * hands photos back through a fragment result.
 */
package com.lorrinor.fragments.lorlaVo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseFragment;
import app.config.BitmapLoadTask;
import app.json.RequestWriter;
import app.json.ServerApi;
import app.net.ApiClient;
import app.net.ImageAttachment;
import app.parser.SaleCarDetailReader;
import app.parser.CarPhotoDetailReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;
import app.util.Helpers;
import swipe.MovableAdapter;
import swipe.ReorderCallback;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.ViewPagerGalleriesFragment;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.CircleImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.lorrinor.server.ServerException;

public class LorlaVoUploadPhotoFragment extends BaseFragment {

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final int SELECT_PHOTO = 123;
    private static final int TAKE_PHOTO = 124;
    /**
     * Square cell edge in pixels, set in onCreateView before the adapter builds any cell, and read
     * by onCreateViewHolder.
     */
    public int itemSize = 0;
    public int itemMargin = 0;

    public PhotoAdapter adapter;
    public ReorderCallback selectionState;
    /**
     * The order matters: AddImageViewHolder treats chooser index 0 as gallery and any other index
     * as camera.
     */
    public String[] sourceOptions = null;

    /**
     * Ordered photo list shared by the adapter, the view holders and UploadPhotoTask. Adapter
     * positions below photos.size() map directly onto its indexes.
     */
    public ArrayList<ImageAttachment> photos;
    public long carId = 0;
    /**
     * When true, taps toggle selection, dragging is disabled, the add cell is hidden and the
     * delete button is shown.
     */
    public boolean selectMode = false;
    public Button deleteButton;
    public TextView hintText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // If the fragment has no arguments, photos stays null and carId stays 0.
            photos = args.getParcelableArrayList("List");
            carId = args.getLong("CarId");
        }

        sourceOptions = new String[]{
                getString(R.string.take_photo_form_gallery),
                getString(R.string.take_photo_form_camera)
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so that only this fragment's items appear, and the
        // select item's title reflects the current mode.
        menu.clear();
        inflater.inflate(R.menu.fm_upload_lorlavo_photo, menu);
        menu.findItem(R.id.select).setTitle(selectMode ? R.string.done : R.string.select);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fm_lorlavo_upload_photo, container, false);
        hintText = view.findViewById(R.id.long_press);
        // Each newly created view starts in reorder mode. This matches the default visibility of
        // the delete button and the hint.
        selectMode = false;

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            NavigationActivity.setTitleRes(getActivity(), R.string.sale_car_info);

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // One density-independent pixel converted to pixels, used as the margin on every side
            // of each cell.
            itemMargin = (int) (1 * activity.getResources().getDisplayMetrics().density);

            // Landscape uses 8 columns and portrait uses 4. For example, a 1080 px wide portrait
            // screen at density 3 gives a margin of 3 and itemSize = 1080 / 4 - 3 = 267.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 8);
                recyclerView.setLayoutManager(gridLayoutManager);
                itemSize = dm.widthPixels / gridLayoutManager.getSpanCount() - itemMargin;
            } else {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 4);
                recyclerView.setLayoutManager(gridLayoutManager);
                itemSize = dm.widthPixels / gridLayoutManager.getSpanCount() - itemMargin;
            }

            // The ReorderCallback drives drag reordering through the adapter's moveItem. Its
            // canMove flag is flipped whenever select mode toggles.
            selectionState = new ReorderCallback();
            new ItemTouchHelper(selectionState).attachToRecyclerView(recyclerView);

            adapter = new PhotoAdapter(activity);
            recyclerView.setAdapter(adapter);
        }

        // Deletion acts on whatever adapter.selectedPositions currently holds.
        deleteButton = view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.deleteSelectedItems();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.select) {
            // Dragging is allowed only outside select mode. Switching menu visibility off and back
            // on makes the host rebuild the options menu, so onCreateOptionsMenu swaps the title
            // between select and done.
            selectMode = !selectMode;
            selectionState.canMove = !selectMode;
            setMenuVisibility(false);
            setMenuVisibility(true);

            deleteButton.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            hintText.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            // The selection is emptied on every toggle, so each select session starts blank.
            // notifyDataSetChanged also recomputes getItemCount, which shows or hides the add
            // cell.
            adapter.selectedPositions.clear();
            adapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks and captures are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == SELECT_PHOTO) {
            // A gallery pick returns the image as a URI in the result intent's data.
            Uri selectedImage = data.getData();
            adapter.importPhoto(selectedImage);
        } else if (requestCode == TAKE_PHOTO) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            // The camera wrote into the file from Utility.getCacheImageFile, which was passed as
            // EXTRA_OUTPUT, so that same file is read back instead of the intent data.
            File imageFile = Utility.getCacheImageFile(context);
            Uri selectedImage = Uri.fromFile(imageFile);
            adapter.importPhoto(selectedImage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.upload_photo);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // hand the current photo list back to the parent
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("List", photos);
        bundle.putLong("CarId", carId);
        // The parent must listen under this exact key to receive the list and car id.
        getParentFragmentManager().setFragmentResult("LorlaVoUploadPhotoFragment", bundle);
    }

    /**
     * Asks the server to delete photos of one car by their file names. The static cacheDir is
     * filled from the first context passed in and then shared by every instance.
     */
    public static final class DeletePhotosTask extends ServerAsyncTask<String, Integer> {
        public static File cacheDir;
        public final long carId;

        public DeletePhotosTask(Context context, long carId) {
            super(context);

            if (cacheDir == null) {
                cacheDir = context.getExternalCacheDir();
            }

            this.carId = carId;
        }

        @Override
        public final ServerResponse request(ApiClient api, String[] params) throws ServerException {
            // Each param is an ImageAttachment fileName collected by deleteSelectedItems. All of
            // them go in a single JSON body.
            String[] s3Keys = params;

            long carId = this.carId;

            HttpURLConnection conn = null;
            try {
                RequestWriter writer = new ServerApi();
                writer.writeDeleteKeys(s3Keys);

                String route = "LorlaVo?M=DeletePhotos&CarId=" + carId;
                conn = api.postJson(route, writer, true);

                InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                // The reader consumes the response before the stream is closed, and the connection
                // is disconnected in finally on every path.
                SaleCarDetailReader reader = new SaleCarDetailReader(inputStream);
                inputStream.close();
                return reader;
            } catch (IOException e) {
                // Any I/O failure is reported to ServerAsyncTask as a ServerException with code
                // -10.
                throw new ServerException(-10);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Uploads one cached JPEG for a car, then appends the server's photo record to the fragment's
     * list through the adapter.
     */
    public static final class UploadPhotoTask extends ServerAsyncTask<String, Integer> {
        public static File cacheDir;
        public final long carId;
        public final PhotoAdapter adapter;
        public String photoName;

        public UploadPhotoTask(Context context, long carId, PhotoAdapter adapter) {
            super(context);

            if (cacheDir == null) {
                cacheDir = context.getExternalCacheDir();
            }

            this.carId = carId;
            this.adapter = adapter;
        }

        @Override
        public final ServerResponse request(ApiClient api, String[] params) throws ServerException {
            // params[0] is the UUID produced by importPhoto. The file <uuid>.jpeg is the resized
            // copy that importPhoto wrote into the external cache.
            photoName = params[0];

            File imageFile = new File(cacheDir, photoName + ".jpeg");
            long carId = this.carId;
            String photoName = this.photoName;

            HttpURLConnection conn = null;
            try {
                // The whole file is buffered in memory in 4 KB chunks, because the request API
                // takes a byte array body.
                byte[] b = new byte[4096];
                FileInputStream is = new FileInputStream(imageFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for (int i; (i = is.read(b)) > 0; ) {
                    bos.write(b, 0, i);
                }
                is.close();

                // The UUID is sent in the query string alongside the car id, and the JPEG bytes
                // form the request body.
                String route = "LorlaVo?M=UploadPhoto&CarId=" + carId + "&UUID=" + photoName;
                conn = api.executeRequest(route, "image/jpeg;charset=utf-8", bos.toByteArray(), true);

                InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                CarPhotoDetailReader reader = new CarPhotoDetailReader(inputStream);
                inputStream.close();
                return reader;
            } catch (IOException e) {
                e.printStackTrace();
                throw new ServerException(-10);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void deliverResult(boolean success, ServerResponse result) {
            // On failure nothing is added to photos, so the grid never shows that photo even
            // though its cache files exist.
            if (!success) {
                return;
            }

            if (result instanceof CarPhotoDetailReader) {
                ImageAttachment photo = ((CarPhotoDetailReader) result).photo;
                // The grid grows here, after the server confirms, and not when the user picks the
                // image. The new photo always goes to the end.
                adapter.getFragment().photos.add(photo);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lays out one cell per photo followed by an optional add cell, and implements drag
     * reordering, thumbnail loading, importing and deleting. Being an inner class, it reads the
     * fragment's photos, selectMode, itemSize and carId directly.
     */
    public final class PhotoAdapter extends MovableAdapter implements BitmapLoadTask.BitmapLoadListener {
        public final File cacheDir;
        public final Context context;
        public final LayoutInflater inflater;
        /**
         * Holds adapter positions, not photo identities, so it is cleared on every mode toggle.
         */
        public final HashSet<Integer> selectedPositions = new HashSet<>();
        /**
         * Maps a BitmapLoadTask key (directory/fileName_small.jpeg) to the photo's fileName, so
         * onBitmapLoaded knows which local thumbnail file to write.
         */
        public final HashMap<String, String> pendingNames = new HashMap<>();

        public PhotoAdapter(FragmentActivity activity) {
            this.context = activity;
            this.inflater = LayoutInflater.from(activity);
            this.cacheDir = activity.getExternalCacheDir();
        }

        LorlaVoUploadPhotoFragment getFragment() {
            return LorlaVoUploadPhotoFragment.this;
        }

        @Override
        public void onBitmapLoaded(String bitmapName, Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }

            String photoName = pendingNames.get(bitmapName);

            try {
                File thumbFile = new File(cacheDir, photoName + "_small.jpeg");
                {
                    FileOutputStream fos = new FileOutputStream(thumbFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            notifyDataSetChanged();
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(photos, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(photos, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Checks the picked image (resolvable path, jpeg/jpg extension, existing file, at most 10
         * MiB, enough free space). It then writes a thumbnail and a resized copy and starts the
         * upload. Each rejection shows a dialog and returns before any file is written.
         */
        public void importPhoto(Uri selectedImage) {
            String selectedImagePath = null;
            Context context = this.context;
            try {
                // OutOfMemoryError is caught separately so that it shows the size-limit message
                // instead of the bad-URL one.
                selectedImagePath = Utility.getFilePathFromUri(context, selectedImage);
            } catch (OutOfMemoryError e) {
                Utility.showResourceDialog(R.string.alert_over_image_limit, context);
                return;
            } catch (Exception e) {
                Utility.showResourceDialog(R.string.alert_wrong_url, context);
                return;
            }

            if (selectedImagePath == null) {
                Utility.showResourceDialog(R.string.alert_wrong_url, context);
                return;
            }

            // "/a/IMG.JPG" yields "jpg". A path with no dot, or only a leading dot, yields "" and
            // is rejected.
            int dotIndex = selectedImagePath.lastIndexOf(".");
            String ext = (dotIndex > 0 ? selectedImagePath.substring(dotIndex + 1) : "").toLowerCase();
            if (!"jpeg".equals(ext) && !"jpg".equals(ext)) {
                Utility.showResourceDialog(R.string.alert_only_support_jpeg, context);
                return;
            }

            File imageFile = new File(selectedImagePath);
            if (!imageFile.exists()) {
                Utility.showTextDialog(context, "沒有發現圖片檔案，請確認！");
                return;
            } else if (imageFile.length() > 10485760L) {
                Utility.showResourceDialog(R.string.alert_over_image_limit, context);
                return;
            } else if (imageFile.length() + 1024 * 1024 >= Utility.availableStorageBytes()) {
                Utility.showResourceDialog(R.string.alert_external_space_not_enough,
                        context);
                return;
            }

            File cacheDir = context.getExternalCacheDir();
            // This UUID names both cache files and later becomes the UUID query parameter of the
            // upload.
            String photoName = Utility.generateUuid();
            File targetFile = new File(cacheDir, Helpers.concatTwo(photoName, ".jpeg"));
            File thumbFile = new File(cacheDir, Helpers.concatTwo(photoName, "_small.jpeg"));
            try {
                String srcFilePath = imageFile.getPath();
                // 製作縮圖
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
                    // A null decode means the file is not a readable image, so it gets the
                    // JPEG-only message.
                    if (bitmap == null) {
                        Utility.showResourceDialog(R.string.alert_only_support_jpeg, context);
                        return;
                    }

                    // Center-crops the largest region with a 320:256 ratio and scales it to
                    // 320x256. Width is fitted first. If the height needed then exceeds the
                    // image's height, height is fitted instead and the width is cropped.
                    int thumbWidth = 320, thumbHeight = 256;
                    {
                        float width = bitmap.getWidth(), height = bitmap.getHeight();
                        float scaleWidth = (float) thumbWidth / width,
                                scaleHeight = scaleWidth;
                        float origTHeight = thumbHeight / scaleWidth, origTWidth = width;
                        // For 4000x3000: the first scale is 0.08 and needs 3200 rows, which is
                        // more than 3000. So the scale becomes 256/3000, about 0.0853, the crop
                        // becomes about 3750x3000 and x = 125, y = 0. For 3000x4000 the first
                        // scale holds, the crop is 3000x2400 and y = 800.
                        if (thumbHeight / scaleWidth > height) {
                            scaleWidth = (float) thumbHeight / height;
                            scaleHeight = scaleWidth;
                            origTWidth = thumbWidth / scaleWidth;
                            origTHeight = height;
                        }

                        int x = (int) (width - origTWidth) / 2, y = (int) (height
                                - origTHeight) / 2;
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);

                        // The matrix scales the cropped region during the copy, so the result
                        // comes out at roughly 320x256.
                        bitmap = Bitmap.createBitmap(bitmap, x, y, (int) origTWidth, (int) origTHeight, matrix, true);
                        bitmap.getWidth();
                        bitmap.getHeight();
                    }

                    FileOutputStream fos = new FileOutputStream(thumbFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                }

                {
                    // The original is decoded a second time and passed to Utility.scaleBitmapToFit
                    // with a 1920 by 1920 bound. The result is stored as <uuid>.jpeg, which is the
                    // file UploadPhotoTask sends.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
                    bitmap = Utility.scaleBitmapToFit(bitmap, 1920, 1920);
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                }

            } catch (OutOfMemoryError e) {
                Utility.showResourceDialog(R.string.alert_over_image_limit, context);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Utility.showResourceDialog(R.string.alert_wrong_url, context);
                return;
            }

            String srcFilePath = targetFile.getPath();
            // The upload runs asynchronously, and the grid changes only when
            // UploadPhotoTask.deliverResult succeeds.
            new UploadPhotoTask(context, carId, this).execute(photoName);
        }

        @Override
        public int getItemCount() {
            // The add cell is appended only while there are fewer than 20 photos and select mode
            // is off. For example, 5 photos give 6 cells and 20 photos give 20.
            return photos.size() < 20 && !selectMode ? photos.size() + 1 : photos.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a photo. Type 0 is the add cell, which can only sit at position
            // photos.size().
            return position < photos.size() ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = this.inflater;
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.grid_view_add_image, parent, false);
                // Both cell kinds get the same square size and margin, so the grid stays uniform.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
                layoutParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
                view.setLayoutParams(layoutParams);

                holder = new AddImageViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.grid_view_image, parent, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
                layoutParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
                view.setLayoutParams(layoutParams);

                holder = new ImageViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ImageViewHolder) {
                ImageAttachment photo = photos.get(position);
                // Thumbnail lookup order is: memory cache, then local <fileName>_small.jpeg, then
                // a download from the photo's directory.
                Bitmap cachedBitmap = BitmapLoadTask.getCachedBitmap(photo.fileName);

                if (cachedBitmap == null) {
                    File thumbFile = new File(context.getExternalCacheDir(), photo.fileName + "_small.jpeg");
                    if (thumbFile.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        cachedBitmap = BitmapFactory.decodeFile(thumbFile.getPath(), options);
                        BitmapLoadTask.bitmapCache.put(photo.fileName, cachedBitmap);
                    } else {
                        String key = photo.directory + "/" + photo.fileName + "_small.jpeg";

                        pendingNames.put(key, photo.fileName);
                        // Skips starting another download when one for the same key is already
                        // running, for example when a cell is rebound several times.
                        if (!BitmapLoadTask.isPending(key)) {
                            BitmapLoadTask task = new BitmapLoadTask(key);
                            task.listener = this;
                            task.start();
                        }
                    }
                }

                // Check marks appear only in select mode. Stale positions left in the set are
                // ignored outside it.
                boolean isSelected = selectMode ? selectedPositions.contains(position) : false;

                ImageViewHolder imageHolder = (ImageViewHolder) holder;
                CircleImageView image = imageHolder.image;
                if (cachedBitmap != null) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(cachedBitmap);
                } else {
                    // Until a thumbnail exists, the cell shows a camera icon fitted inside it.
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setImageResource(R.drawable.ic_camera_alt_black_24dp);
                }

                imageHolder.checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

        }

        /**
         * Removes the selected photos locally, deletes their cache files and sends one delete
         * request for all their file names.
         */
        private void deleteSelectedItems() {
            ArrayList<Integer> selectedPositions = new ArrayList<>(this.selectedPositions);
            Collections.sort(selectedPositions);
            // Removing in descending order keeps the lower indexes valid. For example, with {1,3}
            // selected, index 3 is removed before index 1.
            Collections.reverse(selectedPositions);

            Context context = this.context;
            File cacheDir = context.getExternalCacheDir();

            ArrayList<String> s3Keys = new ArrayList<>();
            for (Integer index : selectedPositions) {
                ImageAttachment attch = photos.get(index);
                s3Keys.add(attch.fileName);

                File file = new File(cacheDir, attch.fileName + ".jpeg");
                if (file.exists()) {
                    file.delete();
                }

                file = new File(cacheDir, attch.fileName + "_small.jpeg");
                if (file.exists()) {
                    file.delete();
                }

                // intValue() picks remove-by-index rather than remove-by-object.
                photos.remove(index.intValue());

                this.selectedPositions.remove(index);
                notifyItemRemoved(index);
            }

            // A request is sent only when at least one photo was selected. The local list and
            // files are already changed before the server answers.
            if (s3Keys.size() > 0) {
                String[] args = new String[s3Keys.size()];
                for (int i = 0; i < s3Keys.size(); i++) {
                    args[i] = s3Keys.get(i);
                }
                new DeletePhotosTask(context, carId).execute(args);
            }
        }
    }

    /**
     * Holds a photo cell. A tap toggles selection in select mode, and otherwise opens the gallery
     * viewer.
     */
    public final class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final CircleImageView image;
        public final ImageView checkIcon;

        public ImageViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            image = view.findViewById(R.id.image);
            checkIcon = view.findViewById(R.id.check_icon);
        }

        @Override
        public void onClick(View v) {
            // The current adapter position is used so that the tap matches the cell's place after
            // drags and removals.
            int position = getAdapterPosition();
            if (selectMode) {
                if (adapter.selectedPositions.contains(position)) {
                    adapter.selectedPositions.remove(position);

                } else {
                    adapter.selectedPositions.add(position);
                }
                adapter.notifyDataSetChanged();
            } else {
                // The viewer receives every photo's file path in list order, plus the index of the
                // tapped photo.
                ArrayList<String> list = new ArrayList<>();
                for (ImageAttachment attach : photos) {
                    list.add(attach.getFilePath());
                }

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("Photos", list);
                bundle.putInt("Position", position);
                NavigationActivity.navigateFromFragment(LorlaVoUploadPhotoFragment.this,
                        R.id.view_pager_galleries, bundle);
            }
        }
    }

    public final class AddImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddImageViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Nothing opens when Utility.requestStoragePermission reports false.
            if (!Utility.requestStoragePermission(v.getContext())) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setItems(sourceOptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images
                                .Media.EXTERNAL_CONTENT_URI);
                        // Limiting the picker to image/jpeg matches the jpeg-only check in
                        // importPhoto.
                        photoPickerIntent.setType("image/jpeg");
                        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                    } else {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }

                        if (!Utility.requestCameraPermission(context)) {
                            return;
                        }

                        Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String state = Environment.getExternalStorageState();
                        // The capture is set up only when external storage is mounted, because the
                        // output file lives in the cache directory.
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            File imageFile = Utility.getCacheImageFile(context);
                            // The FileProvider URI points to the same file that onActivityResult
                            // reopens for TAKE_PHOTO.
                            Uri imageUri = FileProvider.getUriForFile(context, "com.lorrinor.provider", imageFile);

                            PackageManager packageManager = context.getPackageManager();
                            List<ResolveInfo> list = packageManager.queryIntentActivities(photoPickerIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            // Every activity that can handle the capture intent gets read and
                            // write access to the output URI, whichever one the user ends up
                            // choosing.
                            for (ResolveInfo resolveInfo : list) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                getContext().grantUriPermission(packageName, imageUri, Intent
                                        .FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                            ComponentName name = photoPickerIntent.resolveActivity(getContext().getPackageManager());
                            // The camera is launched only if some activity can resolve the intent.
                            // Otherwise the tap does nothing.
                            if (name != null) {
                                startActivityForResult(photoPickerIntent, TAKE_PHOTO);
                            }
                        }
                    }
                }
            });
            builder.create().show();
        }
    }
}

/*
 * Backs a grid of a car record's JPEG attachments, with one extra tile at the end for adding an
 * image. addImage checks a picked file against type, account verification, size, device space and
 * server quota. It then writes a 512-pixel-bounded thumbnail and a byte copy of the original into
 * the external cache directory and appends a new item. getView takes each thumbnail from the
 * in-memory bitmap cache or from a saved small file in the pictures directory; otherwise it starts
 * one ImageDownloadTask per key, whose result refills the cache and redraws the grid. Status dots
 * and text report download, upload and size state.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import app.account.UserAccount;
import app.config.BillingStoreInstance;
import app.config.ConfigClient;
import app.json.CarApi;
import app.model.CarItem;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

/**
 * A adapter to handler with images
 */

public final class AttachmentAdapter extends BaseAdapter {
    /**
     * View type ids returned by getItemViewType: Image for attachment tiles, Add for the single
     * last tile.
     */
    private static final int Image = 0;
    private static final int Add = 1;

    public final CarPropertyObject car;
    public final ArrayList<CarItem> attachments;
    /**
     * Index of attachments by idKey; when a key repeats, only the last item with that key is kept.
     */
    public final HashMap<String, CarItem> attachmentsByKey;
    /**
     * getView and ImageDownloadTask look for and store downloaded thumbnails here, while addImage
     * writes into the external cache directory.
     */
    public final File picturesDir;
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Bytes of images added through addImage since construction. It starts at zero, so items
     * passed to the constructor do not count toward the quota check.
     */
    public int totalSize = 0;
    public UserAccount quota;
    /** The store purchases, set by the form. */
    public BillingStoreInstance.PurchaseInfo purchaseInfo;
    /**
     * When true, every image tile shows the clean icon.
     */
    public boolean cleanMode = false;
    /**
     * Set by the first no-connection dialog in getView, so that dialog appears at most once per
     * adapter.
     */
    public boolean warnedNoConnect = false;
    public final BitmapCache bitmapCache;
    /**
     * One download task per idKey. Finished tasks stay here, so this adapter downloads a key at
     * most once and does not retry a failed one.
     */
    public final HashMap<String, ImageDownloadTask> downloads = new HashMap<>();

    /**
     * Keeps at most one decimal and drops a trailing zero, so 2048 bytes shows as 2KB and 1536
     * bytes as 1.5KB.
     */
    public final DecimalFormat format = new DecimalFormat("#.#");

    public AttachmentAdapter(Context context, CarPropertyObject car, ArrayList<CarItem> attachments) {
        this.context = context;
        this.car = car;
        this.inflater = LayoutInflater.from(context);
        this.picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        this.quota = ConfigClient.instance.getUserInfo();
        // cleanup cache dir
        File cache = context.getExternalCacheDir();
        // Every file in the external cache directory is deleted, including images that an earlier
        // adapter copied there in addImage.
        if (cache != null) {
            for (String filename : cache.list()) {
                File file = new File(cache, filename);
                file.delete();
            }
        }


        // The caller's list is copied, so adding images leaves it unchanged.
        this.attachments = new ArrayList<>(attachments);
        this.attachmentsByKey = new HashMap<>();

        for (CarItem attachment : this.attachments) {
            attachmentsByKey.put(attachment.idKey, attachment);
        }

        // BitmapCache measures entries in bytes, so the budget is one eighth of the maximum heap,
        // e.g. 32 MiB for a 256 MiB heap.
        final int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
        this.bitmapCache = new BitmapCache(cacheSize);
    }

    /**
     * Checks run in a fixed order: unresolvable path, non-JPEG extension, unverified account, file
     * over 10 MiB, device space below the file size plus 1 MiB, then server quota. Each failure
     * shows one dialog and returns without changing the adapter. Only when all checks pass is the
     * image decoded and stored.
     */
    public void addImage(Uri uri) {
        String filePath;
        try {
            filePath = Utility.getFilePathFromUri(this.context, uri);
            if (filePath == null) {
                Utility.showResourceDialog(R.string.alert_wrong_url, this.context);
                return;
            }
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            Utility.showResourceDialog(R.string.alert_over_image_limit, this.context);
            return;
        }
        // a path without a file extension gives an empty extension
        int dot = filePath.lastIndexOf(".");
        // Because the test is dot > 0, a name whose only dot is its first character also counts as
        // having no extension; "/a/photo.JPG" gives "jpg" after lowering.
        String ext = dot > 0 ? filePath.substring(dot + 1) : "";
        ext = ext.toLowerCase();
        if (!"jpeg".equals(ext) && !"jpg".equals(ext)) {
            Utility.showResourceDialog(R.string.alert_only_support_jpeg, this.context);
            return;
        }

        if (!this.quota.verified) {

            Utility.showResourceDialog(R.string.please_verify_account_before_add_attachment, this.context);
            return;
        }

        final File file = new File(filePath);
        if (file.length() > 10 * 1024 * 1024) {
            Utility.showResourceDialog(R.string.alert_over_image_limit, this.context);
            return;
        }

        if (file.length() + 1 * 1024 * 1024 > Utility.availableStorageBytes()) {
            Utility.showResourceDialog(R.string.alert_external_space_not_enough, this.context);
            return;
        }

        // Bytes are converted to KiB before the comparison with the remaining capacity, and a
        // negative used value counts as zero. Example: a totalSize of 2,097,152 plus a
        // 1,048,576-byte file is 3072 KiB. With capacity 5000 and used 2500, only 2500 remain, so
        // the image is refused.
        if ((this.totalSize + file.length()) / 1024 > this.quota.storage.capacity - (this.quota.storage.used < 0 ? 0 : this.quota.storage.used)) {
            // Account type 0 gets an upgrade offer, whose button opens the purchase screen only
            // when the network is available.
            if (this.quota.accountType == 0) {
                Utility.showResourceDialogWithOptions(this.context, R.string.alert_server_space_not_enough_if_upgrade, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utility.isNetworkAvailable(context)) {
                            NavigationActivity.navigateFromContext(context, R.id.purchase, null);
                        } else {
                            Utility.showResourceDialog(R.string.alert_no_connect, context);
                        }
                    }
                });
            } else {
                Utility.showResourceDialog(R.string.alert_server_space_not_enough, this.context);
            }
            return;
        }

        final File cacheDir = this.context.getExternalCacheDir();
        // One UUID names both the full copy and the thumbnail, and it also becomes the item's
        // idKey and its bitmap cache key.
        String cacheFilename = Utility.generateUuid();
        File cache = new File(cacheDir, Helpers.concatTwo(cacheFilename, ".jpeg"));
        File cacheSmall = new File(cacheDir, Helpers.concatTwo(cacheFilename, "_small.jpeg"));
        file.getAbsolutePath();
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A null bitmap means the content could not be decoded, even though the extension said
            // JPEG.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                Utility.showResourceDialog(R.string.alert_only_support_jpeg, this.context);
                return;
            }
            // The thumbnail is bounded to 512 by 512 pixels and saved at JPEG quality 90.
            Bitmap bitmapSmall = Utility.scaleBitmapToFit(bitmap, 512, 512);

            out = new FileOutputStream(cacheSmall);
            bitmapSmall.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

            // Cached under the same key that getView looks up, so the new tile shows without
            // reading the file.
            bitmapCache.put(cacheFilename, bitmapSmall);

            in = new FileInputStream(file);
            // The original is copied byte for byte rather than re-encoded; the loop ends when read
            // returns -1 at the end of the stream.
            out = new FileOutputStream(cache);
            byte buffer[] = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();

            CarItem image = new CarItem();
            image.idKey = cacheFilename;
            image.value = "image/jpeg";
            // The size is in bytes. The 10 MiB limit keeps it well inside int range.
            image.size = (int) cache.length();
            // This size counts toward the quota check on the next addImage call.
            totalSize += image.size;
            attachments.add(image);
            attachmentsByKey.put(image.idKey, image);
            // The new item is redrawn just before the add tile.
            notifyDataSetChanged();
        } catch (OutOfMemoryError e) {
            Utility.showResourceDialog(R.string.alert_over_image_limit, this.context);
        } catch (IOException e) {
            // An I/O failure adds no item and shows no dialog.
            e.getMessage();
        } finally {
            // Closing a stream that was already closed above has no effect, and this also closes
            // any stream left open by an exception.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Closes c when it is not null and discards any IOException.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public int getCount() {
        // The extra position is the add tile, so an empty list still shows one tile.
        if (attachments == null) {
            return 1;
        }
        return attachments.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The last position is the add tile and has no item.
        if (getCount() - 1 == position) {
            return null;
        }
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getCount() - 1 == position ? Add : Image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == Add) {
            return inflater.inflate(R.layout.grid_view_add_image, parent, false);
        }

        View view = inflater.inflate(R.layout.grid_view_title_image, parent, false);
        ImageView cleanTag = (ImageView) view.findViewById(R.id.clean_icon);
        if (cleanMode) {
            cleanTag.setVisibility(View.VISIBLE);
        } else {
            cleanTag.setVisibility(View.GONE);
        }
        CarItem item = (CarItem) getItem(position);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(item.name);
        TextView description = (TextView) view.findViewById(R.id.size);
        View imageStatus = view.findViewById(R.id.image_status);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.image);
        // Thumbnail sources are tried in this order: memory cache, then the small file in the
        // pictures directory, then a download.
        Bitmap bitmap = bitmapCache.get(item.idKey);
        if (bitmap != null) {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageBitmap(bitmap);
        } else {
            File smallFile = new File(picturesDir, app.util.Helpers.appendTwo(new StringBuilder(), item.idKey, "_small.jpeg"));
            if (smallFile.exists()) {
                bitmap = BitmapFactory.decodeFile(smallFile.getAbsolutePath(), new BitmapFactory.Options());
                // The decoded file is cached so later calls skip the disk.
                bitmapCache.put(item.idKey, bitmap);

                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setImageBitmap(bitmap);
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                thumbnail.setImageResource(R.drawable.ic_camera_alt_black_24dp);
                // download image
                if (Utility.isNetworkAvailable(context)) {
                    if (item.enabled) {
                        ImageDownloadTask task = downloads.get(item.idKey);
                        // Only the first call for a key starts a task; later calls just read that
                        // task's status.
                        if (task == null) {
                            task = new ImageDownloadTask(context);
                            task.dialogHandler = new EmptyTaskListener();
                            task.execute(item);
                            downloads.put(item.idKey, task);
                        }
                        if (task.getStatus() == AsyncTask.Status.FINISHED) {
                            // A finished task that loaded sets no status here; a failed one shows
                            // a red dot and the download-failed text.
                            if (!task.loaded) {
                                imageStatus.setVisibility(View.VISIBLE);
                                imageStatus.setBackgroundResource(R.drawable.circle_red);
                                description.setText(R.string.download_failed);
                            }
                        } else {
                            imageStatus.setVisibility(View.GONE);
                            description.setText(R.string.downloading);
                        }
                        return view;
                    } else {
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setBackgroundResource(R.drawable.circle_red);
                        description.setText(R.string.alert_file_not_exist);
                        return view;
                    }
                } else if (!warnedNoConnect) {
                    warnedNoConnect = true;
                    Utility.showResourceDialog(R.string.alert_no_connect, context);
                }
            }
        }

        // A disabled item with a non-zero order shows as a failed upload, with the message picked
        // by that code: 50 for server space, 3 for the upload limit, and a generic text for
        // anything else. An order of 0 gets a blue dot and still shows its size.
        if (!item.enabled) {
            imageStatus.setVisibility(View.VISIBLE);
            if (item.order != 0) {
                imageStatus.setBackgroundResource(R.drawable.circle_red);
                switch (item.order) {
                    case 50:
                        description.setText(R.string.alert_server_space_not_enough);
                        break;
                    case 3:
                        description.setText(R.string.alert_over_upload_limit);
                        break;
                    default:
                        description.setText(R.string.alert_image_upload_failed);
                }
                return view;
            } else {
                imageStatus.setBackgroundResource(R.drawable.circle_blue);
            }
        } else {
            imageStatus.setVisibility(View.GONE);
        }
        // Sizes below 1 MiB are shown in KB and larger ones in MB; for example, 2,621,440 bytes is
        // shown as 2.5MB.
        if (item.size < 1024 * 1024) {
            float value = item.size / 1024.0f;
            description.setText(app.util.Helpers.appendFormatted(format, value, new StringBuilder(), "KB"));
        } else {
            float value = item.size / (1024 * 1024.0f);
            description.setText(app.util.Helpers.appendFormatted(format, value, new StringBuilder(), "MB"));
        }
        return view;
    }

    /**
     * Downloads one item's thumbnail into the pictures directory as idKey_small.jpeg, the same
     * file getView checks before it downloads.
     */
    public final class ImageDownloadTask extends ServerAsyncTask<CarItem, Integer> {
        public boolean loaded = false;
        public File imageFile = null;
        public CarItem item = null;

        public ImageDownloadTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, CarItem... params) throws ServerException {
            // The item and target file are stored here for deliverResult, which depends on request
            // having run first.
            this.item = params[0];
            this.imageFile = new File(picturesDir, app.util.Helpers.appendTwo(new StringBuilder(), item.idKey, "_small.jpeg"));
            return CarApi.downloadAttachment(client, imageFile, car.id, params[0].idKey, true);
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse result) {
            // getView reads loaded to decide whether to show the download-failed state.
            loaded = success;
            // The file is checked whatever success says, and only a decodable file enters the
            // cache.
            if (imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), new BitmapFactory.Options());
                if (bitmap != null) {
                    bitmapCache.put(item.idKey, bitmap);
                }
            }
            // The redraw lets getView pick up the cached bitmap or show the failure.
            notifyDataSetChanged();
        }
    }
}

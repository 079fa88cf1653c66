/*
 * Lets the user view and edit one form record of a car, using a list with fixed rows around rows
 * that a subclass supplies. onCreate builds `form` from the arguments or from the CarDatabase
 * tables (main row, attachments, and component or fuel rows by type), then creates the sync client
 * and the attachment adapter over `form.items`. onCreateView installs the subclass adapter and
 * decides whether the ad row is shown. saveForm runs from the save menu item. It checks the date
 * range, the Etag, the subclass validation and the title in that order, moves or deletes image
 * files, writes the rows, raises the car's odometer and finishes the activity. `form`, `car`,
 * `attachmentAdapter`, `gridHolder` and `etagConfirmed` are shared by these steps, so each step
 * sees the changes the others made.
 */
package com.lorrinor.fragments.form;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AttachmentAdapter;
import app.util.FormDeleteListener;
import app.util.NameComparator;
import base.BaseFragment;
import app.config.ConfigClient;
import app.config.BillingStoreInstance;
import app.database.CarDatabase;
import app.account.FuelEntry;
import app.account.ItemGroup;
import app.account.SimpleItem;
import app.form.CommentViewHolder;
import app.form.FormItemViewHolder;
import app.form.PhotoAttachmentViewHolder;
import app.model.CarItem;
import app.model.CarStatus;
import app.model.DetailedItem;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import common.Inventory;

/**
 * Subclasses supply the data rows and their validation through createAdapter and validateForm;
 * everything else about loading, attachments, menus and saving is handled here.
 */
public abstract class CarFormFragment extends BaseFragment {

    /**
     * `form.kind` holds the CarForm row number, and this value marks a form that has no row yet.
     * saveForm inserts instead of updating while kind equals it, and the menu hides copy and
     * delete.
     */
    public static final int NO_FORM = 0; // 新表單的表單號

    // 輸入欄位清單有數種類型: Header, 廣告, 真正的資料, 附件圖片與備註, 又在真正資料中切割成數種形式表格。
    public abstract class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater; // Used to inflate views from XML.

        // 是否顯示廣告列
        public boolean hasHeader = true;
        /**
         * The fixed row types are negative, so they never match a subclass data type that is zero
         * or positive.
         */
        private static final int HEADER_VIEW = -1; // Header view.
        private static final int AD_VIEW = -2; // Google Ad view.
        private static final int PHOTO_ATTACH_VIEW = -4; // Photo attachment view.
        private static final int COMMENT_VIEW = -3; // Comment view.

        // 廣告列的 ViewHolder, 只建立一次
        public AdViewHolder adHolder = null;

        // 資料可有數筆, 資料形式可有數種, 因此分成前段計算封包, 後段裝封包。
        public abstract int getDataViewType(int position); // 取形式
        /**
         * Every position these methods receive is already a data index, with the header row and
         * any ad row subtracted by the final methods below.
         */
        public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, LayoutInflater inflater, int viewType); // 封包
        public abstract void bindDataViewHolder(RecyclerView.ViewHolder holder, int position, int viewType); // 拆包
        public abstract int getDataCount(); // 取清單筆數
        public abstract FormItemViewHolder createHeaderHolder(LayoutInflater inflater, ViewGroup parent, CarPropertyObject car); // 建立首行

        public FormAdapter(Context context) { inflater = LayoutInflater.from(context); }

        /**
         * With hasHeader true and three data rows the count is 7: position 0 is the header, 1 the
         * ad, 2 to 4 map to data 0 to 2, 5 is the photo grid and 6 the comment. With hasHeader
         * false the count is 6 and the data rows are positions 1 to 3.
         */
        @Override
        public final int getItemViewType(int position) {
            // Position 0 is always the header; the hasHeader flag only controls whether position 1
            // is the ad row.
            if (position == 0) return HEADER_VIEW; // 首行是基本資料
            else if (position == 1 && hasHeader) return AD_VIEW; // 第二行是廣告
            // The last two positions are tested before the offset is applied, so the photo and
            // comment rows never reach getDataViewType.
            if (position == getItemCount() - 2) return PHOTO_ATTACH_VIEW; // 倒數第二行是附件圖片
            else if (position == getItemCount() - 1) return COMMENT_VIEW; // 末行是備註
            // 扣除首行與廣告列
            position = hasHeader ? position - 2 : position - 1;

            return getDataViewType(position);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Fixed rows are built here and all other types go to the subclass; the header holder
            // is given the car, not the form.
            switch (viewType) {
                case HEADER_VIEW: return createHeaderHolder(inflater, parent, car); // 構造用
                case AD_VIEW:
                    // The ad holder is built once and the same instance is returned on any later
                    // request for an ad row.
                    if (adHolder == null)
                        adHolder = new AdViewHolder(inflater.inflate(R.layout.list_item_form_reward_ad, parent, false));
                    return adHolder;
                case PHOTO_ATTACH_VIEW:
                    // Each new photo holder replaces `gridHolder`, which image picks, camera
                    // results and permission results are routed through.
                    gridHolder = new PhotoAttachmentViewHolder(inflater.inflate(R.layout.list_item_form_gridview, parent, false), CarFormFragment.this);
                    return gridHolder;
                case COMMENT_VIEW: return new CommentViewHolder(inflater.inflate(R.layout.list_item_form_comment, parent, false));
                default: return createDataViewHolder(parent, inflater, viewType);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from the position, so this switch follows the same layout
            // rules as getItemViewType.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case HEADER_VIEW: ((FormItemViewHolder)holder).bind(form); break;
                case AD_VIEW: {
                    // 載入原生廣告
                    AdViewHolder adViewHolder = (AdViewHolder) holder;
                    // A new native ad request is made on every bind of the ad row; when it
                    // arrives, the ad is shown in the holder's template view.
                    new AdLoader.Builder(CarFormFragment.this.context, "ca-app-pub-0000000000000000/0000000000")
                            .forNativeAd(nativeAd -> adViewHolder.adView.setNativeAd(nativeAd))
                            .build().loadAd(new AdRequest.Builder().build());
                    break;
                }
                case PHOTO_ATTACH_VIEW: {
                    PhotoAttachmentViewHolder photoHolder = (PhotoAttachmentViewHolder) holder;
                    // The adapter is reassigned on every bind, so after the copy menu replaces
                    // `attachmentAdapter`, a refresh makes the grid use the new one.
                    photoHolder.attachmentAdapter = attachmentAdapter;
                    photoHolder.gridView.setAdapter(attachmentAdapter);
                    // Applies the holder's current mode again to the grid that has just been
                    // refreshed.
                    photoHolder.setMode(photoHolder.mode);
                    break;
                }
                case COMMENT_VIEW: {
                    CommentViewHolder commentHolder = (CommentViewHolder) holder;
                    commentHolder.form = form;
                    // The comment text comes from `form.category`, which saveForm writes to the
                    // Comment column; with no form the field is left empty.
                    commentHolder.commentView.setText(form == null ? "" : form.category);
                    break;
                }
                default:
                    // 扣除首行與廣告列
                    position = hasHeader ? position - 2 : position - 1;
                    bindDataViewHolder(holder, position, viewType);
            }
        }

        @Override
        public final int getItemCount() {
            // Data rows plus header, photo grid and comment rows, plus one more when the ad row is
            // shown.
            if (hasHeader) return getDataCount() + 4; // 含廣告列
            else return getDataCount() + 3; // 不含廣告列
        }
    }

    /**
     * 清單中廣告列的 ViewHolder
     */
    public final class AdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Template view that receives the native ad loaded in onBindViewHolder.
         */
        public final TemplateView adView; // 廣告視圖
        public static final int DEFAULT_VALUE = 0;

        /**
         * Both labels in the ad row share this holder as their click listener; onClick tells them
         * apart by view id.
         */
        public AdViewHolder(View view) {
            super(view);

            TextView iapMark = view.findViewById(R.id.remove_ads);
            iapMark.setOnClickListener(this); // 移除廣告
            TextView rewardMark = view.findViewById(R.id.watch);
            rewardMark.setOnClickListener(this); // 觀看獎勵廣告
            adView = view.findViewById(R.id.ad_temp); // 原生廣告範本
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.remove_ads)
            {
                // The purchase screen opens only when a network is available; otherwise a
                // no-connection dialog is shown and nothing else happens.
                if (Utility.isNetworkAvailable(getContext())) {
                    NavigationActivity.navigateFromFragment(CarFormFragment.this, R.id.purchase, null);
                } else {
                    Utility.showResourceDialog(R.string.alert_no_connect, getContext());
                }
            } else if (id == R.id.watch)
            {
                // Asks about watching a reward ad; the listener passed does nothing, so confirming
                // only closes the dialog.
                Utility.showResourceDialogWithOptions(getContext(), R.string.watch_reward_for_stop_ad, true, new EmptyDialogClickListener());
            }
        }

        /**
         * Confirm handler with an empty body, used by the reward-ad dialog.
         */
        private final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }

    /**
     * Common fragment adapter.
     */
    public FormAdapter adapter;

    /**
     * Attachment adapter.
     */
    public AttachmentAdapter attachmentAdapter;

    /**
     * Car entity. Must serializable.
     */
    public CarPropertyObject car;

    /**
     * Car form entity. Must serializable.
     */
    public CarStatus form;

    /**
     * Formats numbers with at most three decimal places and no trailing zeros, e.g. 12.3456
     * becomes "12.346" and 5.0 becomes "5".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#.###");

    /**
     * Called by saveForm with an open database after the range and Etag checks; returning false
     * stops the save, and saveForm closes the database.
     */
    public abstract boolean validateForm(CarDatabase db);

    /**
     * Bound in onCreate when an activity is attached, paused after a successful save and unbound
     * in onDestroy.
     */
    public SyncClient service;

    /**
     * Becomes true once the user accepts overwriting a changed record, or when no Etag check is
     * needed; it stays true, so later saves skip the check.
     */
    public boolean etagConfirmed = false;
    /**
     * Latest photo grid holder, set by onCreateViewHolder; null until that row has been created.
     */
    public PhotoAttachmentViewHolder gridHolder = null;

    /**
     * Called once from onCreateView; the result is stored in `adapter`.
     */
    public abstract FormAdapter createAdapter();

    /**
     * Keys match those read in onCreate. No "CarForm" entry is set here, so onCreate loads the
     * form by FormNo, or creates a new one when FormNo is NO_FORM.
     */
    public static Bundle createArguments(CarPropertyObject car, int formNo, int formType) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("CarPropertyObject", car);
        arguments.putSerializable("FormNo", formNo);
        arguments.putSerializable("FormType", formType);
        return arguments;
    }

    /**
     * Save current form into database.
     */
    public final void saveForm() {

        // Each return path below closes this connection first.
        CarDatabase db = new CarDatabase(getContext());
        db.open();

        // 找前後期間隔
        Inventory inv = db.getNeighbourForms(form.score, car.id);
        // The neighbouring forms around this odometer reading give the allowed date range; a date
        // outside it shows the range error and nothing is saved.
        if (!inv.isInRange(form.timestamp)) {
            // 若異常則完全放棄存檔
            FormItemViewHolder.showRangeError(this, inv);
            db.close();
            return;
        }

        // 有修過且未認可，輸出要更新同意警訊
        // 異動不管，直到儲存時才詢問
        int etag;
        // The check runs only when the form carries an Etag and the user has not yet confirmed.
        // The stored Etag is looked up by the form's row number.
        if (!etagConfirmed && form.place != null) {
            etag = form.kind;

            Cursor cursor = db.db.rawQuery("SELECT Etag FROM CarForm WHERE No=?", new String[]{String.valueOf(etag)});
            String tag = null;
            while (cursor.moveToNext()) tag = cursor.getString(0);
            cursor.close();
            // A different or missing Etag asks the user first. Confirming sets the flag and calls
            // saveForm again, which then skips this block.
            if (!form.place.equals(tag)) {
                Utility.showResourceDialogWithOptions(getContext(), R.string.alert_data_has_change, true, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        etagConfirmed = true;
                        saveForm();
                    }
                });
                // 待使用者確認後再存檔
                db.close();
                return;
            }
        } else
            etagConfirmed = true;// 無需再確認 Etag

        // Subclass validation runs before the title check, so its messages come first.
        if (!validateForm(db)) {
            db.close();
            return;
        }

        // 無標題無法儲存
        if (form.label == null || form.label.trim().isEmpty()) {
            // Show message for asking user input the form title.
            Utility.showResourceDialog(R.string.please_input_title, getContext());
            // No title means no save; the user is asked for one.
            db.close();
            return;
        }
        // 去頭尾
        form.label = form.label.trim();
        // An empty comment is stored as null; any other comment is trimmed, so "  " becomes an
        // empty string rather than null.
        if (form.category == null || form.category.isEmpty()) {
            form.category = null;
        } else form.category = form.category.trim();

        // 圖像有校對必要
        ArrayList<CarItem> myAttachments = attachmentAdapter.attachments;
        // After the loop, changed is true exactly when at least one attachment has enabled false,
        // the value stored in the Uploaded column.
        form.changed = false;

        File cacheDirectory = getContext().getExternalCacheDir();
        File postDirectory = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File smallFile = null;
        File bigFile = null;
        HashMap<String, CarItem> inMap = new HashMap<>(); // 編輯中
        // 準備附加資料, 將新圖檔移出快取目錄
        for (CarItem item : myAttachments) {
            // An attachment missing from itemMap was added during this edit. Its two image files,
            // named idKey + "_small.jpeg" and idKey + ".jpeg", are moved from the external cache
            // directory to the pictures directory.
            if (!form.itemMap.containsKey(item.idKey)) {
                // 將圖檔從快取目錄搬移至資料目錄
                smallFile = new File(cacheDirectory, item.idKey + "_small.jpeg");
                smallFile.renameTo(new File(postDirectory, item.idKey + "_small.jpeg"));
                bigFile = new File(cacheDirectory, item.idKey + ".jpeg");
                bigFile.renameTo(new File(postDirectory, item.idKey + ".jpeg"));
            }
            if (!item.enabled) form.changed = true;// 欠同步, 此為異動單據
            // inMap collects every kept attachment by key, both to find removed ones below and to
            // become the new itemMap.
            inMap.put(item.idKey, item);
        }

        // Items in the previous list but missing from the edited one have been removed, so both of
        // their image files are deleted from the pictures directory.
        for (CarItem item2 : form.items) {
            if (!inMap.containsKey(item2.idKey)) {
                // 刪除已移除附件的圖檔
                smallFile = new File(postDirectory, item2.idKey + "_small.jpeg");
                smallFile.delete();
                bigFile = new File(postDirectory, item2.idKey + ".jpeg");
                bigFile.delete();
            }
        }

        // The form now holds the edited list and map, so a later save treats these attachments as
        // already stored.
        form.items = myAttachments;
        form.itemMap = inMap;

        // 儲存資料庫
        if (form.kind != NO_FORM)  // 更新基本資料
            db.updateForm(form, false);
        else { // 有新表格

            boolean failed = false;
            // The form row, its attachments and its detail rows are written in one transaction, so
            // a failure leaves none of them.
            db.db.beginTransaction(); // 整批寫入, 項目可能很多
            try {
                // 基本資料
                ContentValues values = new ContentValues();
                // Column and field pairs match the reader in onCreate, e.g. Odometer and score,
                // Date and timestamp, Amount and distance, Comment and category.
                values.put("CarPropertyId", form.endTime);
                values.put("Amount", form.distance);
                values.put("Date", form.timestamp);
                values.put("Odometer", form.score);
                values.put("Type", form.level);
                values.put("Payment", form.count);
                values.put("Title", form.label);
                values.put("Comment", form.category);
                values.put("Location", form.owner);
                // The new row is marked Dirty, as the CarProperty update below does too.
                values.put("Dirty", Boolean.TRUE);
                // The new row id becomes the form number and is used as CarFormNo for all the
                // child rows below.
                form.kind = (int) db.db.insert("CarForm", null, values); // Return form No.

                // 附件明細
                for (CarItem item : form.items) {
                    // Uploaded is written from enabled and StatusCode from order, the same pairs
                    // onCreate reads back.
                    db.db.execSQL("INSERT INTO CarFormAttachment(UUID,CarFormNo,Title,Size,MimeType,Uploaded,StatusCode) VALUES(?,?,?,?,?,?,?)"
                            , new Object[]{item.idKey, form.kind, item.name, item.size, item.value, item.enabled, item.order});
                }

                // 依據表格類條件執行新增
                if (form instanceof ItemGroup) {

                    // Detail rows with no UUID are new and get one here before insertion.
                    for (DetailedItem detail : ((ItemGroup) form).itemList) {
                        if (detail.make == null) // 新增狀態, 需要建立 Uuid
                            detail.make = Utility.generateUuid();
                        db.db.execSQL("INSERT INTO CarComponent(UUID,CarFormNo,Name,Specification,Comment,Qty,UnitPrice,Property,ValidDistance,LifeTime) VALUES(?,?,?,?,?,?,?,?,?,?)"
                                , new Object[]{detail.make, form.kind, detail.name, detail.specification, detail.model, detail.scale, detail.price, detail.property, detail.validDistance, detail.lifeTime});
                    }
                } else if (form instanceof FuelEntry) { // 加油表格

                    // A fuel form has a single CarFuel row, matching the first-row-only read in
                    // onCreate.
                    FuelEntry fuel = (FuelEntry) form;
                    if (fuel.name == null) // 新資料必須建立 Uuid
                        fuel.name = Utility.generateUuid();
                    db.db.execSQL("INSERT INTO CarFuel(UUID,CarFormNo,FuelType,Sop,Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID)VALUES(?,?,?,?,?,?,?,?,?,?,?,?)"
                            , new Object[]{fuel.name, form.kind, fuel.notes, fuel.startLevel, fuel.endLevel, fuel.fuelAmount, fuel.totalCost, fuel.averageCost, fuel.tripDistance, fuel.fuelUsed, fuel.consumption, fuel.reference});
                }

                // Without this call, endTransaction rolls back everything written above.
                db.db.setTransactionSuccessful();
            } catch (Exception ex) {
                String ind = ex.getMessage();
                failed = true;
                // The insert is undone, so kind goes back to NO_FORM and a later save inserts
                // again; the error message is shown as a toast.
                form.kind = NO_FORM; // 寫入已復原, 仍為新表格
                Toast.makeText(getContext(), String.valueOf(ind), Toast.LENGTH_LONG).show();
            } finally {
                db.db.endTransaction();
            }
            // After a failed insert the fragment stays open, so the user can try again.
            if (failed) {
                db.close();
                return;
            }
        }

        // 更新車輛里程數
        int newOdometer = db.getMaxOdometer(car.id);
        // Raises the car's odometer only when the highest reading among its forms is larger. For
        // example, a car at 12000 with a form maximum of 12500 is set to 12500; a maximum of 11800
        // leaves it unchanged.
        db.db.execSQL("UPDATE CarProperty SET Odometer=?,Dirty=1 WHERE Remove=0 AND Id=? AND Odometer<?",
                new String[]{String.valueOf(newOdometer), String.valueOf(car.id), String.valueOf(newOdometer)});

        db.close();
        // Sync is paused before the activity closes.
        service.pauseSync();
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only when the photo grid row exists, since the image goes to its
        // adapter.
        if (gridHolder == null) return;

        if (resultCode == Activity.RESULT_OK) {
            // Request code 999 returns a chosen image's Uri; 998 means the camera wrote to a fixed
            // file in the external cache directory, and that file's Uri is added.
            if (requestCode == 999) { // 選取的圖片
                gridHolder.attachmentAdapter.addImage(data.getData());
            } else if (requestCode == 998) { // 拍攝的圖片存於快取檔
                Fragment fragment = gridHolder.fragment;
                // The grid's fragment may be detached by now; without a context the cache file
                // cannot be found, so the result is dropped.
                if (fragment.getContext() != null) {
                    File file = new File(fragment.getContext().getExternalCacheDir(), "iknow99.jpeg");
                    gridHolder.attachmentAdapter.addImage(Uri.fromFile(file));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, car and form stay null, and later steps here that read them expect
        // them set.
        Bundle arguments = getArguments();
        if (arguments != null) {

            // Read in the arguments supplied when this fragment was instantiated.
            car = (CarPropertyObject) arguments.getSerializable("CarPropertyObject");
            // 有傳入表格則直接使用, 否則從資料庫讀取
            form = (CarStatus) arguments.getSerializable("CarForm");

            // A form passed in whole under "CarForm" is used as is; otherwise it is built from
            // FormNo and FormType.
            if (form == null) {
                // 依表單號從資料庫讀取
                int kind = arguments.getInt("FormNo");
                int level = arguments.getInt("FormType");

                CarDatabase db = new CarDatabase(getContext());
                db.open();
                // FormNo equal to NO_FORM asks the database for a new form of the given type for
                // this car.
                if (kind == NO_FORM)
                    form = db.createForm(car, level);
                else {

                    // The main row, attachments and detail rows are read inside one transaction.
                    db.db.beginTransaction();
                    try {

                        // Column order here fixes the indices used below, e.g. index 3 is Etag and
                        // index 7 is Odometer.
                        Cursor cursor = db.db.rawQuery("SELECT Type,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment,Title,Comment,Location,LastModifiedUser,Dirty FROM CarForm WHERE Remove=0 AND No=" + kind, null);

                        if (cursor.moveToNext()) {

                            int type = cursor.getInt(0);
                            // Type 1 builds a maintenance form with components, type 2 a fuel
                            // form, and any other type a simple form that keeps the type number.
                            switch (type) {

                                case 1: // 保養
                                    form = new ItemGroup();
                                    break;
                                case 2: // 加油
                                    form = new FuelEntry();
                                    break;
                                default: // 其他類型
                                    form = new SimpleItem(type);
                                    break;
                            }
                            // kind is set from FormNo, not from the Id column, which goes to
                            // startTime.
                            form.kind = kind;
                            form.startTime = cursor.getLong(1);
                            form.endTime = cursor.getLong(2);
                            form.place = cursor.getString(3);  // Etag
                            form.memo = cursor.getString(4);
                            form.title = cursor.getString(5);
                            form.timestamp = cursor.getString(6); // Date
                            form.score = cursor.getInt(7); // Odometer
                            form.distance = cursor.getDouble(8); // Amount
                            form.count = cursor.getInt(9); // Payment
                            form.label = cursor.getString(10); // Title
                            form.category = cursor.getString(11); // Comment
                            form.owner = cursor.getString(12); // Location
                            form.location = cursor.getString(13); // LastModifiedUser
                            // Dirty is stored as an integer; only 1 counts as true.
                            form.notifyEnabled = cursor.getInt(14) == 1;// Dirty
                            cursor.close();

                            // Load attachment.
                            String sql = "SELECT UUID,Size,MimeType,Title,Uploaded,StatusCode FROM CarFormAttachment WHERE CarFormNo=? ORDER BY Title ASC";

                            // Attachments come back sorted by title.
                            cursor = db.db.rawQuery(sql, new String[]{String.valueOf(kind)});
                            while (cursor.moveToNext()) {

                                CarItem item = new CarItem();
                                item.idKey = cursor.getString(0);
                                item.size = cursor.getInt(1);
                                item.value = cursor.getString(2);
                                item.name = cursor.getString(3);
                                item.enabled = cursor.getInt(4) != 0;
                                item.order = cursor.getInt(5);
                                form.addItem(item);
                            }
                            cursor.close();

                            // 保養表格
                            if (type == 1) {
                                ItemGroup iteration = (ItemGroup) form;
                                cursor = db.db.rawQuery("SELECT UUID,Name,Specification,Comment,Qty,UnitPrice,Property,ValidDistance,LifeTime FROM CarComponent WHERE CarFormNo=" + kind + " ORDER BY Name ASC", null);
                                while (cursor.moveToNext()) {

                                    DetailedItem detail = new DetailedItem();
                                    // Each component keeps the form number in its year field.
                                    detail.year = kind;
                                    detail.make = cursor.getString(0);
                                    detail.name = cursor.getString(1);
                                    detail.specification = cursor.getString(2);
                                    detail.model = cursor.getString(3);
                                    detail.scale = cursor.getFloat(4);
                                    detail.price = cursor.getDouble(5);
                                    detail.property = cursor.getInt(6);
                                    detail.validDistance = cursor.getInt(7);
                                    detail.lifeTime = cursor.getInt(8);
                                    iteration.addItem(detail);
                                }
                                cursor.close();

                            } else if (type == 2) {
                                // Read in simple table match for fuel item. 一對一關係
                                FuelEntry fuel = (FuelEntry) form;
                                cursor = db.db.rawQuery("SELECT UUID,FuelType,Sop,Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID FROM CarFuel WHERE CarFormNo=" + kind, null);
                                // Only the first fuel row is read, which matches saveForm writing
                                // one row per form.
                                if (cursor.moveToNext()) {// 只取首筆
                                    fuel.name = cursor.getString(0);
                                    fuel.notes = cursor.getString(1);
                                    fuel.startLevel = cursor.getInt(2);
                                    fuel.endLevel = cursor.getInt(3);
                                    fuel.fuelAmount = cursor.getFloat(4);
                                    fuel.totalCost = cursor.getFloat(5);
                                    fuel.averageCost = cursor.getFloat(6);
                                    fuel.tripDistance = cursor.getInt(7);
                                    fuel.fuelUsed = cursor.getFloat(8);
                                    fuel.consumption = cursor.getFloat(9);
                                    fuel.reference = cursor.getString(10);
                                }
                                cursor.close();
                            }
                            // Reached only when the main row was found; the data was only read, so
                            // committing changes nothing stored.
                            db.db.setTransactionSuccessful();
                        } else {
                            // 查無表格
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        // Any read error drops the partly built form; the check below then
                        // replaces it with a new one.
                        String ind = ex.getMessage();
                        form = null;
                    } finally {
                        db.db.endTransaction();
                    }
                    // A missing row or a failed read both lead here, so `form` is never left null.
                    if (form == null) form = db.createForm(car, level);
                }
                db.close();
            }
        }


        // XML has menu while this fragment is used.
        setHasOptionsMenu(true);

        // The sync client and attachment adapter are created only when an activity is attached;
        // saveForm, onCreateView and onDestroy use them.
        FragmentActivity activity = getActivity();
        if (activity != null) {

            // Bind service.
            service = new SyncClient(activity);
            service.bind(null);

            // Init attachment adapter.
            attachmentAdapter = new AttachmentAdapter(activity, car, form.items);
        }

        // 接收編輯後的附件並更新清單
        getParentFragmentManager().setFragmentResultListener("FormAttachImageBundle", this, new FragmentResultListener() {
            @Override
            public final void onFragmentResult(final String requestKey, final Bundle result) {

                CarItem item = (CarItem) result.getSerializable("CarFormAttachment");
                if (item != null) {
                    HashMap<String, CarItem> attachmentMap = attachmentAdapter.attachmentsByKey;
                    CarItem oldItem = attachmentMap.get(item.idKey);
                    ArrayList<CarItem> attachments = attachmentAdapter.attachments;
                    attachments.remove(oldItem);
                    attachments.add(item);
                    attachmentMap.put(item.idKey, item);
                    // Sorting keeps the list in the order NameComparator defines after an added or
                    // replaced entry.
                    Collections.sort(attachments, new NameComparator());
                    attachmentAdapter.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first stops items from being repeated when the menu is built again after
        // invalidateOptionsMenu.
        menu.clear();

        inflater.inflate(R.menu.fm_car_form, menu);

        // A form that has no row yet cannot be copied or deleted.
        if (form.kind == NO_FORM) {
            // 沒有複製新表格的必要
            MenuItem item = menu.findItem(R.id.copy);
            item.setVisible(false);

            // 沒有刪除新表格的必要
            item = menu.findItem(R.id.delete);
            item.setVisible(false); // 設成不可使用

        } else if (form.level == 2) {
            // 加油表格不可複製
            MenuItem item2 = menu.findItem(R.id.copy);
            item2.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (gridHolder == null) return;
        Arrays.toString(grantResults);
        // Request code 1 with its first permission granted lets the photo grid go on with what it
        // asked for.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            gridHolder.onPermissionGranted();
        }
    }

    /**
     * Creates the form list view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the form layout.
        View view = inflater.inflate(R.layout.fm_car_form, container, false);

        // 有暱稱則以暱稱為標題, 否則用車牌
        if (car.nickname == null)
            NavigationActivity.setTitleText(getActivity(), car.plate);
        else
            NavigationActivity.setTitleText(getActivity(), car.nickname);

        // Initialize the RecyclerView.
        RecyclerView recyclerView = view.findViewById(R.id.list);
        // The adapter exists only from here on; `adapter` is null before onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = createAdapter());



        // Any purchase hides the ad row; without one, the row follows whether ads are enabled.
        attachmentAdapter.purchaseInfo = BillingStoreInstance.getPurchaseInfo();

        // 依購買狀態決定是否顯示廣告列
        if (BillingStoreInstance.getPurchaseInfo().purchaseCount > 0)
            adapter.hasHeader = false;
        else
            adapter.hasHeader = BillingStoreInstance.isAdEnabled();

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Undoes the bind done in onCreate.
        service.unbind();
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Save keeps the user in the form when any check fails; on success saveForm finishes the
        // activity.
        if (id == R.id.save) {
            // 存檔
            saveForm();
            return true;

        } else if (id == R.id.delete) {
            // 刪除確認
            Utility.showResourceDialogWithOptions(getContext(), R.string.confirm_delete_data, true, new FormDeleteListener(CarFormFragment.this));
            return true;

        } else if (id == R.id.copy) {
            // 複製剩餘基本資料
            form.reset();
            form.label = form.label + getString(R.string.title_copy); // 註記為複製件
            // 此為新表格
            CarDatabase db = new CarDatabase(getContext());
            db.open();
            form.score = db.getMaxOdometer(car.id);
            if (form.score < car.odometer) form.score = car.odometer;
            db.close();
            // 重建附件清單
            attachmentAdapter = new AttachmentAdapter(getContext(), car, form.items);
            adapter.notifyDataSetChanged();
            ((AppCompatActivity) getActivity()).invalidateOptionsMenu(); // Refresh option menu items
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

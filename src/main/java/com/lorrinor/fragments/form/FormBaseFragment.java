/*
 * Abstract fragment that edits one car form as a RecyclerView list. onCreate uses a serialized
 * CarForm from the arguments; otherwise it creates one when FormNo is 0, or reads the stored form,
 * its attachments and its type-specific rows inside a transaction. The inner FormItemAdapter shows
 * a header, an optional reward-ad row, the subclass's data rows, an attachment grid and a comment
 * row. The grid holder is kept in attachmentController so activity and permission results reach
 * it. saveForm checks the odometer, the ETag and validateForm, then moves or deletes attachment
 * images, writes the form, raises the car odometer and finishes the activity.
 */
package com.lorrinor.fragments.form;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.data.DatabaseHelper;
import app.core.data.model.CarComponent;
import app.core.data.model.CarForm;
import app.core.data.model.CarFormAttachment;
import app.core.data.entity.CarComponentForm;
import app.core.data.entity.CarFuelForm;
import app.core.data.entity.EmptyCarForm;
import app.core.data.entity.QueryResult;
import app.core.ui.form.AttachmentAdapter;
import app.core.ui.form.AttachmentComparator;
import app.core.ui.form.DeleteFormListener;
import app.core.ui.form.holder.AttachmentGridViewHolder;
import app.core.ui.form.holder.FormCommentViewHolder;
import app.core.ui.form.holder.FormHeaderViewHolder;
import app.core.ui.billing.RemoveAdsFragment;
import app.core.helper.UiHelper;
import app.core.pref.AdPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.RewardAdFragment;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.RewardAdFrame;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

abstract public class FormBaseFragment extends RewardAdFragment implements Serializable {
    /**
     * Assigned in onCreateView from createFormAdapter and null before that, which
     * onRewardedVideoAdLoaded checks for.
     */
    public FormItemAdapter formAdapter;
    public CarPropertyObject carProperty;
    public CarForm carForm;
    /**
     * Holds the attachment list as edited; saveForm compares it with carForm.attachments to find
     * added and removed images. It is built in onCreate and rebuilt by the copy action.
     */
    public AttachmentAdapter attachmentAdapter;
    /**
     * Up to three fraction digits and no trailing zeros, e.g. 12.0 formats as "12" and 3.14159 as
     * "3.142".
     */
    public DecimalFormat amountFormat = new DecimalFormat("#.###");
    /**
     * Becomes true when the form has no ETag or the user confirms saving over a changed ETag;
     * while it is true, saveForm skips the ETag comparison.
     */
    public boolean reloadNeeded = false;
    /**
     * Set by onCreateViewHolder when the attachment grid row is created; onActivityResult and
     * onRequestPermissionsResult do nothing while it is null.
     */
    public AttachmentGridViewHolder attachmentController = null;
    public UiHelper uiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A serialized CarForm in the arguments is used as it is; otherwise FormNo and FormType
        // choose between creating and reloading.
        Bundle args = getArguments();
        if (args != null) {
            carProperty = (CarPropertyObject) args.getSerializable("CarPropertyObject");

            carForm = (CarForm) args.getSerializable("CarForm");
            if (carForm == null) {
                int formNo = args.getInt("FormNo");
                int formType = args.getInt("FormType");
                DatabaseHelper dbHelper = new DatabaseHelper(getContext());
                dbHelper.open();
                // FormNo 0 marks a form that has not been stored yet, so a fresh form of FormType
                // is created for the car.
                if (formNo == 0) {
                    // Create
                    carForm = dbHelper.createCarForm(carProperty, formType);
                } else {
                    // Reload
                    dbHelper.db.beginTransaction();
                    CarForm loadedForm = null;
                    try {
                        Cursor cursor = dbHelper.db.rawQuery("SELECT Type,Id,CarpropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Payment,Title,Comment,Location,LastModifiedUser,Dirty FROM CarForm WHERE Remove=0 AND No="
                                + formNo, null);
                        // Only the first matching row is used, and removed forms are excluded.
                        // When no row matches, loadedForm stays null and a new form is created
                        // below instead.
                        if (cursor.moveToNext()) {
                            // The type picks the concrete class: 1 is a component form, 2 a fuel
                            // form and anything else an empty form. The same value later picks
                            // which detail table is read.
                            int type = cursor.getInt(0);
                            if (type == 1) {
                                loadedForm = new CarComponentForm();
                            } else if (type == 2) {
                                loadedForm = new CarFuelForm();
                            } else {
                                loadedForm = new EmptyCarForm();
                            }
                            // Columns are read by position, so these indexes must match the order
                            // of the SELECT list above.
                            loadedForm.no = formNo;
                            loadedForm.id = cursor.getLong(1);
                            loadedForm.carPropertyId = cursor.getLong(2);
                            loadedForm.etag = cursor.getString(3);
                            loadedForm.createTime = cursor.getString(4);
                            loadedForm.updateTime = cursor.getString(5);
                            loadedForm.date = cursor.getString(6);
                            loadedForm.odometer = cursor.getInt(7);
                            loadedForm.amount = cursor.getDouble(8);
                            loadedForm.payment = cursor.getInt(9);
                            loadedForm.title = cursor.getString(10);
                            loadedForm.comment = cursor.getString(11);
                            loadedForm.location = cursor.getString(12);
                            loadedForm.lastModifiedUser = cursor.getString(13);
                            loadedForm.dirty = cursor.getInt(14) == 1;
                            cursor.close();

                            // Attachments are added in ascending title order, and uploaded is true
                            // for any nonzero Uploaded value.
                            Cursor attachmentCursor = dbHelper.db.rawQuery("SELECT UUID,Size,MimeType,Title,Uploaded,StatusCode FROM CarFormAttachment WHERE CarFormNo=? ORDER BY Title ASC",
                                    new String[]{String.valueOf(formNo)});
                            while (attachmentCursor.moveToNext()) {
                                CarFormAttachment attachment = new CarFormAttachment();
                                attachment.uuid = attachmentCursor.getString(0);
                                attachment.size = attachmentCursor.getInt(1);
                                attachment.mimeType = attachmentCursor.getString(2);
                                attachment.title = attachmentCursor.getString(3);
                                attachment.uploaded = attachmentCursor.getInt(4) != 0;
                                attachment.statusCode = attachmentCursor.getInt(5);
                                loadedForm.addAttachment(attachment);
                            }
                            attachmentCursor.close();

                            if (type == 1) {
                                CarComponentForm componentForm = (CarComponentForm) loadedForm;
                                // Components come sorted by name, and each one is tied back to the
                                // form number.
                                Cursor componentCursor = dbHelper.db.rawQuery("SELECT UUID,Name,Specification,Comment,Qty,UnitPrice,Property,ValidDistance,LifeTime FROM CarComponent WHERE CarFormNo="
                                        + formNo + " ORDER BY Name ASC", null);
                                while (componentCursor.moveToNext()) {
                                    CarComponent component = new CarComponent();
                                    component.carFormNo = formNo;
                                    component.uuid = componentCursor.getString(0);
                                    component.name = componentCursor.getString(1);
                                    component.specification = componentCursor.getString(2);
                                    component.comment = componentCursor.getString(3);
                                    component.qty = componentCursor.getFloat(4);
                                    component.unitPrice = componentCursor.getDouble(5);
                                    component.property = componentCursor.getInt(6);
                                    component.validDistance = componentCursor.getInt(7);
                                    component.lifeTime = componentCursor.getInt(8);
                                    componentForm.addComponent(component);
                                }
                                componentCursor.close();
                            } else if (type == 2) {
                                CarFuelForm fuelForm = (CarFuelForm) loadedForm;
                                Cursor fuelCursor = dbHelper.db.rawQuery("SELECT UUID,FuelType,Sop,Eop,Quantity,UnitPrice,AvgCost,Distance,Consumption,Economy,NextCarFuelUUID FROM CarFuel WHERE CarFormNo="
                                        + formNo, null);
                                // Only the first CarFuel row for the form is read; when there is
                                // none, the fuel fields keep their defaults.
                                if (fuelCursor.moveToNext()) {
                                    fuelForm.uuid = fuelCursor.getString(0);
                                    fuelForm.fuelType = fuelCursor.getString(1);
                                    fuelForm.sop = fuelCursor.getInt(2);
                                    fuelForm.eop = fuelCursor.getInt(3);
                                    fuelForm.quantity = fuelCursor.getFloat(4);
                                    fuelForm.unitPrice = fuelCursor.getFloat(5);
                                    fuelForm.avgCost = fuelCursor.getFloat(6);
                                    fuelForm.distance = fuelCursor.getInt(7);
                                    fuelForm.consumption = fuelCursor.getFloat(8);
                                    fuelForm.economy = fuelCursor.getFloat(9);
                                    fuelForm.nextCarFuelUuid = fuelCursor.getString(10);
                                }
                                fuelCursor.close();
                            }
                            // The transaction is marked successful only after every query for a
                            // found row has run without throwing.
                            dbHelper.db.setTransactionSuccessful();
                        } else {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        // Always runs, so the transaction is ended even when a query throws;
                        // without setTransactionSuccessful it ends rolled back.
                        dbHelper.db.endTransaction();
                    }
                    // When no row matched, a new form is created, so carForm is non-null after the
                    // reload path.
                    carForm = loadedForm;
                    if (carForm == null) {
                        carForm = dbHelper.createCarForm(carProperty, formType);
                    }
                }
                dbHelper.close();
            }
        }
        // The fragment's own menu supplies the save, copy and delete actions.
        setHasOptionsMenu(true);
        Activity activity = getActivity();
        // Activity-dependent setup is skipped while detached; the title shows the car's nickname
        // and falls back to the plate when the nickname is null.
        if(activity != null) {
            uiHelper = new UiHelper(activity);
            uiHelper.init(null);
            activity.setTitle(carProperty.nickname == null ? carProperty.plate : carProperty.nickname);
            // The adapter starts from the form's attachment list; saveForm treats any entry
            // missing from carForm.attachmentMap as newly added.
            attachmentAdapter = new AttachmentAdapter(activity, carProperty, carForm.attachments);
        }
    }

    /**
     * Stores the car and form identity that onCreate reads, so it must be called before the
     * fragment is created; formNo 0 requests a new form of formType.
     */
    public void setFormArguments(CarPropertyObject carPropertyObject, int formNo, int formType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("CarPropertyObject", carPropertyObject);
        bundle.putSerializable("FormNo", formNo);
        bundle.putSerializable("FormType", formType);
        setArguments(bundle);
    }

    /**
     * Reveals the watch button once an ad is ready, unless the adapter or its ad row does not
     * exist yet. onBindViewHolder covers the case where the ad loaded first.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (formAdapter == null) return;
        if (formAdapter.rewardAdHolder != null) {
            formAdapter.rewardAdHolder.watchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        rewardItem.getType();
        rewardItem.getAmount();
        AdPreferences prefs = AdPreferences.getInstance(getContext());
        SharedPreferences.Editor editor = prefs.getEditor();
        // The time is written only when an editor is available, but commit runs either way.
        if (editor != null) {
            editor.putLong("AdsCloseTimemillis", System.currentTimeMillis());
        }
        prefs.commit();
        if (formAdapter.rewardAdHolder != null) {
            formAdapter.showAdHeader = false;
            formAdapter.notifyItemRemoved(formAdapter.rewardAdHolder.getPosition());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_car_form, container, false);
        RecyclerView list = view.findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created here, after onCreate has resolved carForm and carProperty, and it
        // replaces any earlier adapter each time the view is built.
        list.setAdapter(formAdapter = createFormAdapter());

        attachmentAdapter.account = DatabaseHelper.getAccount(attachmentAdapter.context);

        // Members with a level above zero never get the ad row; for others AdPreferences decides.
        // It is set before the view is returned, so the first layout already uses the final row
        // count.
        if (DatabaseHelper.getAccount(formAdapter.context).memberLevel > 0) {
            formAdapter.showAdHeader = false;
        } else {
            formAdapter.showAdHeader = AdPreferences.getInstance(getContext()).shouldShowAds();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper created in onCreate, after the parent has destroyed the rewarded ad.
        uiHelper.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fm_car_form, menu);
        // A form that is not stored yet (no 0) can't be copied or deleted, and a fuel form (type
        // 2) can't be copied.
        if (carForm.no == 0) {
            menu.findItem(R.id.copy).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
        } else if (carForm.type == 2) {
            menu.findItem(R.id.copy).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.save:
                saveForm();
                return true;
            case R.id.copy:

                // Copy turns the current form into an unsaved one and appends the copy suffix to
                // the title. The odometer starts at the larger of the highest stored odometer and
                // the car's own, e.g. 52000 stored and 51000 on the car gives 52000.
                carForm.resetForCopy();
                carForm.title += getString(R.string.title_copy);
                DatabaseHelper dbHelper = new DatabaseHelper(getContext());
                dbHelper.open();
                carForm.odometer = dbHelper.getMaxOdometer(carProperty.id);
                if (carForm.odometer < carProperty.odometer) {
                    carForm.odometer = carProperty.odometer;
                }
                dbHelper.close();
                // Reset attachments
                attachmentAdapter = new AttachmentAdapter(getContext(), carProperty, carForm.attachments);
                // Rebinding rows makes the grid row pick up the new attachmentAdapter, and
                // invalidating the menu reruns onCreateOptionsMenu for the reset form.
                formAdapter.notifyDataSetChanged();
                final AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.invalidateOptionsMenu();

                return true;
            case R.id.delete:
                // Deletion happens only through the confirmation dialog, handed to
                // DeleteFormListener with this fragment.
                Utility.showConfirmDialog(getContext(), R.string.confirm_delete_data, true, new DeleteFormListener(this));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Saves in stages, and each early exit closes the helper: odometer check against the date,
     * ETag conflict check, subclass validation, then the title check. Only a non-blank title leads
     * to writing; otherwise a message is shown. On success it commits attachment files, inserts or
     * updates the row, updates the car odometer, notifies the UI helper and finishes the activity.
     */
    public void saveForm() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        dbHelper.open();
        QueryResult carPropertyResult = dbHelper.checkOdometer(carProperty.id, carForm.odometer);
        if (!carPropertyResult.isValidFor(carForm.date)) {
            // The header holder reports the odometer conflict described by the query result.
            FormHeaderViewHolder.showOdometerError(this, carPropertyResult);
            dbHelper.close();
            return;
        }
        // The ETag check runs at most once per save: a form without an ETag, or a save the user
        // already confirmed, sets reloadNeeded and skips it.
        if (!reloadNeeded && carForm.etag != null) {
            // Compare with the stored ETag to detect changes made meanwhile
            int carFormNo = carForm.no;
            Cursor cursor = dbHelper.db.rawQuery("SELECT Etag FROM CarForm WHERE No=?", new String[]{String.valueOf(carFormNo)});
            String updatedEtag = null;
            // The last matching row wins; with no row, updatedEtag stays null and counts as
            // changed.
            while (cursor.moveToNext()) {
                updatedEtag = cursor.getString(0);
            }
            cursor.close();
            if (!carForm.etag.equals(updatedEtag)) {
                // On confirmation, reloadNeeded is set and saveForm runs again, this time skipping
                // the comparison; dismissing leaves the form unsaved.
                Utility.showConfirmDialog(getContext(), R.string.alert_data_has_change, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadNeeded = true;
                        saveForm();
                    }
                });
                dbHelper.close();
                return;
            }
        } else {
            reloadNeeded = true;
        }
        if (!validateForm(dbHelper)) {
            dbHelper.close();
            return;
        }
        if (carForm.title != null && !carForm.title.trim().isEmpty()) {
            carForm.title = carForm.title.trim();
            // An empty comment is stored as null and any other comment is trimmed, so "  " is
            // saved as "".
            if (carForm.comment == null || carForm.comment.isEmpty()) {
                carForm.comment = null;
            } else {
                carForm.comment = carForm.comment.trim();
            }
            // Recomputed from scratch: it is true when any kept attachment is not yet uploaded.
            carForm.hasPendingUpload = false;
            Context context = getContext();
            ArrayList<CarFormAttachment> attachments = attachmentAdapter.attachments;

            File cacheDir = context.getExternalCacheDir();
            File picDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            HashMap<String, CarFormAttachment> attachmentHashMap = new HashMap<>();
            // Attachments missing from the saved map are new, so their small and full JPEG files,
            // named by UUID, move from the external cache dir to the external pictures dir.
            for (CarFormAttachment attachment : attachments) {
                if (!carForm.attachmentMap.containsKey(attachment.uuid)) {
                    // Save New
                    File smallPic = new File(cacheDir, attachment.uuid + "_small.jpeg");
                    File smallPicTo = new File(picDir, attachment.uuid + "_small.jpeg");
                    smallPic.renameTo(smallPicTo);
                    File originPic = new File(cacheDir, attachment.uuid + ".jpeg");
                    File originPicTo = new File(picDir, attachment.uuid + ".jpeg");
                    originPic.renameTo(originPicTo);
                }
                if (!attachment.uploaded) {
                    carForm.hasPendingUpload = true;
                }
                attachmentHashMap.put(attachment.uuid, attachment);
            }
            // Saved attachments absent from the edited list were removed, so both of their image
            // files are deleted from the pictures dir.
            for (CarFormAttachment attachment : carForm.attachments) {
                if (!attachmentHashMap.containsKey(attachment.uuid)) {
                    File smallPic = new File(picDir, attachment.uuid + "_small.jpeg");
                    smallPic.delete();
                    File originPic = new File(picDir, attachment.uuid + ".jpeg");
                    originPic.delete();
                }
            }
            // The edited list and the fresh map replace the form's own, so the next save compares
            // against this state.
            carForm.attachments = attachments;
            carForm.attachmentMap = attachmentHashMap;

            // A stored form (nonzero no) is updated, and a new one is inserted.
            if(carForm.no != 0){
                dbHelper.updateCarForm(carForm, false);
            }else{
                dbHelper.insertCarForm(carForm);
            }

            // Update car property odometer
            long carPropertyId = carProperty.id;
            // Raises the car's stored odometer to the highest form odometer and never lowers it: a
            // stored 50000 with a maximum of 52000 becomes 52000 and is marked dirty, while a
            // maximum of 48000 matches no row because of Odometer<?.
            int maxOdometer = dbHelper.getMaxOdometer(carPropertyId);
            dbHelper.db.execSQL("UPDATE CarProperty SET Odometer=?,Dirty=1 WHERE Remove=0 AND Id=? AND Odometer<?",
                    new String[]{String.valueOf(maxOdometer), String.valueOf(carPropertyId), String.valueOf(maxOdometer)});

            dbHelper.close();

            uiHelper.notifyDataChanged();
            getActivity().finish();
        } else {
            Utility.showMessage(getContext(), R.string.please_input_title);
            dbHelper.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the attachment grid holder; non-OK results, and results that arrive before
        // the grid row exists, are ignored.
        AttachmentGridViewHolder controller = attachmentController;
        if (controller != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 999) {
                    // Picked image
                    controller.adapter.addImage(data.getData());
                } else if (requestCode == 998) {
                    // Captured photo
                    if (controller.fragment.getContext() != null) {
                        // The captured photo is read from a fixed file name in the external cache
                        // dir, and only while the holder's fragment is attached.
                        File file = new File(controller.fragment.getContext().getExternalCacheDir(), "iknow99.jpeg");
                        controller.adapter.addImage(Uri.fromFile(file));
                    }
                } else if (requestCode == 997) {
                    // Edited attachment
                    CarFormAttachment editedAttachment = (CarFormAttachment) data.getSerializableExtra("CarFormAttachment");
                    AttachmentAdapter adapter = controller.adapter;
                    // The edited attachment replaces the one with the same UUID in both the list
                    // and the map. The list is then resorted with AttachmentComparator so the grid
                    // order stays consistent.
                    CarFormAttachment oldAttachment = adapter.attachmentMap.get(editedAttachment.uuid);
                    adapter.attachments.remove(oldAttachment);
                    adapter.attachments.add(editedAttachment);
                    adapter.attachmentMap.put(editedAttachment.uuid, editedAttachment);
                    Collections.sort(adapter.attachments, new AttachmentComparator(adapter));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AttachmentGridViewHolder controller = attachmentController;
        // The camera starts only for request code 1 when the first permission was granted, since 0
        // is PackageManager.PERMISSION_GRANTED.
        if (controller != null && requestCode == 1 && grantResults.length > 0 && grantResults[0] == 0) {
            controller.startCamera();
        }
    }

    /**
     * Called from onCreateView; the returned adapter supplies the data rows, their view types and
     * the header holder.
     */
    abstract public FormItemAdapter createFormAdapter();

    /**
     * Run by saveForm with the helper still open and before anything is written; returning false
     * stops the save.
     */
    abstract public boolean validateForm(DatabaseHelper dbHelper);

    /**
     * Row with two ways to drop ads: the watch button plays the rewarded video, which onRewarded
     * answers by hiding this row, and the remove-ads button opens the purchase screen.
     */
    public class RewardAdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RewardAdFrame adFrame;
        public TextView watchButton;

        public RewardAdViewHolder(View adItemView) {
            super(adItemView);
            adItemView.findViewById(R.id.remove_ads).setOnClickListener(this);
            watchButton = adItemView.findViewById(R.id.watch);
            watchButton.setOnClickListener(this);
            adFrame = adItemView.findViewById(R.id.ad_frame);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.watch:
                    // The rewarded video is shown only after the user confirms.
                    Utility.showConfirmDialog(getContext(), R.string.watch_reward_for_stop_ad, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rewardedVideoAd.show();
                        }
                    });
                    break;
                case R.id.remove_ads:
                    // The remove-ads screen opens only with a network connection; otherwise a
                    // message is shown.
                    if (!Utility.isNetworkAvailable(getContext())) {
                        Utility.showMessage(getContext(), R.string.alert_no_connect);
                        return;
                    }
                    Utility.openFragment(getContext(), new RemoveAdsFragment(), null);
                    break;
            }
        }
    }

    /**
     * Rows follow a fixed layout. With 3 data items and the ad shown there are 7 rows: 0 header, 1
     * ad, 2-4 data 0-2, 5 grid, 6 comment. Without the ad there are 6 rows and the data starts at
     * row 1.
     */
    abstract public class FormItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final Context context;
        public final LayoutInflater inflater;
        /**
         * Changing it changes getItemCount and shifts every data position by one, so a change must
         * be paired with a notify call, as onRewarded does.
         */
        public boolean showAdHeader = true;
        /**
         * Created once and reused, so the fragment can reach the watch button after the row is
         * built.
         */
        public RewardAdViewHolder rewardAdHolder = null;

        public FormItemAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        // View types: -1 header, -2 reward ad, -4 attachment grid, -3 comment
        @Override
        public int getItemViewType(int position) {
            // Header and ad checks come first, so with zero data items and the ad shown, positions
            // 2 and 3 become the grid and the comment.
            if (position == 0) {
                return -1;
            } else if (position == 1 && showAdHeader) {
                return -2;
            } else if (position == getItemCount() - 2) {
                return -4;
            } else if (position == getItemCount() - 1) {
                return -3;
            } else {
                // Subtracting 2 (ad shown) or 1 (no ad) turns a list position into a data index
                // for the subclass.
                return getDataItemViewType(showAdHeader ? position - 2 : position - 1);
            }
        }

        @Override
        public int getItemCount() {
            if (showAdHeader) {
                return getDataCount() + 4;
            } else {
                return getDataCount() + 3;
            }
        }

        public abstract int getDataCount();

        public abstract int getDataItemViewType(int dataPosition);

        public abstract RecyclerView.ViewHolder createDataViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

        public abstract FormHeaderViewHolder createHeaderViewHolder(LayoutInflater inflater, ViewGroup parent, CarPropertyObject carProperty);

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {

                case -1:
                    FormHeaderViewHolder formHeaderViewHolder = (FormHeaderViewHolder) holder;
                    formHeaderViewHolder.bind(carForm);
                    break;
                case -2:
                    RewardAdViewHolder rewardHolder = (RewardAdViewHolder) holder;
                    // The banner requests a new ad on every bind when the frame holds an AdView.
                    AdView adView = rewardHolder.adFrame.adView;
                    if (adView != null) {
                        adView.loadAd(new AdRequest.Builder().build());
                    }
                    // This covers a rewarded ad that finished loading before this row existed.
                    if (rewardedVideoAd.isLoaded()) {
                        rewardHolder.watchButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case -4:
                    AttachmentGridViewHolder attachmentViewHolder = (AttachmentGridViewHolder) holder;
                    GridView gridView = attachmentViewHolder.gridView;
                    // The grid always binds the current attachmentAdapter, so a replacement made
                    // by the copy action shows after a rebind.
                    attachmentViewHolder.adapter = attachmentAdapter;
                    gridView.setAdapter(attachmentAdapter);
                    attachmentViewHolder.updateView(attachmentViewHolder.viewState);
                    break;
                case -3:
                    FormCommentViewHolder formCommentViewHolder = (FormCommentViewHolder) holder;
                    formCommentViewHolder.carForm = carForm;
                    // The comment box is empty when there is no form.
                    formCommentViewHolder.commentText.setText(carForm == null ? "" : carForm.comment);
                    break;
                default:
                    if (showAdHeader) {
                        // Uses the same offsets as getItemViewType, so the subclass sees matching
                        // data indexes.
                        bindDataViewHolder(holder, position - 2, getItemViewType(position));
                    } else {
                        bindDataViewHolder(holder, position - 1, getItemViewType(position));
                    }
                    break;

            }
        }

        public abstract void bindDataViewHolder(RecyclerView.ViewHolder holder, int dataPosition, int viewType);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case -1:
                    return createHeaderViewHolder(inflater, parent, carProperty);

                case -2:
                    // The ad row view is inflated once and the same holder is returned on later
                    // requests.
                    if (rewardAdHolder == null) {
                        View rewardAdView = inflater.inflate(R.layout.list_item_form_reward_ad, parent, false);
                        rewardAdHolder = new RewardAdViewHolder(rewardAdView);
                    }
                    return rewardAdHolder;
                case -4:
                    // Each creation of the grid row replaces attachmentController with the new
                    // holder, so results go to the latest grid.
                    attachmentController = new AttachmentGridViewHolder(FormBaseFragment.this, inflater.inflate(R.layout.list_item_form_gridview, parent, false));
                    return attachmentController;
                case -3:
                    return new FormCommentViewHolder(inflater.inflate(R.layout.list_item_form_comment, parent, false));
                default:
                    return createDataViewHolder(inflater, parent, viewType);
            }
        }
    }
}

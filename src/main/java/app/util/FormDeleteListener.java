/*
 * Deletes the form held by a form fragment once the user confirms a dialog. It clears the changed
 * flag and deletes each item's full and small JPEG from the external pictures directory. It then
 * updates the local database. A form that has a stored Etag is only flagged Remove=1; otherwise
 * its component, fuel and form rows are deleted. After that it pauses the fragment's sync service
 * and finishes the activity.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;

import app.database.CarDatabase;
import app.model.CarItem;
import app.model.CarStatus;

import com.lorrinor.fragments.form.CarFormFragment;

import java.io.File;

public final class FormDeleteListener implements DialogInterface.OnClickListener {
    public final CarFormFragment fragment;

    public FormDeleteListener(CarFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CarStatus form = fragment.form;
        Context context = fragment.getContext();
        form.changed = false;

        File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (CarItem item : form.items) {
            File file = new File(cacheDir, app.util.Helpers.appendTwo(new StringBuilder(), item.idKey, "_small.jpeg"));
            file.delete();
            file = new File(cacheDir, app.util.Helpers.appendTwo(new StringBuilder(), item.idKey, ".jpeg"));
            file.delete();
        }

        String sql;
        Object[] data;
        Cursor c;

        CarDatabase database = new CarDatabase(fragment.getContext());
        database.open();

        // The form's kind value is used as the No key in every query below.
        int query = fragment.form.kind;
        boolean synced = false;

        // check if the form has been synced
        sql = "SELECT Etag FROM CarForm WHERE No=" + query;
        c = database.db.rawQuery(sql, null);
        // A row with a non-null Etag counts as synced; if there is no row or the Etag is null,
        // synced stays false.
        if (c.moveToNext() && c.getString(0) != null) {
            synced = true;
        }
        c.close();

        data = new Object[1];
        data[0] = query;

        if (synced) {
            // a synced form is only marked as removed
            sql = "UPDATE CarForm SET\tRemove=1 WHERE No=?";
            database.db.execSQL(sql, data);
        } else {
            sql = "DELETE FROM CarComponent WHERE CarFormNo=?";
            database.db.execSQL(sql, data);

            sql = "DELETE FROM CarFuel WHERE CarFormNo=?";
            database.db.execSQL(sql, data);

            sql = "DELETE FROM CarForm WHERE No=?";
            database.db.execSQL(sql, data);
        }

        // This runs in both branches, so attachment rows are removed even when the form row is
        // only flagged.
        sql = "DELETE FROM CarFormAttachment WHERE CarFormNo=?";
        database.db.execSQL(sql, data);
        database.close();
        fragment.service.pauseSync();
        fragment.getActivity().finish();
    }
}

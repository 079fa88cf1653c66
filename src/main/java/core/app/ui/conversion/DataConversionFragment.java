package core.app.ui.conversion;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;

import java.util.ArrayList;
import java.util.HashSet;

import app.database.CarDatabase;

/**
 * Converts the database of the oldest version ("iknow99.db") into the current one (CarDatabase):
 * every table both databases have is copied, in the columns both have; rows already present are
 * kept. The old file is then deleted, so Launcher stops opening this page.
 */
public class DataConversionFragment extends Fragment implements View.OnClickListener {
    public static final String OLD_DATABASE = "iknow99.db";
    public TextView messageView;
    public Button startButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_data_conversion, container, false);
        messageView = view.findViewById(R.id.conversion_message);
        startButton = view.findViewById(R.id.conversion_start);
        startButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // One run per visit. A failed run keeps the old file, so Launcher offers the page again.
        startButton.setEnabled(false);
        new ConversionTask(this).execute();
    }

    /**
     * Copies the old database's rows into the current database in one transaction and deletes the
     * old file. Returns the number of tables copied.
     */
    public static int convert(Context context) {
        int tables = 0;
        try (CarDatabase database = new CarDatabase(context)) {
            database.open();
            SQLiteDatabase db = database.db;
            // ATTACH is not allowed inside a transaction, so it comes first.
            db.execSQL("ATTACH DATABASE ? AS old", new Object[] { context.getDatabasePath(OLD_DATABASE).getPath() });
            try {
                db.beginTransaction();
                try {
                    for (String table : tableNames(db)) {
                        ArrayList<String> columns = columnNames(db, "old", table);
                        columns.retainAll(columnNames(db, "main", table));
                        if (columns.isEmpty()) {
                            continue;
                        }
                        StringBuilder list = new StringBuilder();
                        for (String column : columns) {
                            if (list.length() > 0) list.append(',');
                            list.append('"').append(column).append('"');
                        }
                        db.execSQL("INSERT OR IGNORE INTO main.\"" + table + "\"(" + list + ") SELECT " + list
                                + " FROM old.\"" + table + "\"");
                        tables++;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                db.execSQL("DETACH DATABASE old");
            }
        }
        context.deleteDatabase(OLD_DATABASE);
        return tables;
    }

    /** The tables of the old database that the current one also has. */
    public static ArrayList<String> tableNames(SQLiteDatabase db) {
        HashSet<String> current = new HashSet<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM main.sqlite_master WHERE type='table'", null)) {
            while (cursor.moveToNext()) current.add(cursor.getString(0));
        }
        ArrayList<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM old.sqlite_master WHERE type='table'"
                + " AND name NOT LIKE 'sqlite%' AND name<>'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                if (current.contains(cursor.getString(0))) names.add(cursor.getString(0));
            }
        }
        return names;
    }

    public static ArrayList<String> columnNames(SQLiteDatabase db, String schema, String table) {
        ArrayList<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA " + schema + ".table_info(\"" + table + "\")", null)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) names.add(cursor.getString(nameIndex));
        }
        return names;
    }

    public static class ConversionTask extends AsyncTask<Void, Void, Boolean> {
        public final DataConversionFragment fragment;
        public final Context context;

        public ConversionTask(DataConversionFragment fragment) {
            this.fragment = fragment;
            this.context = fragment.requireContext().getApplicationContext();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                convert(context);
                return true;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (fragment.getView() == null) {
                return;
            }
            fragment.messageView.setText(success ? R.string.data_conversion_done : R.string.data_conversion_failed);
        }
    }
}

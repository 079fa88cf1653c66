package app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table helpers over CarDatabase: access to the System key/value table.
 */
public class BaseDao {
    /**
     * The Value stored under key in the System table, or null when there is none.
     */
    public static String readSystemValue(SQLiteDatabase db, String key) {
        try (Cursor c = db.rawQuery("SELECT Value FROM System WHERE Key=?", new String[] { key })) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }
}

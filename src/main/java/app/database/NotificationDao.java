/*
 * Reads, counts, updates and deletes rows of the Notification table through a CarDatabase, mapping
 * each row into an AddressInfo. getNotificationPage pages through rows 30 at a time, newest first,
 * and hands each row to readNotification in the column order of its SELECT. markAsRead and
 * deleteNotifications act on one row when id is non-zero and on every row when id is 0. Both then
 * save the given etag under NotificationToken in the System table.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.dao.BaseDao;
import app.address.AddressInfo;

public final class NotificationDao extends BaseDao {
    /**
     * Reads the current row by column index, so the cursor must have the column order of
     * getNotificationPage's SELECT; any non-zero IsRead becomes true.
     */
    public static AddressInfo readNotification(Cursor c) {
        // Same field pairing as NoticeListReader: Language in city, IsRead in isDefault, Time in
        // district, Title in street, Content in postalCode and Etag in province.
        AddressInfo n = new AddressInfo();
        n.id = c.getLong(0);
        n.city = c.getString(1);
        n.isDefault = c.getInt(2) != 0;
        n.district = c.getString(3);
        n.street = c.getString(4);
        n.postalCode = c.getString(5);
        n.province = c.getString(6);
        return n;
    }

    public static ArrayList<AddressInfo> getNotificationPage(CarDatabase carDatabase, int page) {
        // The page number sets the offset: page 0 returns the 30 newest rows, and page 2 skips 60
        // rows and returns the 61st to 90th.
        final String sql = "SELECT Id,Language,IsRead,Time,Title,Content,Etag FROM Notification "
                + " ORDER BY Time DESC LIMIT 30 OFFSET " + (30 * page);
        ArrayList<AddressInfo> result = new ArrayList<>();
        SQLiteDatabase rdb = carDatabase.getWritableDatabase();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = rdb.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                result.add(readNotification(cursor));
            }
        }
        return result;
    }
    public static int countUnread(CarDatabase carDatabase) {
        final String sql = "SELECT COUNT(Id) FROM Notification WHERE IsRead = 0";
        SQLiteDatabase rdb = carDatabase.getReadableDatabase();
        try (Cursor cursor = rdb.rawQuery(sql, null)) {
            // COUNT yields a single row, and the 0 fallback covers a cursor that has no row at
            // all.
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        }
    }

    public static void markAsRead(CarDatabase carDatabase, long id, String etag) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE Notification SET IsRead=1,Etag=? ");
        // An id of 0 leaves out the WHERE clause, so every notification is marked read and gets
        // the new etag.
        if (id != 0L) {
            sql.append("WHERE Id=");
            sql.append(id);
        }
        SQLiteDatabase db = carDatabase.getWritableDatabase();
        db.execSQL(sql.toString(), new Object[]{etag});
        // The etag replaces any earlier NotificationToken, whether one row or all rows were
        // changed.
        db.execSQL("INSERT OR REPLACE INTO System(Key,Value) VALUES(?,?)",
                new String[] { "NotificationToken", etag });
    }

    public static void deleteNotifications(CarDatabase carDatabase, long id, String etag) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM Notification ");
        // An id of 0 drops the WHERE clause and deletes every notification.
        if (id != 0L) {
            sql.append("WHERE Id = ");
            sql.append(id);
        }

        SQLiteDatabase db = carDatabase.getWritableDatabase();
        db.execSQL(sql.toString());
        // As in markAsRead, the etag is stored as NotificationToken after the delete.
        db.execSQL("INSERT OR REPLACE INTO System(Key,Value) VALUES(?,?)",
                new String[] { "NotificationToken", etag });
    }
}

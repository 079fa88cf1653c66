package app.message;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.database.CarDatabase;
import app.model.GoodsMessage;
import app.model.MemberInfo;
import app.model.ChatMessage;
import app.model.StoreMessage;
import app.model.TextMessage;

/**
 * Reads and writes the chat tables Message and MessageMemberInfo of CarDatabase.
 */
public final class LocaleMessageCounter {

    /** The message of the right class for its scheme (1 goods, 2 store, else text). */
    public static ChatMessage newMessage(int scheme, String content) {
        switch (scheme) {
            case 1: return new GoodsMessage(null, content);
            case 2: return new StoreMessage(null, content);
        }
        return new TextMessage(null, content);
    }

    /**
     * Reads a row with the columns Scheme,Content,No,Id,SenderUUID,ReceiverUUID,Type,ReadCount,
     * Time,Etag.
     */
    public static ChatMessage readMessage(Cursor c) {
        ChatMessage message = newMessage(c.getInt(0), c.getString(1));
        message.messageNo = c.getInt(2);
        message.id = c.getLong(3);
        message.sender = c.getString(4);
        message.receiver = c.getString(5);
        message.type = c.getInt(6);
        message.readCount = c.getInt(7);
        message.time = c.getString(8);
        message.etag = c.getString(9);
        return message;
    }

    /**
     * Reads a conversation row with the columns UUID,Nickname,Avatar,Type,Status,SUM(Unread),
     * UpdateTime,CreateTime,Scheme,Content,MAX(Time); the last three are its newest message.
     */
    public static MemberInfo fromCursor(Cursor c) {
        MemberInfo member = new MemberInfo();
        member.uuid = c.getString(0);
        member.nickname = c.getString(1);
        member.avatar = c.getString(2);
        member.type = c.getInt(3);
        member.status = c.getInt(4);
        member.unreadCount = c.getInt(5);
        member.updateTime = c.getString(6);
        member.createTime = c.getString(7);
        if (!c.isNull(9)) {
            member.lastMessage = newMessage(c.getInt(8), c.getString(9));
            member.lastMessage.time = c.getString(10);
        }
        return member;
    }

    /** Number of unread messages received from all members. */
    public static int countUnread(CarDatabase database) {
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Message " +
                "WHERE IsRemove=0 AND ReadCount=0 AND SenderUUID IN (SELECT UUID FROM MessageMemberInfo)", null)) {
            return c.moveToNext() ? c.getInt(0) : 0;
        }
    }

    /** Number of messages of the conversation with member, as the message room lists them. */
    public static int getMessageCount(CarDatabase database, MemberInfo member) {
        final Cursor c;
        if (member.type != 1) {
            c = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Message " +
                    "WHERE IsRemove=0 AND Type <> 1 AND (ReceiverUUID=? OR SenderUUID=?)",
                    new String[]{member.uuid, member.uuid});
        } else {
            c = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Message " +
                    "WHERE Type = 1 AND ReceiverUUID=?", new String[]{member.uuid});
        }
        try {
            return c.moveToNext() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts a message written on this device (Id 0 until the server accepts it) and sets its
     * messageNo to the new row.
     */
    public static void insertMessage(CarDatabase database, ChatMessage message) {
        try (SQLiteStatement sth = database.getWritableDatabase().compileStatement(
                "INSERT INTO Message(Id,SenderUUID,ReceiverUUID,Type,ReadCount,Time,Scheme,Content,Etag) " +
                        "VALUES(?,?,?,?,?,?,?,?,?)")) {
            bindMessage(sth, message);
            message.messageNo = (int) sth.executeInsert();
        }
    }

    /** Stores a message from the server: the row with its Id is updated, else a row is added. */
    public static void saveMessage(CarDatabase database, ChatMessage message) {
        try (SQLiteStatement sth = database.getWritableDatabase().compileStatement(
                "UPDATE Message SET Id=?,SenderUUID=?,ReceiverUUID=?,Type=?,ReadCount=?,Time=?,Scheme=?," +
                        "Content=?,Etag=? WHERE Id=?")) {
            bindMessage(sth, message);
            sth.bindLong(10, message.id);
            if (sth.executeUpdateDelete() > 0) return;
        }
        insertMessage(database, message);
    }

    public static void bindMessage(SQLiteStatement sth, ChatMessage message) {
        sth.bindLong(1, message.id);
        bindString(sth, 2, message.sender);
        bindString(sth, 3, message.receiver == null ? "" : message.receiver);
        sth.bindLong(4, message.type);
        sth.bindLong(5, message.readCount);
        bindString(sth, 6, message.time);
        sth.bindLong(7, message.scheme);
        bindString(sth, 8, message.content == null ? "" : message.content);
        bindString(sth, 9, message.etag);
    }

    public static void bindString(SQLiteStatement sth, int index, String value) {
        if (value == null) sth.bindNull(index);
        else sth.bindString(index, value);
    }

    /** Adds or replaces a member; a null member is ignored. */
    public static void saveMember(CarDatabase database, MemberInfo member) {
        if (member == null || member.uuid == null) return;
        try (SQLiteStatement sth = database.getWritableDatabase().compileStatement(
                "INSERT OR REPLACE INTO MessageMemberInfo(UUID,Nickname,UpdateTime,CreateTime,Avatar," +
                        "UnreadCount,Type,Status) VALUES(?,?,?,?,?,?,?,?)")) {
            sth.bindString(1, member.uuid);
            bindString(sth, 2, member.nickname);
            bindString(sth, 3, member.updateTime);
            bindString(sth, 4, member.createTime);
            bindString(sth, 5, member.avatar);
            sth.bindLong(6, member.unreadCount);
            sth.bindLong(7, member.type);
            sth.bindLong(8, member.status);
            sth.execute();
        }
    }
}

/*
 * Keeps the local message, member and notification tables in step with a server from a background
 * thread inside an Android bound service. onCreate starts a SyncTask loop on syncThread; each pass
 * opens the car database, syncs notifications and then messages, broadcasts whether anything
 * changed to the registered remote callbacks, and then sleeps for a backoff measured in
 * half-second steps. Each sync reads a token from the System table, asks the server what changed
 * since then, deletes, updates or fetches rows to match, and stores the new token. Bound clients
 * use the binder to turn syncing on or off, which also loads or clears the account, to cut the
 * current wait short and to register callbacks. syncEnabled, initialSyncPending, account and
 * retryDelay are shared between binder threads and the sync thread.
 */
package com.lorrinor.message;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.LongSparseArray;

import app.account.UserAccount;
import app.config.ConfigClient;
import app.dao.BaseDao;
import app.database.CarDatabase;
import app.database.NotificationDao;
import app.json.RequestWriter;
import app.json.ServerApi;
import app.message.LocaleMessageCounter;
import app.model.MemberInfo;
import app.model.ChatMessage;
import app.address.AddressInfo;
import app.net.ApiClient;
import app.net.ItemMeta;
import app.parser.EtagRecordListParser;
import app.parser.MessageListReader;
import app.parser.NoticeListReader;
import app.parser.UserListReader;

import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.lorrinor.server.ServerException;

public class MsgSyncService extends Service implements Handler.Callback {

    /**
     * Static, so notifyCallbacks and the binder broadcast to the same registrations.
     */
    public final static RemoteCallbackList<IMsgSyncServiceCallback> callbacks = new RemoteCallbackList<>();
    public Thread syncThread;
    /**
     * Set in onCreate and read by the binder's startSync and stopSync to reset the backoff of the
     * running loop.
     */
    public SyncTask syncTask;


    /**
     * Delivers to every registered callback. A RemoteException from one callback does not stop
     * delivery to the ones after it.
     */
    public static void notifyCallbacks(MsgSyncService service, boolean received)
    {
        final RemoteCallbackList<IMsgSyncServiceCallback> callbacks = service.callbacks;
        // RemoteCallbackList does not allow a second beginBroadcast while one is open, so this and
        // showNotification lock the same list to keep a sync-thread broadcast from overlapping a
        // binder-thread one.
        synchronized (callbacks) {
        final int M = callbacks.beginBroadcast();
        for (int i = 0; i < M; i++) {
            try {
                callbacks.getBroadcastItem(i).onSyncStateChanged(received);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Must pair with beginBroadcast even when callbacks threw, or the next beginBroadcast
        // fails.
        callbacks.finishBroadcast();
        }
    }

    public final class SyncTask implements Runnable
    {
        /**
         * Counts half-second sleeps between passes: 2 after a change (1 s), growing by 2 up to 10
         * (5 s) while nothing changes, and 5 (2.5 s) when offline, disabled or after a
         * ServerException. startSync and stopSync set it to 0 so the loop wakes after its current
         * sleep.
         */
        public int retryDelay = 0;
        /**
         * Checked by the loop and by the sleep loop; onDestroy sets it together with an interrupt.
         */
        public boolean stopped = false;
        public ApiClient client;

        public void run()
        {
            // One client per thread run, shared by every request made in the sync methods below.
            client = new ApiClient(MsgSyncService.this);
            try {
                while (!stopped) {
                    try {
                        // When sync is off or the network is down, no request is made and the loop
                        // just waits 2.5 s and checks again.
                        if (Utility.isNetworkAvailable(MsgSyncService.this) &&
                                syncEnabled) {
                            boolean changed;
                            // The database is opened and closed on every pass; notifications are
                            // synced before messages.
                            try (CarDatabase car = new CarDatabase(MsgSyncService.this)) {
                                car.open();
                                changed = syncNotifications(car);
                                // syncMessages runs even when notifications changed, and this form
                                // keeps a true result from either call.
                                if (syncMessages(car)) changed = true;
                            }
                            if (changed) {
                                retryDelay = 2;
                            } else if (retryDelay < 10) {
                                retryDelay += 2;
                            }
                            // Callbacks hear after every pass that reached the server, with false
                            // when nothing changed.
                            notifyCallbacks(MsgSyncService.this,
                                    changed);
                        } else {
                            retryDelay = 5;
                        }
                    } catch (ServerException e) {
                        e.printStackTrace();
                        retryDelay = 5;
                    }
                    int i = 0;
                    // A do-while sleeps at least once, so retryDelay 0 still waits 500 ms, and
                    // retryDelay 2 waits two steps (1 s); stopped is checked after each step so
                    // shutdown waits at most one step.
                    do {
                        Thread.sleep(500);
                        i++;
                    } while (i < retryDelay && !stopped);
                }
            }
            catch (InterruptedException e) {
                // onDestroy interrupts the thread while it sleeps, which lands here and ends
                // run().
                stopped = true;
            }
        }


        /**
         * 使用Token來同步新的訊息或新的訊息內容
         * */
        public boolean syncMessages(CarDatabase car) throws ServerException
        {
            // Runs four steps in order: token-based message sync, a member refresh while
            // initialSyncPending is set, a fetch of members missing for message partners, and an
            // upload of rows with Id 0; any step that changes data makes the result true.
            boolean changed = false;
            // A null token means there is no stored token, so the whole message list is fetched
            // instead of a change list.
            String syncToken = BaseDao.readSystemValue(car.getWritableDatabase(),
                    "MessageToken");
            MessageListReader reader;
            EtagRecordListParser etagReader;
            /* 如果沒有Token，一開始就進行同步 */
            if (syncToken == null) {
                HttpURLConnection connection = null;
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("M", "GetPackets");
                    connection = client.postForm("Message", params, true);
                    BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                    reader = new MessageListReader(stream);
                    // The reader is built before the stream is closed, so it has read the whole
                    // response by then.
                    stream.close();
                } catch (IOException e) {
                    // Every I/O failure becomes a ServerException, which run() catches and answers
                    // with a 2.5 s wait.
                    throw new ServerException(-10);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                syncToken = reader.syncToken;
                final ArrayList<ChatMessage> messages = reader.messages;
                final int M = messages.size();
                if (M > 0) {
                    // When any message comes back, the first message's token, if it has one,
                    // replaces the token from the response envelope (the reader fills none).
                    if (messages.get(0).syncToken != null) syncToken = messages.get(0).syncToken;
                    for (final ChatMessage message: messages) {
                        // Every returned message is stored through LocaleMessageCounter; the
                        // result is true whenever at least one came back.
                        LocaleMessageCounter.saveMessage(car, message);
                    }
                    changed = true;
                }
            }
            /* 還能使用Token來比對是否有新的訊息 */
            else {
                HttpURLConnection connection = null;
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("M", "GetSyncToken");
                    params.put("SyncToken", syncToken);
                    connection = client.postForm("Message", params, true);
                    BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                    // The reply is a list of id, etag and exists records for messages changed
                    // since the token.
                    etagReader = new EtagRecordListParser(stream);
                    stream.close();
                } catch (IOException e) {
                    throw new ServerException(-10);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // The response's token replaces the stored one even when no records come back.
                syncToken = etagReader.syncToken;
                ArrayList<ItemMeta> records = etagReader.records;
                int M = records.size();
                if (M > 0) {
                    ArrayList<Long> deletedIds = new ArrayList<>(),
                            ids = new ArrayList<>();
                    LongSparseArray<ItemMeta> recordMap = new LongSparseArray<>();
                    // Records marked as not existing are deletions; the rest are indexed by id for
                    // etag checks and fetches.
                    for (final ItemMeta message : records) {
                        if (!message.exists)
                            deletedIds.add(message.id);
                        else {
                            recordMap.append(message.id, message);
                            ids.add(message.id);
                        }
                    }
                    if (deletedIds.size() != 0) {
                        // Ids are longs, so they are joined straight into the SQL; for deleted ids
                        // 5 and 9 the statement becomes DELETE FROM Message WHERE Id IN(5,9) once
                        // setLength drops the trailing comma.
                        StringBuilder sb = new StringBuilder("DELETE FROM Message" +
                                " WHERE Id IN(");
                        for (Long id : deletedIds)
                            sb.append(id).append(",");
                        sb.setLength(sb.length() - 1);
                        sb.append(")");
                        car.getWritableDatabase().execSQL(sb.toString());
                    }
                    // Holds etags only for the changed ids already stored locally; ids the
                    // database does not have are absent here.
                    final LongSparseArray<String> localEtags = new LongSparseArray<>();
                    if (ids.size() != 0) {
                        StringBuilder sb = new StringBuilder("SELECT Id,etag FROM Message" +
                                " WHERE Id IN(");
                        for (Long id : ids) {
                            sb.append(id).append(",");
                        }
                        sb.setLength(sb.length() - 1);
                        sb.append(")");

                        try (Cursor cur = car.getReadableDatabase().rawQuery(sb.toString(),
                                null)) {
                            while (cur.moveToNext()) {
                                localEtags.append(cur.getLong(0),
                                        cur.getString(1));
                            }
                        }
                    }
                    // Every key here came from the IN list built from recordMap, so
                    // recordMap.get(key) finds a record.
                    for (int i = 0; i < localEtags.size(); i++) {
                        final long key = localEtags.keyAt(i);
                        ItemMeta message1 = recordMap.get(key);
                        /* 如果發現Etag和資料庫的一致，
                         * 那就不更新 */
                        if (message1.etag.equals(localEtags.valueAt(i))) {}
                        else {
                            // A changed etag on a known message updates only ReadCount, Etag and
                            // Time, and only when the record's extra carries both Time and
                            // ReadCount; otherwise the row keeps its old etag.
                            String time = message1.extra == null ? null : (String) message1.extra.get("Time"),
                                    readCount = message1.extra == null ? null : (String) message1.extra.get("ReadCount");
                            if (time != null && readCount != null) {
                                car.getWritableDatabase().execSQL("UPDATE Message" +
                                                " SET ReadCount=?,Etag=?,Time=?" +
                                                " WHERE Id=?",
                                        new String[]{
                                                readCount,
                                                message1.etag,
                                                time,
                                                String.valueOf(message1.id)});
                            }
                        }
                        recordMap.remove(key);
                        // key is a long, so this resolves to remove(Object) after boxing and
                        // removes the id value, not an index; afterwards ids holds only ids
                        // unknown locally.
                        ids.remove(key);
                    }
                    // Ids the database lacks are fetched in one MultiGetPacket request and stored
                    // like a full sync.
                    if (ids.size() > 0) {
                        HttpURLConnection multiGetConnection = null;
                        try {
                            RequestWriter writer = new ServerApi();
                            writer.writeMultiGetIds(ids);
                            multiGetConnection = client.postJson("Message?M=MultiGetPacket", writer, true);
                            BufferedInputStream stream = new BufferedInputStream(multiGetConnection.getInputStream());
                            reader = new MessageListReader(stream);
                            stream.close();
                        } catch (IOException e) {
                            throw new ServerException(-10);
                        } finally {
                            if (multiGetConnection != null) multiGetConnection.disconnect();
                        }
                        for (final ChatMessage message: reader.messages) {
                            LocaleMessageCounter.saveMessage(car, message);
                        }
                    }
                    // Set whenever the server listed records, even if every etag matched.
                    changed = true;
                }
            }
            // Stores the new token, writing an empty token as SQL NULL; when no token came back
            // the stored row is left as it was.
            if (syncToken != null) car.getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO System(Key,Value)" +
                            " VALUES(?,?)", new String[] {"MessageToken", syncToken.isEmpty() ? null : syncToken});

            /* 發現沒有成員資料或成員資料更新 */
            if (initialSyncPending) {
                // Cleared before the request, so a failure below does not repeat the member
                // refresh until stopSync sets the flag again.
                initialSyncPending = false;
                // The newest UpdateTime among stored members is sent as the member token; with an
                // empty table it stays null and no token is sent.
                String lastUpdate = null;
                try (Cursor cur = car.getReadableDatabase().rawQuery("SELECT MAX(UpdateTime)" +
                        " FROM MessageMemberInfo", null)) {
                    if (cur.moveToNext()) lastUpdate = cur.getString(0);
                }
                UserListReader memberReader;
                HttpURLConnection connection = null;
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("M", "GetMembers");
                    if (lastUpdate != null)
                        params.put("SyncToken", lastUpdate);
                    connection = client.postForm("Message", params, true);
                    BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                    memberReader = new UserListReader(stream);
                    stream.close();
                } catch (IOException e) {
                    throw new ServerException(-10);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                final ArrayList<MemberInfo> users = memberReader.users;
                final int M = users.size();
                if (M > 0) changed = true;
                for (final MemberInfo user : users) {
                    LocaleMessageCounter.saveMember(car, user);
                }
            }
            // Read once into a local because a binder thread can clear account at any time;
            // without an account the steps below are skipped.
            final UserAccount currentAccount = account;
            if (currentAccount == null) return changed;
            final String uuid = currentAccount.uuid;
            // Collects the other party of each non-removed message with no MessageMemberInfo row
            // (UpdateTime IS NULL after the left join); excluding the user's own uuid keeps them
            // out, and UNION drops duplicates.
            ArrayList<String> uuidRemote = new ArrayList<>();
            /* 查詢和使用者最近聯絡的成員，且沒有資料 */
            try (Cursor cur = car.getWritableDatabase().rawQuery("SELECT DISTINCT SenderUUID AS uuid" +
                            " FROM Message" +
                            " LEFT JOIN MessageMemberInfo ON MessageMemberInfo.UUID= Message.SenderUUID" +
                            " WHERE UpdateTime IS NULL AND " +
                            " SenderUUID<>? AND IsRemove=0" +
                            " UNION SELECT DISTINCT ReceiverUUID AS uuid" +
                            " FROM Message" +
                            " LEFT JOIN MessageMemberInfo ON MessageMemberInfo.UUID= Message.ReceiverUUID" +
                            " WHERE UpdateTime IS NULL AND " +
                            " ReceiverUUID<>? AND IsRemove=0 ", new String[]{uuid, uuid})) {
                while (cur.moveToNext()) {
                    uuidRemote.add(cur.getString(0));
                }
            }
            uuidRemote.size();
            // All missing members are fetched in one MultiGetMember request and stored.
            if (uuidRemote.size() > 0)
            {
                String uuidToken = uuidRemote.get(0);
                UserListReader userListReader;
                HttpURLConnection connection = null;
                try {
                    RequestWriter writer = new ServerApi();
                    writer.writeMultiGetKeys(uuidRemote);
                    connection = client.postJson("Message?M=MultiGetMember", writer, true);
                    BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                    userListReader = new UserListReader(stream);
                    stream.close();
                } catch (IOException e) {
                    throw new ServerException(-10);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                for (MemberInfo memberInfo: userListReader.users)
                    LocaleMessageCounter.saveMember(car, memberInfo);
                changed = true;
            }
            // Rows with Id 0 have no server id yet; each is uploaded and then takes its id from
            // the response.
            final ArrayList<ChatMessage> unsyncedMessages = new ArrayList<>();
            try (Cursor cur = car.getReadableDatabase().rawQuery(
                    "SELECT Scheme,Content,No,Id,SenderUUID," +
                            "ReceiverUUID,Type,ReadCount,Time,Etag" +
                            " FROM Message" +
                            " WHERE Id=0",
                    null)) {
                while (cur.moveToNext()) {
                    unsyncedMessages.add(
                            LocaleMessageCounter.readMessage(cur));
                }
            }
            if (unsyncedMessages.size() > 0) {
                EtagRecordListParser records;
                HttpURLConnection connection = null;
                try {
                    ServerApi writer = new ServerApi();
                    writer.writeMessagesMultiPut(unsyncedMessages);
                    connection = client.postJson("Message?M=Send", writer, true);
                    BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                    records = new EtagRecordListParser(stream);
                    stream.close();
                } catch (IOException e) {
                    throw new ServerException(-10);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                ArrayList<ItemMeta> messages = records.records;
                final int M = messages.size();
                if (M > 0)
                    changed = true;
                // The response's Tag is matched to a row's No to write the server Id, ReadCount,
                // Etag and Time; a record lacking Tag or ReadCount leaves its row at Id 0, so it
                // is sent again on the next pass.
                for (final ItemMeta record: messages) {
                    if (record.extra == null) continue;
                    String tag = (String)record.extra.get("Tag"),
                            readCount = (String)record.extra.get("ReadCount");
                    if (tag != null && readCount != null)
                        car.getWritableDatabase().execSQL("UPDATE Message" +
                                        " SET Id=?,ReadCount=?,Etag=?,Time=?" +
                                        " WHERE No=?",
                                new String[]{
                                        String.valueOf(record.id),
                                        readCount,
                                        record.etag,
                                        (String) record.extra.get("Time"),
                                        tag});
                }
            }
            return changed;
        }


        /**
         * 使用Token來同步新的通知或通知是否被刪除
         * */
        public boolean syncNotifications(CarDatabase car) throws ServerException
        {
            // Unlike messages, one TokenList request serves both the first and later syncs;
            // without a stored token no SyncToken is sent.
            final String lastToken = BaseDao.readSystemValue(
                    car.getWritableDatabase(), "NotificationToken");
            EtagRecordListParser etagRecordListParser = null;
            HttpURLConnection connection = null;
            boolean changed = false;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("M", "TokenList");
                if (lastToken != null)
                    params.put("SyncToken", lastToken);
                connection = client.postForm("Notification", params, true);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(
                        connection.getInputStream());
                etagRecordListParser = new EtagRecordListParser(bufferedInputStream);
                bufferedInputStream.close();
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) connection.disconnect();
            }
            ArrayList<ItemMeta> records = etagRecordListParser.records;
            final int M = records.size();
            // Any listed record counts as a change, even if its etag matches below.
            if (M > 0) changed = true;
            final ArrayList<Long> removed = new ArrayList<>();
            final LongSparseArray<String> etagMap = new LongSparseArray<>();
            for (final ItemMeta record: records) {
                // Deleted notifications go to removed; the rest map id to server etag in etagMap.
                if (!record.exists)
                    removed.add(record.id);
                else etagMap.put(record.id, record.etag);
            }
            if (removed.size() > 0) {
                // Deletions are applied before the syncEnabled check below, so they stick even
                // when the pass ends early.
                if (removed.size() != 0) {
                    StringBuilder sb = new StringBuilder("DELETE FROM Notification" +
                            " WHERE Id IN(");
                    for (Long id : removed) {
                        sb.append(id).append(',');
                    }
                    sb.setLength(sb.length() - 1);
                    sb.append(")");
                    car.getWritableDatabase().execSQL(sb.toString());
                }
            }
            // Removes from etagMap every notification whose stored etag equals the server's,
            // leaving only new or changed ids to fetch.
            if (etagMap.size() > 0) {
                ArrayList<Long> removedIds = new ArrayList<>();
                for (int i = 0; i < etagMap.size(); i++)
                    removedIds.add(etagMap.keyAt(i));
                final LongSparseArray<AddressInfo> notificationMap = new LongSparseArray<>();
                if (removedIds.size() > 0) {
                    StringBuilder sb = new StringBuilder("SELECT Id,Language,IsRead,Time,Title,Content,Etag FROM Notification ");
                    sb.append("WHERE Id IN(");
                    for (Long refId : removedIds) {
                        sb.append(refId).append(',');
                    }
                    sb.setLength(sb.length() - 1);
                    sb.append(")");

                    try (Cursor cur = car.getWritableDatabase().rawQuery(sb.toString(),
                            null)) {
                        while (cur.moveToNext()) {
                            AddressInfo refAcc = NotificationDao.readNotification(cur);
                            notificationMap.put(refAcc.id, refAcc);
                        }
                    }
                }
                for (int i = 0; i < notificationMap.size(); i++) {
                    AddressInfo notificationLocal = notificationMap.valueAt(i);
                    String etag = etagMap.get(notificationLocal.id);
                    // province is the field that the insert below writes to the Etag column; an id
                    // with no server etag gives null here and is kept.
                    if (notificationLocal.province.equals(etag))
                        etagMap.delete(notificationLocal.id);
                }
            }


            // If sync was turned off meanwhile, the pass ends without fetching and without saving
            // the new token, so the same records are asked for next time.
            if (!syncEnabled) return false;



            if (etagMap.size() > 0) {
                ArrayList<Long> removedIds = new ArrayList<>();
                for (int i = 0; i < etagMap.size(); i++)
                    removedIds.add(etagMap.keyAt(i));
                NoticeListReader response;
                HttpURLConnection multiGetConnection = null;
                try {
                    RequestWriter writer = new ServerApi();
                    writer.writeMultiGetIds(removedIds);
                    // The remaining ids are fetched in one MultiGet request.
                    multiGetConnection = client.postJson("Notification?M=MultiGet", writer, true);
                    BufferedInputStream stream = new BufferedInputStream(multiGetConnection.getInputStream());
                    response = new NoticeListReader(stream);
                    stream.close();
                } catch (IOException e) {
                    throw new ServerException(-10);
                } finally {
                    if (multiGetConnection != null) multiGetConnection.disconnect();
                }

                final ArrayList<AddressInfo> notifications = response.notices;
                final int len = notifications.size();
                for (int i = 0; i < len; i++) {
                    final AddressInfo notification = notifications.get(i);
                    // INSERT OR REPLACE covers both new and changed notifications, keyed by Id.
                    car.getWritableDatabase().execSQL("INSERT OR REPLACE INTO Notification" +
                                    "(Id,Language,IsPublic,IsRead," +
                                    "Time,Title,Content,Etag)" +
                                    " VALUES(?,?,?,?,?,?,?,?)",
                            new Object[]{
                                    notification.id,
                                    notification.city,
                                    notification.isSelected,
                                    notification.isDefault,
                                    notification.district,
                                    notification.street,
                                    notification.postalCode,
                                    notification.province});
                }
            }
            // The token from the TokenList reply is stored even when it is null.
            final String newToken = etagRecordListParser.syncToken;
            car.getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO System(Key,Value)" +
                            " VALUES(?,?)", new String[] {"NotificationToken", newToken});
            return changed;
        }
    }


    /**
     * syncEnabled starts false, so the loop stays idle until a client calls setSyncEnabled(true);
     * initialSyncPending starts true so the first message sync refreshes members.
     */
    public boolean syncEnabled = false, initialSyncPending = true;
    /**
     * Set or cleared only by setSyncEnabled; syncMessages reads it once per pass.
     */
    public UserAccount account;

    @Override
    public boolean handleMessage(Message message) {
        // No message types are handled; returning false leaves each message to the Handler's own
        // handling.
        switch(message.what) {
        }
        return false;
    }

    {
        new Handler(this);
    }

    /**
     * These methods run on binder threads and only set fields that the sync thread reads on its
     * next pass or wait step.
     */
    public final IMsgSyncServiceBinder.Stub binder = new IMsgSyncServiceBinder.Stub() {
        // Relays a message to every registered callback under the same lock as notifyCallbacks;
        // one failing callback does not stop the rest.
        @Override
        public void showNotification(String senderUUID, String messageNo, Map<String, String> messageInfo) throws RemoteException {
            final RemoteCallbackList<IMsgSyncServiceCallback> callbacks = MsgSyncService.callbacks;
            synchronized (callbacks) {
            final int M = callbacks.beginBroadcast();
            for (int i = 0; i < M; i++) {
                try {
                    callbacks.getBroadcastItem(i).onMessageReceived(senderUUID, messageNo, messageInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
            }
        }

        @Override
        public void setSyncEnabled(boolean enabled) {
            // Enabling loads the current user from ConfigClient, and disabling clears it so
            // syncMessages stops after the token step.
            MsgSyncService.this.syncEnabled = enabled;
            if (enabled) MsgSyncService.this.account = ConfigClient.instance.getUserInfo();
            else MsgSyncService.this.account = null;
        }
        @Override
        public void startSync() {
            // Before onCreate has built the task there is nothing to wake; during a pass the reset
            // is overwritten when the pass ends.
            if (MsgSyncService.this.syncTask != null)
                MsgSyncService.this.syncTask.retryDelay = 0;
        }
        @Override
        public void stopSync() {
            // Does not halt the loop: it marks members for a fresh fetch and wakes the loop so the
            // next pass does it.
            MsgSyncService.this.initialSyncPending = true;
            if (MsgSyncService.this.syncTask != null)
                MsgSyncService.this.syncTask.retryDelay = 0;
        }
        @Override
        public void registerCallback(IMsgSyncServiceCallback cb) {
            // Null callbacks are ignored; registration lives in the static list shared with
            // notifyCallbacks.
            if (cb != null)
                MsgSyncService.callbacks.register(cb);
        }
        @Override
        public void unregisterCallback(IMsgSyncServiceCallback cb) {
            if (cb != null)
                MsgSyncService.callbacks.unregister(cb);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // action is read but not used.
        final String pkgName = intent.getPackage(), action = intent.getAction();
        String pkg = getPackageName();
        // Only an intent naming this app's package gets the binder; an intent without a package
        // gives null, which fails the comparison.
        if (!pkg.equals(pkgName)) return null;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        final String pkgName = intent.getPackage();
        return super.onUnbind(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A killed service is not recreated just to finish this start, because it is
        // START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // The loop starts when the service is created, whether or not a client has bound.
        syncThread = new Thread((syncTask = new SyncTask()));
        syncThread.start();
    }

    @Override
    public void onDestroy() {
        // Both are needed: stopped ends the loop at its next check, and the interrupt cuts an
        // ongoing sleep short.
        syncTask.stopped = true;
        syncThread.interrupt();
        super.onDestroy();
    }
}

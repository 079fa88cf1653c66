/*
 * Lists the locally stored notifications and keeps the list in step with the server. The adapter
 * takes its row count from the Notification table and loads rows lazily, 30 at a time, into an LRU
 * cache keyed by list position. update() recounts the rows, empties that cache and redraws the
 * list. update() runs on resume, after a successful background sync through MsgSyncClient, and
 * after the mark-read-all and delete-all tasks finish. The tasks update the local database only
 * after the server call succeeds. Tapping a row opens the content screen for that Id.
 */
package com.lorrinor.fragments.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LruCache;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.message.MsgSyncClient;
import com.lorrinor.util.Utility;

import java.util.ArrayList;
import java.util.Map;

import app.address.AddressInfo;
import app.database.CarDatabase;
import app.database.NotificationDao;
import app.json.ServerApi;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import base.BaseFragment;

public class NotificationFragment extends BaseFragment {
    public MsgSyncClient messageClient = null;
    public NotificationAdapter adapter = null;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created here but bound in onCreateView and unbound in onDestroy, so its
        // lifetime spans the fragment rather than the view.
        messageClient = new MsgSyncClient(getContext());
    }

    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.notification, menu);
    }

    @NonNull
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View view = inflater.inflate(R.layout.fm_recyclerview, container, false);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.laySwipe);
        // Swipe-to-refresh is disabled; refreshes come from sync events, resume and the menu tasks
        // instead.
        swipeRefresh.setEnabled(false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);

        if (activity != null) {
            setTitleRes(R.string.page_notification);

            adapter = new NotificationAdapter(activity);
            recyclerView.setAdapter(adapter);

            messageClient.bind(new MsgSyncClient.MessageListener() {
                @Override
                public final void onConnected() {
                    try {
                        // A sync is requested as soon as the service connects. The list reloads
                        // later through onSyncStateChanged, not here.
                        messageClient.service.startSync();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public final void onDisconnected() {
                }

                @Override
                public final void onMessageReceived(String action, String title, Map<String , String> payload) {
                }

                @Override
                public final void onSyncStateChanged(boolean success) {
                    // A failed sync leaves the list as it is; only success triggers a reload from
                    // the database.
                    if (!success) return;
                    adapter.update();
                }
            });
        }

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unbinding here pairs with the bind in onCreateView, so the service connection does not
        // outlive the fragment.
        if (messageClient != null) messageClient.unbind();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return false;
        // Both menu actions call the server, so without a connection a dialog is shown and the
        // item is reported unhandled.
        if (!Utility.isNetworkAvailable(activity)) {
            Utility.showResourceDialog(R.string.alert_no_connect, activity);
            return false;
        }

        switch(item.getItemId()) {
            case R.id.read_all:
                final MarkReadTask task1 = new MarkReadTask(activity, adapter);
                // Both menu tasks get 0L as their only argument and receive the adapter, so they
                // can refresh the list when they finish.
                task1.execute(0L);
                break;
            case R.id.delete_all:
                final DeleteNotificationTask task2 = new DeleteNotificationTask(activity, adapter);
                task2.execute(0L);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made elsewhere, such as an item marked read
        // or deleted on the content screen.
        adapter.update();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    public static final class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ServerAsyncTask.ResultCallback {
        /**
         * Keys are list positions. LruCache's default sizeOf counts each entry as 1, so the limit
         * is 128000 notifications rather than bytes.
         */
        public final LruCache<Integer, AddressInfo> notificationCache = new LruCache<>(32000 * 4);
        public final Context context;
        public final LayoutInflater inflater;
        /**
         * Set only by update(); getItemCount reports this cached count instead of querying the
         * database on every call.
         */
        public int itemCount = 0;

        public NotificationAdapter(AppCompatActivity activity) {
            super();

            context = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The count is loaded at construction, so the first layout already knows how many rows
            // to show.
            update();
        }

        @Override
        public final void onResult(boolean success, ServerResponse responseReader) {
            // The adapter is also a server-task callback: a successful result reloads the count
            // and the cache.
            if (!success) return;
            update();
        }

        @Override
        public final int getItemCount() {
            return itemCount;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AddressInfo notification = notificationCache.get(position);
            if (notification == null) {
                // Notifications are loaded from the database in pages of 30
                final int page = position / 30;
                try (final CarDatabase db = new CarDatabase(context)) {
                    db.open();
                    final ArrayList<AddressInfo> notifications = NotificationDao.getNotificationPage(db, page);

                    int startIndex = page * 30;
                    for (AddressInfo n: notifications) {
                        notificationCache.put(startIndex, n);
                        ++startIndex;
                    }
                }

                notification = notificationCache.get(position);
                // If the page query returned no row for this position, binding stops and the
                // holder keeps its previous contents.
                if (notification == null) return;
            }

            if (holder instanceof NotificationViewHolder) {
                NotificationViewHolder nvh = (NotificationViewHolder) holder;
                nvh.notification = notification;
                nvh.subjectView.setText(notification.street);
                // A set isDefault hides the unread marker, matching the content screen, which
                // skips marking such items read.
                nvh.readStatusView.setVisibility(notification.isDefault ? View.GONE : View.VISIBLE);

                // The body is stored as HTML; parsing it and taking text() gives a plain-text
                // preview for the list row.
                Element html = Jsoup.parse(notification.postalCode);
                nvh.contentView.setText(html.text());
                nvh.timeView.setText(Utility.normalizeDate(notification.district));
            }
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = inflater.inflate(R.layout.list_item_notification, parent, false);
            return new NotificationViewHolder(v);
        }

        /**
         * The Notification table is the single source for the count and the pages. Recounting,
         * evicting every cached page and calling notifyDataSetChanged makes each row reload on its
         * next bind.
         */
        public final void update() {
            try (final CarDatabase db = new CarDatabase(context)) {
                db.open();

                final SQLiteDatabase database = db.getWritableDatabase();
                try (final Cursor cur = database.rawQuery("SELECT COUNT(Id) FROM Notification", null)) {
                    // An empty cursor gives a count of 0, which leaves the list empty.
                    itemCount = cur.moveToNext() ? cur.getInt(0) : 0;
                }
            }
            notificationCache.evictAll();

            notifyDataSetChanged();
        }
    }

    public static final class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView subjectView;
        public final TextView contentView;
        public final TextView timeView;
        public final View readStatusView;
        public AddressInfo notification = null;

        public NotificationViewHolder(View view) {
            super(view);
            // The holder is its own click listener. It reads the notification assigned at bind
            // time, so an unbound holder ignores clicks.
            view.setOnClickListener(this);

            subjectView = view.findViewById(R.id.subject);
            contentView = view.findViewById(R.id.content);
            timeView = view.findViewById(R.id.time);
            readStatusView = view.findViewById(R.id.read_status);
        }

        @Override
        public final void onClick(View v) {
            if (notification == null) return;
            final Context context= v.getContext();
            final Bundle bundle = new Bundle();
            // The key is spelled exactly as the content fragment reads it; the two must match or
            // the content fragment finds no row.
            bundle.putLong("NofificationId", notification.id);
            NavigationActivity.navigateFromContext(context, R.id.notification_content, bundle);
        }
    }

    public static final class MarkReadTask extends ServerAsyncTask<Long, Integer> {
        public long notificationId = 0;
        public NotificationAdapter adapter = null;

        public MarkReadTask(FragmentActivity activity, NotificationAdapter adapter) {
            super(activity);
            this.adapter = adapter;
        }

        @Override
        public final ServerResponse request(ApiClient client, Long[] args) throws ServerException {
            // The id is kept in a field because deliverResult, which runs after request, receives
            // only the response.
            notificationId = args[0];
            return ServerApi.readNotification(client, notificationId);
        }

        @Override
        public final void deliverResult(boolean status, ServerResponse responseReader) {
            if (!status) { return; }
            // Local changes are skipped when no live context remains, for example after the
            // activity is gone.
            final Context context = getLiveContext();
            if (context == null) return;

            try (final CarDatabase db = new CarDatabase(context)) {
                db.open();
                // The local row is marked read with the sync token returned by the server. The
                // adapter is refreshed only after this write.
                NotificationDao.markAsRead(db, notificationId, responseReader.syncToken);
            }

            adapter.update();
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }
    }

    public static final class DeleteNotificationTask extends ServerAsyncTask<Long, Integer> {
        public NotificationAdapter adapter = null;

        public DeleteNotificationTask(FragmentActivity activity, NotificationAdapter adapter) {
            super(activity);
            this.adapter = adapter;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public final ServerResponse request(ApiClient client, Long[] args) throws ServerException {
            // The server delete uses the id passed to execute.
            return ServerApi.deleteNotification(client, args[0]);
        }

        @Override
        public final void deliverResult(boolean status, ServerResponse responseReader) {
            if (!status) return;

            final Context context = getLiveContext();
            if (context == null) return;

            try (final CarDatabase db = new CarDatabase(context)) {
                db.open();
                // The local delete passes 0L together with the response's sync token; the list is
                // refreshed after the database is closed.
                NotificationDao.deleteNotifications(db, 0L, responseReader.syncToken);
            }
            adapter.update();
        }
    }
}

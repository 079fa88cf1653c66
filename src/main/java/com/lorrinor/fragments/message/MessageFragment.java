package com.lorrinor.fragments.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.message.MsgSyncClient;
import com.lorrinor.widget.BadgeTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import app.config.BitmapLoadTask;
import app.database.CarDatabase;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;
import app.model.GoodsMessage;
import app.message.LocaleMessageCounter;
import app.model.MemberInfo;
import swipe.ButtonSwipeCallback;
import base.BaseFragment;

/**
 * Lists conversation partners from the local database, newest message first. The list is refreshed
 * when the message sync service reports a successful sync.
 */
public class MessageFragment extends BaseFragment {
    public FragmentActivity activity;
    public SimpleDateFormat fullDateFormat;
    public SimpleDateFormat shortDateFormat;

    public MessageAdapter adapter;
    public MsgSyncClient messageService;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Stored message times are parsed as UTC, while shortDateFormat uses the device zone. For
        // example, 12:00 UTC shows as 20:00 on a UTC+8 device.
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        shortDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);
        setTitleRes(R.string.page_message);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        new MessageSwipeCallback(activity, recyclerView);
        recyclerView.setAdapter(adapter = new MessageAdapter(activity));

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        activity = null;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Reloads from the database before binding, so changes made while stopped show up without
        // waiting for a sync.
        adapter.update();

        // A new client is created on every start and unbound in onStop.
        messageService = new MsgSyncClient(activity);
        messageService.bind(new MsgSyncClient.MessageListener() {
            @Override
            public final void onMessageReceived(String sender_uuid, String sequence, Map<String, String> content) {

            }

            @Override
            public final void onSyncStateChanged(boolean status) {
                // A failed sync leaves the current list as it is.
                if (status)
                    adapter.update();
            }

            @Override
            public final void onConnected() {
                try {
                    // Each connection asks the service for a sync, and the list is refreshed in
                    // onSyncFinished.
                    messageService.service.startSync();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public final void onDisconnected() {

            }
        });
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (messageService != null)
            messageService.unbind();
    }

    /**
     * The swipe buttons of a conversation row: delete ({@link MessageItemClickListener}) and mark
     * read ({@link MessageItemActionListener}).
     */
    public final class MessageSwipeCallback extends ButtonSwipeCallback {
        public final MessageFragment fragment = MessageFragment.this;

        public MessageSwipeCallback(FragmentActivity activity, RecyclerView recyclerView) {
            super(activity, recyclerView);
        }
    }

    public final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ServerAsyncTask.ResultCallback {
        public final Context context;
        public final LayoutInflater inflater;
        public ArrayList<MemberInfo> items;

        public MessageAdapter(FragmentActivity activity) {
            context = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Fills items before the adapter is attached, so getItemCount never sees a null list.
            update();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.list_item_chat_member_info, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof MemberViewHolder)
                ((MemberViewHolder) holder).onBind(items.get(pos));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        public final void update() {
            // Runs the query on the calling thread. The database and cursor are closed when each
            // block exits, even on an exception.
            try (CarDatabase database = new CarDatabase(context)) {
                database.open();

                final ArrayList<MemberInfo> items = new ArrayList<>();

                // Each member is joined with both the messages they sent and those they received.
                // Only sent rows with ReadCount 0 count as unread, so SUM(Unread) is that member's
                // unread total. Members without any message get a null Content and are dropped.
                // With MAX(Time), SQLite takes Scheme and Content from the newest row of each
                // group.
                try (final Cursor mem_cursor = database.getWritableDatabase().rawQuery(
                        "SELECT UUID,Nickname,Avatar,Type,Status,SUM(Unread),UpdateTime,CreateTime,Scheme,Content,MAX(Time) FROM MessageMemberInfo "+
                                "LEFT JOIN(" +
                                "SELECT SenderUUID as MemberUUID,Scheme,Content,Time,CASE WHEN ReadCount =0 THEN 1 ELSE 0 END AS Unread FROM Message WHERE IsRemove=0 " +
                                "UNION " +
                                "SELECT ReceiverUUID as MemberUUID,Scheme,Content,Time,0 AS Unread FROM Message WHERE IsRemove=0 " +
                                ") AS Message ON Message.MemberUUID = MessageMemberInfo.UUID " +
                                "WHERE Content NOT NULL GROUP BY UUID ORDER BY Message.Time DESC", null)) {
                    while (mem_cursor.moveToNext())
                        items.add(LocaleMessageCounter.fromCursor(mem_cursor));
                }

                // The list is swapped in whole after the query, and then the adapter is told that
                // everything changed.
                this.items = items;
            }

            notifyDataSetChanged();
        }

        @Override
        public final void onResult(boolean success, ServerResponse response) {
            // On failure nothing is reloaded.
            if (success) {
                try {
                    messageService.service.startSync();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                update();
            }
        }
    }

    public final class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, BitmapLoadTask.BitmapLoadListener {
        public final TextView nicknameView;
        public final ImageView avatarView;
        public final TextView timeView;
        public final TextView contentView;
        public final BadgeTextView badgeView;

        public MemberInfo item;
        public String avatarKey;

        public MemberViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.nickname);
            timeView = (TextView) itemView.findViewById(R.id.time);
            contentView = (TextView) itemView.findViewById(R.id.content);
            badgeView = (BadgeTextView) itemView.findViewById(R.id.badge_text);
        }

        private void onBind(MemberInfo item) {
            this.item = item;
            // Holders are reused across rows, so the badge is hidden whenever the unread count is
            // not positive.
            if (item.unreadCount > 0) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(this.item.unreadCount));
            } else {
                badgeView.setVisibility(View.GONE);
            }

            if (item.avatar != null) {
                avatarKey = item.avatar + "?S=0";

                // A cached bitmap is used directly. Otherwise the placeholder is shown, and a load
                // is started only if none is pending for this key.
                Bitmap bitmap = BitmapLoadTask.getCachedBitmap(avatarKey);
                if (bitmap != null)
                    avatarView.setImageBitmap(bitmap);
                else if (!BitmapLoadTask.isPending(avatarKey)) {
                    avatarView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.user));
                    BitmapLoadTask loadTask = BitmapLoadTask.getOrCreate(avatarKey);
                    // Set before start so the result reaches this holder.
                    loadTask.listener = this;
                    loadTask.start();
                }
            } else
                avatarView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.user));

            nicknameView.setText(item.nickname);

            // Without a last message, the time is hidden and the text cleared, so a reused holder
            // shows nothing from its previous row.
            if (item.lastMessage != null) {
                timeView.setVisibility(View.VISIBLE);
                // GoodsMessage rows show their description instead of the raw content.
                if (item.lastMessage instanceof GoodsMessage)
                    contentView.setText(((GoodsMessage) item.lastMessage).title);
                else
                    contentView.setText(item.lastMessage.content);

                try {
                    final Date date = fullDateFormat.parse(item.lastMessage.time);
                    timeView.setText(shortDateFormat.format(date));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            } else {
                timeView.setVisibility(View.GONE);
                contentView.setText(null);
            }
        }

        @Override
        public final void onBitmapLoaded(String key, Bitmap bitmap) {
            // A reused holder may have been rebound to another avatar since the load began, so
            // only a matching key updates the image.
            if (key.equals(avatarKey))
                avatarView.setImageBitmap(bitmap);
        }

        @Override
        public final void onClick(View view) {
            Bundle bundle = new Bundle();
            // The room screen receives the member bound to this row.
            bundle.putSerializable("MessageMemberInfo", item);
            bundle.putSerializable("PreSendMessagePacket", null);

            NavigationActivity.navigateFromFragment(MessageFragment.this, R.id.message_room, bundle);
        }
    }
}

/*
 * Shows the chat history with one member in a RecyclerView, reading rows from the local Message
 * table 50 at a time and caching them, with an optional pending message shown as the last row.
 * onCreate reads the member and pending message from the arguments and opens the database, and
 * onCreateView builds the adapter, which counts the stored messages. onStart may start an
 * unread-message task and binds a sync client; when sync becomes enabled, the client's callback
 * drops the cache, recounts and redraws. Sending saves the pending and new messages, clears the
 * cache and asks the sync service to start syncing. onStop unbinds the client and onDestroy closes
 * the database.
 */
package com.lorrinor.fragments.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.UserAccount;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.message.GoodsMessageViewHolder;
import app.message.StoreMessageViewHolder;
import app.message.TextMessageViewHolder;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.message.MsgSyncClient;
import com.lorrinor.widget.IconButton;
import com.lorrinor.widget.RoundCornerEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import task.MessageTask;

import app.message.LocaleMessageCounter;
import app.model.MemberInfo;
import app.model.ChatMessage;
import app.model.TextMessage;

import base.BaseFragment;

public class MessageRoomFragment extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener{

    public static final int INITIAL_VALUE;
    private static final int PAGE_SIZE;     //載入訊息時每次讀取的筆數

    static{
        INITIAL_VALUE = 0;
        PAGE_SIZE = 50;
    }

    public ChatMessage preSendMessage;    //撈取訊息的時候其裡面的資料亦包含這則尚未寄出的訊息

    public MemberInfo memberInfo;
    public IconButton cameraButton;
    public IconButton imageButton;
    public RoundCornerEditText messageEditText;
    public RoundCornerEditText searchEditText;
    public RecyclerView recyclerView;
    public MessageAdapter adapter;
    public SimpleDateFormat fullDateFormat;
    public SimpleDateFormat shortDateFormat;
    public MsgSyncClient messageManager;
    /**
     * Holds the last task started by refreshUnreadCount, so a new one starts only once this one is
     * absent or finished.
     */
    public MessageTask loadTask = null;
    public CarDatabase databaseHelper;
    public UserAccount userAccount;

    //-----------------------------------------------------------
    // 覆寫父類別的抽象函式實作
    //-----------------------------------------------------------
    @Override
    public final boolean onBackPressed(){
        // While the search box has focus, a back press only moves focus to the list and returns
        // false; in every other case the method returns true.
        if(this.searchEditText.hasFocus()){
            this.recyclerView.requestFocus();
            return false;
        }else{
            return true;
        }
    }

    //-----------------------------------------------------------
    // 覆寫父類別 Fragment 的 Override Method
    //-----------------------------------------------------------
    /**
     * 接收聊件聊天室的資訊參數作為 Argument Bundle
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // Without arguments the method stops here, leaving memberInfo, the database helper, the
        // account and both date formats unset.
        if(bundle == null){
            return;
        }

        // Both values are read from the argument bundle as serialized objects; the pending message
        // may be null, and getItemCount then adds no extra row.
        this.memberInfo = (MemberInfo) bundle.getSerializable("MessageMemberInfo");
        this.preSendMessage = (ChatMessage) bundle.getSerializable("PreSendMessagePacket");

        final String title = this.memberInfo.nickname;
        // The nickname is read straight from memberInfo, so the bundle must carry it under this
        // key.
        NavigationActivity.setTitleText(getActivity(), title); //設定Navigation的標題

        //開啟資料庫聊天訊息
        this.databaseHelper = new CarDatabase(this.context);
        // The database stays open for the fragment's whole life and is closed in onDestroy.
        this.databaseHelper.open();

        //載入使用者帳號資訊
        this.userAccount = ConfigClient.instance.getUserInfo();

        //日期格式化
        this.fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Stored message times are parsed as UTC with milliseconds, while shortDateFormat has no
        // zone set and formats in the device's default zone, so each row shows local time to the
        // minute.
        this.fullDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.shortDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_message_room, viewGroup, false);

        this.imageButton = view.findViewById(R.id.image);
        this.imageButton.setOnClickListener(this);
        this.cameraButton = view.findViewById(R.id.camera);
        this.cameraButton.setOnClickListener(this);

        final IconButton sendButton = view.findViewById(R.id.message_send);
        sendButton.setOnClickListener(this);

        this.searchEditText = view.findViewById(R.id.round_corner_edit);
        this.searchEditText.setOnFocusChangeListener(this);
        this.searchEditText.setOnKeyBackListener(new RoundCornerEditText.OnKeyBackListener(){});

        this.recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager manager = new LinearLayoutManager(this.context);
        this.recyclerView.setLayoutManager(manager);
        // The adapter's constructor reads memberInfo and databaseHelper, so it depends on onCreate
        // having run with arguments.
        this.adapter = new MessageAdapter(this.context);
        this.recyclerView.setAdapter(this.adapter);
        // When a pending message exists, it occupies the last index, so this scroll lands on it.
        this.recyclerView.scrollToPosition(adapter.getItemCount() - 1); //捲軸置底

        this.messageEditText = view.findViewById(R.id.round_corner_edit);

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.databaseHelper.close();
    }

    @Override
    public final void onStart(){
        super.onStart();

        //進入此聊天室時，若有未讀訊息則交由 MessageTask 處理
        this.refreshUnreadCount();

        // A new client is made on each start and unbound in onStop, so the listener below only
        // fires while the fragment is started.
        this.messageManager = new MsgSyncClient(this.context); //初始化 MsgSyncClient
        this.messageManager.bind(new MsgSyncClient.MessageListener() {
            @Override
            public void onSyncStateChanged(boolean enabled) {
                // Only a change to enabled triggers a reload; the connection and message callbacks
                // below are ignored.
                if(!enabled) return;

                refreshUnreadCount(); //重新檢查聊天室未讀訊息
                // The cache and position map must be dropped before notifying, since new rows can
                // shift every position and change messageCount.
                adapter.clearBufferAndCache(); //清除快取，並由資料庫重新計算訊息數量
                adapter.notifyDataSetChanged(); //通知 Adapter 表示訊息進來了
                recyclerView.scrollToPosition(adapter.getItemCount() - 1); //捲軸置底
            }

            @Override
            public void onConnected() {
                /* ignore */
            }

            @Override
            public void onDisconnected() {
                /* ignore */
            }

            @Override
            public void onMessageReceived(String senderId, String receiverId, Map<String, String> map) {
                /* ignore */
            }
        });
    }

    @Override
    public final void onStop(){
        super.onStop();

        if(this.messageManager != null){
            // The null check covers a stop that happens before onStart has created the client.
            this.messageManager.unbind();
        }
    }

    //-----------------------------------------------------------
    // 覆寫介面實例方法
    //-----------------------------------------------------------
    /**
     * 處理聊天室文字框取得或失去焦點時，黏貼圖片、黏貼影像按鈕的顯示。
     *
     * @see com.lorrinor.widget.RoundCornerEditText
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus){
        final int id = v.getId();

        // The image and camera buttons are hidden while the text box has focus and shown again
        // when it loses focus.
        if(id == R.id.round_corner_edit){
            if(hasFocus){
                //關閉黏貼圖片按鈕
                this.imageButton.setVisibility(View.GONE);
                //關閉黏貼影像按鈕
                this.cameraButton.setVisibility(View.GONE);

                //文字框取得焦點時，重新將畫面置底
                this.recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }else{
                //開啟黏貼圖片按鈕
                this.imageButton.setVisibility(View.VISIBLE);
                //開啟黏貼影像按鈕
                this.cameraButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 使用者按下對話框上的傳送訊息
     */
    @Override
    public final void onClick(View v){
        final int id = v.getId();

        if(id == R.id.message_send){
            final Editable messageEditableText = this.messageEditText.getText();
            if(messageEditableText == null) return;

            final String messageContent = messageEditableText.toString().trim();
            // The text is trimmed before the check, so a whitespace-only entry sends nothing and "
            // hi " is saved as "hi".
            if(messageContent.isEmpty()) return;

            // The box is cleared as soon as the trimmed text has been captured.
            messageEditableText.clear();

            //將訊息儲存於 Message Room DB 內
            final TextMessage message = new TextMessage(this.memberInfo, messageContent);

            // The field is passed before it is set to null, which is what lets the pending message
            // be stored first; then the new message is stored and the count reloaded.
            this.adapter.addAndSaveMessage(this.preSendMessage, message); //直接儲存訊息

            //解除原本暫存的暫存訊息
            this.preSendMessage = null;

            // The scroll comes after the adapter has recounted, so the new last row is the one
            // shown.
            this.recyclerView.scrollToPosition(this.adapter.getItemCount() - 1); //捲軸置底

            //通知遠端服務同步訊息
            try{
                // Asks the bound sync service to start syncing; a RemoteException is only printed,
                // and the send is not retried.
                this.messageManager.service.startSync();
            }catch(RemoteException exception){
                exception.printStackTrace();
            }
        }
    }

    //-----------------------------------------------------------
    // 其它私有的方法
    //-----------------------------------------------------------
    public final void refreshUnreadCount(){
        final int unreadMessageCount = this.getUnreadMessageCount();
        if(unreadMessageCount > 0){ //有未讀取聊天記錄，且沒有執行中的 MessageTask
            // A new task, built with argument 1, starts only when none has run yet or the previous
            // one finished, so onStart and each sync callback cannot stack tasks for this member.
            if(this.loadTask == null || this.loadTask.getStatus() == AsyncTask.Status.FINISHED){
                this.loadTask = new MessageTask(this.context, 1);
                // DismissListener's onShow and onDismiss are empty, so this background run gets no
                // dialog handling.
                this.loadTask.dialogHandler = new DismissListener();
                this.loadTask.execute(this.memberInfo.uuid);
            }
        }
    }

    private int getUnreadMessageCount(){
        int unreadCount = 0;
        final SQLiteOpenHelper db = this.databaseHelper;
        final String memberUuid = this.memberInfo.uuid;
        final SQLiteDatabase database = db.getReadableDatabase();
        // Counts rows sent by this member that are not removed and have ReadCount 0; messages the
        // member received are not counted.
        final String message = "SELECT COUNT(No) FROM Message WHERE IsRemove=0 AND ReadCount = 0 AND SenderUUID=?";
        // try-with-resources closes the cursor, and an empty result leaves the count at 0.
        try(final Cursor cursor = database.rawQuery(message, new String[] {memberUuid})){
            if(cursor.moveToNext()){
                unreadCount = cursor.getInt(0);
            }
        }

        return unreadCount;
    }

    /**
     * 存放與指定用戶之間的聊天訊息
     */
    public final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        public final LayoutInflater inflater;
        public final SparseIntArray idByPosition; //以 position 作為 key 並存入 messageNo(db) 作為索引的陣列
        public final android.util.LruCache<Integer, ChatMessage> messageCache; //訊息快取

        public int messageCount; //透過計算用戶歷史聊天訊息的數量

        /**
         * 創造聊天室所有的訊息發送給指定用戶的資訊物件
         *
         * @param context 聊天室上下文
         */
        public MessageAdapter(Context context){
            super();

            this.idByPosition = new SparseIntArray();
            // The cache is keyed by message No; since sizeOf is not overridden, each entry counts
            // as one toward this limit.
            this.messageCache = new android.util.LruCache<>((int) Runtime.getRuntime().maxMemory() / 8);
            this.messageCount = 0;

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final MemberInfo memberInfo = MessageRoomFragment.this.memberInfo;
            // Positions 0 to messageCount-1 are read from the database, and any later position is
            // the pending message.
            this.messageCount = LocaleMessageCounter.getMessageCount(MessageRoomFragment.this.databaseHelper, memberInfo);
        }

        @Override
        public final int getItemViewType(int position){
            // Positions past the stored range can only be the pending slot, which getItemCount
            // adds only when preSendMessage is not null.
            if(position < this.messageCount){

                final ChatMessage message = this.loadMessage(position);
                return message.scheme;
            }else{
                //For Pre-Send Message
                return MessageRoomFragment.this.preSendMessage.scheme;
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            final View view = this.inflater.inflate(R.layout.message_baseitem_frame, parent, false);

            final LayoutInflater inflater = this.inflater;
            final UserAccount userAccount = MessageRoomFragment.this.userAccount;
            final MemberInfo memberInfo = MessageRoomFragment.this.memberInfo;

            // Scheme 1 picks the goods holder and scheme 2 the store holder; every other scheme
            // falls through to the text holder.
            switch(viewType){
                case 1: return new GoodsMessageViewHolder(view, inflater, userAccount, memberInfo);
                case 2: return new StoreMessageViewHolder(view, inflater, userAccount, memberInfo);
            }

            return new TextMessageViewHolder(view, inflater, userAccount, memberInfo);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index){
            final MessageRoomFragment fragment = MessageRoomFragment.this;

            //從快取資料庫載入依據 position = index 的訊息索引
            final ChatMessage message = this.loadMessage(index);

            //決定每個訊息上的時間
            String shortDateValue = "";
            // The date stays empty when the message has no time or its time does not parse; a
            // ParseException is only printed.
            final String rawDateValue = message.time;
            if(rawDateValue != null){
                try{
                    Date rawTimeFormat = fragment.fullDateFormat.parse(rawDateValue);
                    shortDateValue = fragment.shortDateFormat.format(rawTimeFormat);
                }catch(final ParseException exception){
                    exception.printStackTrace();
                }
            }

            // A holder of a type other than these three is left unbound.
            if(viewHolder instanceof TextMessageViewHolder){
                final TextMessageViewHolder holder = (TextMessageViewHolder) viewHolder;
                holder.bind(message, shortDateValue);
            }else if(viewHolder instanceof GoodsMessageViewHolder){
                final GoodsMessageViewHolder holder = (GoodsMessageViewHolder) viewHolder;
                holder.bind(message, shortDateValue);
            }else if(viewHolder instanceof StoreMessageViewHolder){
                final StoreMessageViewHolder holder = (StoreMessageViewHolder) viewHolder;
                holder.bind(message, shortDateValue);
            }
        }

        @Override
        public final int getItemCount(){
            //尚未存入資料庫的預送訊息也要算作一筆
            if(MessageRoomFragment.this.preSendMessage != null){
                // For example, 20 stored messages plus a pending one give 21 rows, and index 20 is
                // served from preSendMessage.
                return this.messageCount + 1;
            }else{
                return this.messageCount;
            }
        }

        public final ChatMessage loadMessage(int position){
            //判斷是否已經超過從資料庫撈取的範圍，若超過就從 Pre-Send Packet 拿出資料
            if(position < this.messageCount){
                // A position not yet loaded maps to 0 in the SparseIntArray; that finds no cached
                // entry unless a message has No 0, so the page is read below.
                final int messageId = this.idByPosition.get(position);
                ChatMessage messageContent = this.messageCache.get(messageId);

                if(messageContent == null){
                    final int buffer = PAGE_SIZE;
                    // Integer division rounds down to the start of the page: position 137 with
                    // pages of 50 gives 2*50 = 100, so positions 100 to 149 load together.
                    final int pos = (position / buffer) * buffer; //此訊息所在分頁在資料庫中的起始位置
                    final SQLiteOpenHelper helper = MessageRoomFragment.this.databaseHelper;
                    final MemberInfo memberInfo = MessageRoomFragment.this.memberInfo;
                    final StringBuilder queryBuilder;
                    final String[] parameters;

                    queryBuilder = new StringBuilder(200);
                    queryBuilder.append("SELECT Scheme,Content,No,Id,SenderUUID,ReceiverUUID,Type,ReadCount,Time,Etag FROM Message ");
                    // For a member whose type is not 1, rows sent or received by it are read,
                    // excluding Type 1 rows; for a type-1 member, only Type 1 rows with it as
                    // receiver are read.
                    if(memberInfo.type != 1){
                        queryBuilder.append("WHERE IsRemove=0 AND Type <> 1 AND (ReceiverUUID=? OR SenderUUID=?) ");
                        parameters = new String[] {memberInfo.uuid, memberInfo.uuid};
                    }else{
                        queryBuilder.append("WHERE Type = 1 AND ReceiverUUID=? ");
                        parameters = new String[] {memberInfo.uuid};
                    }
                    // Rows with a Time come first, because Time IS NULL sorts false before true;
                    // they run oldest first and No breaks ties, giving OFFSET a fixed order across
                    // pages.
                    queryBuilder.append("ORDER BY Time IS NULL,Time ASC,No ASC ");
                    queryBuilder.append("LIMIT " + PAGE_SIZE + " OFFSET " + pos);

                    final ArrayList<ChatMessage> messages = new ArrayList<>();
                    final SQLiteDatabase database = helper.getWritableDatabase();
                    try(Cursor cursor = database.rawQuery(queryBuilder.toString(), parameters)){
                        while(cursor.moveToNext()){
                            messages.add(LocaleMessageCounter.readMessage(cursor));
                        }
                    }

                    //將讀出的訊息依序記錄位置並存入快取
                    int nextId = pos;
                    // Each row's position is the page start plus its index in the result, so the
                    // third row of the page at 100 goes to position 102.
                    for(final ChatMessage message: messages){
                        this.idByPosition.put(nextId, message.messageNo);
                        this.messageCache.put(message.messageNo, message);
                        nextId++;
                    }

                    //快取目前等待的訊息內容
                    messageContent = this.messageCache.get(this.idByPosition.get(position));
                }

                return messageContent;
            }else{
                return MessageRoomFragment.this.preSendMessage;
            }
        }

        void addAndSaveMessage(ChatMessage preSendMessage, ChatMessage message){
            //檢查是否有從進入該聊天室之後得暫存訊息，沒有就不予理會
            if(preSendMessage != null){
                // The pending message is written once and the field is cleared, so a later send
                // cannot store it again.
                LocaleMessageCounter.insertMessage(MessageRoomFragment.this.databaseHelper, preSendMessage);
                MessageRoomFragment.this.preSendMessage = null;
            }

            //將最新送出的訊息主動儲存至資料庫
            LocaleMessageCounter.insertMessage(MessageRoomFragment.this.databaseHelper, message);

            //清除資料快取，並更新至最新訊息數量，最後才通知 Adapter 表示訊息進來了
            this.clearBufferAndCache();
            // This runs after clearBufferAndCache, so the list redraws with the new count and no
            // stale positions.
            this.notifyDataSetChanged();
        }

        /**
         * 清除訊息快取，並由資料庫重新計算訊息數量
         */
        void clearBufferAndCache(){
            // Both maps are cleared together, because position-to-No entries from before an insert
            // no longer line up with the new order.
            this.messageCache.evictAll();
            this.idByPosition.clear();

            final MessageRoomFragment fragment = MessageRoomFragment.this;
            this.messageCount = LocaleMessageCounter.getMessageCount(fragment.databaseHelper, fragment.memberInfo);
        }
    }
}

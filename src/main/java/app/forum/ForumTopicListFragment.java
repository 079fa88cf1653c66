/*
 * Shows one page after another of forum topics in a RecyclerView, fetching each page from the
 * server in a background task and appending only topics whose id is not already listed. The
 * adapter starts with page 1. Binding the last row asks for the next page until a page brings
 * nothing new. Cover images load asynchronously and their rows are refreshed once a bitmap
 * arrives. The "Type" argument picks one row layout for the whole list, and tapping a row opens
 * the topic screen with the topic as an argument.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import app.config.BitmapLoadTask;
import app.config.ConfigClient;
import model.ForumTopic;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.parser.TopicListReader;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

public class ForumTopicListFragment extends Fragment {

    /**
     * Default for the class and subclass filters that newInstance passes in the arguments.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Builds a fragment with Type 1, so rows use the plain TopicViewHolder layout, with both class
     * filters at DEFAULT_VALUE.
     */
    public static ForumTopicListFragment newInstance() {
        ForumTopicListFragment fragment = new ForumTopicListFragment();
        Bundle args = new Bundle();

        args.putInt("Type", 1);
        args.putInt("ClassId", DEFAULT_VALUE);
        args.putInt("SubclassId", DEFAULT_VALUE);

        fragment.setArguments(args);
        return fragment;
    }

    public TopicListAdapter adapter;
    public RecyclerView topicList;

    /**
     * Sent to the server as the topic list type and also returned as every row's view type: 0
     * gives cards, 2 gives compact rows, anything else gives plain rows.
     */
    public int type;
    public int classId = 0;
    public int subclassId = 0;

    /**
     * Indexed by each topic's type to build the "[name] classPath" label, so a topic's type must
     * be a valid index into this array.
     */
    public String[] typeNames;

    /**
     * The server's "yyyy-MM-dd HH:mm" UTC time is parsed whole and its date is shown in the
     * device zone.
     */
    public final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public final SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type and the class filters keep their field defaults of 0, which
        // selects the card layout.
        Bundle args = getArguments();
        if(args != null) {
            type = args.getInt("Type");
            classId = args.getInt("ClassId");
            subclassId = args.getInt("SubclassId");
        }
        // The parser reads server times as UTC and the formatter writes the date in the device
        // zone, so the shown day can differ from the server's.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localDateFormat.setTimeZone(TimeZone.getDefault());
        // Must be read before any row binds, because both holder kinds index this array.
        typeNames = getResources().getStringArray(R.array.forum_type);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.laySwipe);
        // Swipe-to-refresh is turned off; new data only comes from paging at the end of the list.
        swipeRefreshLayout.setEnabled(false);
        topicList = view.findViewById(R.id.recycler_view);
        topicList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Assigned before the adapter is built, because the adapter's constructor starts loading
        // page 1 and the loader's dialog handler shows and hides this box.
        progressBox = view.findViewById(R.id.progress_box);

        // Building the adapter also starts the request for page 1.
        adapter = new TopicListAdapter();
        topicList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request 100 returns the edited topic under the same "ForumTopicObject" key the topic
        // screen is launched with, and it replaces the listed topic that has the same id.
        if (requestCode == 100) {
            ForumTopic updatedTopic = (ForumTopic) data.getSerializableExtra("ForumTopicObject");
            adapter.updateTopic(updatedTopic);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a page request still in flight and every pending cover download, so no result
        // arrives for a destroyed fragment.
        adapter.cancelLoader();
        BitmapLoadTask.cancelAll();
    }

    /**
     * Set in onCreateView; shown while a page request runs and hidden when it ends.
     */
    public LinearLayout progressBox = null;

    /**
     * Fetches one page of topics with the fragment's current type and class filters and hands the
     * parsed topics to the adapter.
     */
    public final class TopicListLoader  extends ServerAsyncTask<Integer, Integer> {

        public int page;

        public TopicListLoader(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(@NonNull ApiClient client, Integer[] args) throws ServerException {
            // Kept so deliverResult knows which page the response belongs to.
            page = args[0];
            int topicType = type;
            int classId = ForumTopicListFragment.this.classId;
            int subclassId = ForumTopicListFragment.this.subclassId;
            // The request is sent as logged in only when the config holds user info.
            boolean logged = ConfigClient.instance.getUserInfo() != null;
            HttpURLConnection connection = null;
            try {
                connection = client.postForm("Forum?M=TopicList&Type=" + topicType + "&Page=" + page
                        + "&ClassId=" + classId + "&SubClassId=" + subclassId, null, logged);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                TopicListReader reader = new TopicListReader(stream);
                // Closed right after the reader is built from it; the finally block then
                // disconnects the connection on success and failure alike.
                stream.close();
                return reader;
            } catch (IOException e) {
                // Any I/O failure becomes ServerException code -10, which the base task reports as
                // a failed result.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public void deliverResult(boolean success, ServerResponse response) {
            // A failed page is dropped without setting endReached, and the adapter's page is set
            // back, so binding the last row again requests the same page again.
            if (!success) {
                adapter.page = page - 1;
                return;
            }
            TopicListReader reader = (TopicListReader) response;
            // addPage decides whether the list grew and whether the end is reached.
            adapter.addPage(page, reader.topics);
        }
    }

    /**
     * Plain topic row; it keeps the bound topic so a click can open it.
     */
    public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ForumTopic topic;

        public final TextView subject;
        public final TextView updateDate;
        public final ImageView cover;
        public final TextView classPath;
        public final TextView author;
        public final TextView replies;

        public TopicViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            subject = itemView.findViewById(R.id.sbuject);
            updateDate = itemView.findViewById(R.id.update_date);
            author = itemView.findViewById(R.id.author);
            replies = itemView.findViewById(R.id.replies);
            cover = itemView.findViewById(R.id.cover);
            classPath = itemView.findViewById(R.id.class_path);
        }

        /**
         * Fills the row from the topic; the cover view is shown whenever the topic has a cover
         * URL, with a placeholder icon until the bitmap is cached.
         */
        public void bind(ForumTopic topic, Bitmap bitmap) {
            this.topic = topic;
            replies.setText(String.valueOf(topic.replies));
            // For example, a topic whose type maps to the name "News" shows "[News] " followed by
            // its class path.
            String cPath = "[" + typeNames[topic.type] + "] " + topic.classPath;
            classPath.setText(cPath);
            if (topic.author != null) {
                author.setText(topic.author.model);
            } else {
                author.setText("");
            }
            try {
                Date date = utcDateFormat.parse(topic.updateTime);
                updateDate.setText(localDateFormat.format(date));
            } catch (ParseException e) {
                // The date is cleared when it can't be parsed.
                updateDate.setText("");
            }
            // Subjects of 48 characters or more are cut to their first 48 and get "..."; a
            // 50-character subject shows as 51 characters.
            if(topic.subject.length() < 48) {
                subject.setText(topic.subject);
            } else {
                subject.setText(topic.subject.substring(0, 48) + "...");
            }

            if (topic.cover != null) {
                cover.setVisibility(View.VISIBLE);
                if (bitmap != null) {
                    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cover.setImageBitmap(bitmap);
                } else {
                    // The placeholder is centered, not cropped, and is replaced once
                    // onBitmapLoaded triggers a rebind.
                    cover.setScaleType(ImageView.ScaleType.CENTER);
                    cover.setImageResource(R.drawable.ic_image_black_24dp);
                }
            } else {
                cover.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            ForumTopicListFragment.invokeForumTopicInfoActivity(
                    ForumTopicListFragment.this.getActivity(), topic);
        }
    }

    /**
     * Same binding as TopicViewHolder with the class path hidden; used for view type 2.
     */
    public final class CompactTopicViewHolder extends TopicViewHolder {

        public CompactTopicViewHolder(View itemView) {
            super(itemView);
            classPath.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the topic screen on the forum navigation graph, passing the topic as a serializable
     * argument.
     */
    public static void invokeForumTopicInfoActivity(FragmentActivity activity, ForumTopic topic) {
        Bundle args = new Bundle();
        args.putSerializable("ForumTopicObject", topic);
        NavigationActivity.launch(activity, R.navigation.forum_graph, R.id.forum_posted, args);
    }

    /**
     * Card row used for view type 0; the adapter binds it directly and shows either the cover or
     * the brief text.
     */
    public final class CardTopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ForumTopic topic;

        public final TextView subject;
        public final TextView updateDate;
        public final ImageView cover;
        public final TextView classPath;
        public final TextView author;
        public final TextView brief;
        public final TextView replies;

        public CardTopicViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            subject = itemView.findViewById(R.id.sbuject);
            updateDate = itemView.findViewById(R.id.update_date);
            author = itemView.findViewById(R.id.author);
            brief = itemView.findViewById(R.id.brief);
            replies = itemView.findViewById(R.id.replies);
            cover = itemView.findViewById(R.id.cover);
            classPath = itemView.findViewById(R.id.class_path);
        }

        @Override
        public void onClick(View view) {
            ForumTopicListFragment.invokeForumTopicInfoActivity(
                    ForumTopicListFragment.this.getActivity(), topic);
        }
    }

    /**
     * Holds the loaded topics in order, pages them in through TopicListLoader, and listens for
     * cover bitmaps.
     */
    public final class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements BitmapLoadTask.BitmapLoadListener {

        public final ArrayList<ForumTopic> topics = new ArrayList<>();
        /**
         * Maps a cover URL to the last row position that asked for it, so a finished download
         * refreshes that row.
         */
        public final HashMap<String, Integer> indexByImageKey = new HashMap<>();
        /**
         * Same topics keyed by id, used to skip duplicates between pages and to find a topic for
         * replacement.
         */
        public final LongSparseArray<ForumTopic> topicsById = new LongSparseArray<>();

        /**
         * Last page requested or loaded; it is advanced before a request and set back by one when
         * that request fails.
         */
        public int page = 1;
        /**
         * Set once a page adds no new topic; after that, binding the last row no longer requests
         * pages.
         */
        public boolean endReached = false;

        public TopicListLoader loader;

        /**
         * Replaces the listed topic with the same id in both collections, keeping its position,
         * then redraws the whole list.
         */
        public void updateTopic(ForumTopic newTopic) {
            ForumTopic oldTopic = topicsById.get(newTopic.id, null);
            topicsById.put(newTopic.id, newTopic);
            int index = topics.indexOf(oldTopic);
            topics.set(index, newTopic);
            notifyDataSetChanged();
        }

        public TopicListAdapter() {
            super();
            loadPage(1);
        }

        @Override
        public void onBitmapLoaded(String imageKey, @Nullable Bitmap bitmap) {
            // A null bitmap or an unknown key changes nothing, so the row keeps its placeholder.
            Integer index = indexByImageKey.get(imageKey);
            if (index != null && bitmap != null) {
                notifyItemChanged(index);
            }
        }

        /**
         * Appends only topics whose id is new. If page 2 returns only ids already listed, nothing
         * is added and endReached becomes true. If it adds any topic, page becomes 2 and the list
         * is redrawn.
         */
        public void addPage(final int page, ArrayList<ForumTopic> topics) {
            boolean newItem = false;
            for (ForumTopic topic : topics) {
                if (topicsById.indexOfKey(topic.id) < 0) {
                    topicsById.put(topic.id, topic);
                    this.topics.add(topic);
                    newItem = true;
                }
            }
            if (newItem) {
                this.page = page;
                notifyDataSetChanged();
            } else {
                endReached = true;
            }
        }

        public void loadPage(int page) {
            // Only one page request runs at a time; a call made while one runs is dropped.
            if (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED) {
                // Task running. Do nothing.
                return;
            }
            loader = new TopicListLoader(getContext());
            // Shows the fragment's progress box while the request runs and hides it when it ends.
            loader.dialogHandler = new ServerAsyncTask.DialogHandler() {
                @Override
                public void onShow() {
                    progressBox.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDismiss() {
                    progressBox.setVisibility(View.GONE);
                }
            };
            loader.execute(page);
        }

        public void cancelLoader() {
            if (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED) {
                loader.cancel(true);
            }
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row gets the same view type, taken from the fragment's type argument.
            return type;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ForumTopic topic = topics.get(position);
            // Returns the cached cover, or null after starting a download, so the first bind shows
            // the placeholder.
            Bitmap bitmap = loadBitmapAsync(position, topic.cover);
            if (holder instanceof CardTopicViewHolder) {
                CardTopicViewHolder cardHolder = (CardTopicViewHolder) holder;
                cardHolder.topic = topic;
                cardHolder.replies.setText(String.valueOf(topic.replies));
                // Card subjects of 64 characters or more keep their first 63 and get "...".
                String classPath = "[" + typeNames[topic.type] + "] " + topic.classPath;
                cardHolder.classPath.setText(classPath);
                if (topic.author != null) {
                    cardHolder.author.setText(topic.author.model);
                } else {
                    cardHolder.author.setText("");
                }
                try {
                    Date date = utcDateFormat.parse(topic.updateTime);
                    cardHolder.updateDate.setText(localDateFormat.format(date));
                } catch (ParseException e) {
                    // The date is cleared when it can't be parsed.
                    cardHolder.updateDate.setText("");
                    e.printStackTrace();
                }
                if(topic.subject.length() < 64) {
                    cardHolder.subject.setText(topic.subject);
                } else {
                    cardHolder.subject.setText(topic.subject.substring(0, 63) + "...");
                }

                // A card without a cover URL shows the brief text in its place.
                if (topic.cover == null) {
                    cardHolder.cover.setVisibility(View.GONE);
                    cardHolder.brief.setVisibility(View.VISIBLE);
                    cardHolder.brief.setText(topic.brief);
                } else {
                    cardHolder.brief.setVisibility(View.GONE);
                    cardHolder.cover.setVisibility(View.VISIBLE);
                    if (bitmap != null) {
                        cardHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        cardHolder.cover.setImageBitmap(bitmap);
                    } else {
                        cardHolder.cover.setScaleType(ImageView.ScaleType.CENTER);
                        cardHolder.cover.setImageResource(R.drawable.ic_image_black_24dp);
                    }
                }
            } else if (holder instanceof CompactTopicViewHolder) {
                ((CompactTopicViewHolder) holder).bind(topic, bitmap);
            } else if (holder instanceof TopicViewHolder) {
                ((TopicViewHolder) holder).bind(topic, bitmap);
            }
            // Reaching the last row moves page up by one and requests it. With page at 1, binding
            // the last row requests page 2.
            if (position == getItemCount() - 1 && !endReached) {
                loadPage(++page);  // Load next page
            }
        }

        /**
         * When nothing is cached, records the row for the URL and starts a download unless one is
         * already pending; the listener later refreshes the recorded row.
         */
        private Bitmap loadBitmapAsync(int position, String url) {
            Bitmap bitmap = null;
            if (url != null) {
                bitmap = BitmapLoadTask.getCachedBitmap(url);
                if (bitmap == null) {
                    indexByImageKey.put(url, position);
                    if(!BitmapLoadTask.isPending(url)) {
                        BitmapLoadTask task = BitmapLoadTask.getOrCreate(url);
                        task.listener = this;
                        task.start();
                    }
                }
            }
            return bitmap;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 inflates the card layout; types 2 and the default share the plain topic
            // layout, and type 2 hides the class path.
            switch (viewType) {
                case 0:
                    return new CardTopicViewHolder(
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.list_item_forum_topic_card, parent, false));
                case 2:
                    return new CompactTopicViewHolder(
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.list_item_forum_topic, parent, false));
                default:
                    return new TopicViewHolder(
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.list_item_forum_topic, parent, false));
            }
        }
    }
}

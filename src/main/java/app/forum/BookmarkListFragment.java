/*
 * Shows a list of bookmarked forum topics that loads each time the fragment's view is created. A
 * BookmarkLoadTask posts the bookmark-list request, parses the reply into topics and installs a
 * new TopicListAdapter, showing the progress box while it runs. The adapter binds each topic row
 * and starts cover downloads through BitmapLoadTask. It redraws a row when that row's cover
 * arrives. Tapping a row opens the topic's thread screen with the topic attached. An activity
 * result with request code 100 whose topic has its bookmark flag off removes that topic from the
 * list.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.BitmapLoadTask;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.parser.TopicListReader;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import model.ForumTopic;

import com.lorrinor.server.ServerException;

public class BookmarkListFragment extends Fragment implements Serializable {
    /**
     * These are shared by every instance. The server's "yyyy-MM-dd HH:mm" UTC time is parsed whole
     * and only its date in the device zone is shown.
     */
    public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Shown and hidden by the load task's dialog handler while the bookmark request runs.
     */
    public LinearLayout progressBox = null;
    public RecyclerView recyclerView;

    /**
     * Stays null until a load succeeds, because only deliverResult assigns it.
     */
    public TopicListAdapter adapter;
    /**
     * Replaced by a fresh task each time the view is created, because a task object is executed
     * only once here.
     */
    public BookmarkLoadTask loadTask;

    /**
     * Labels from the forum_type array, indexed by each topic's type number when a row is bound.
     */
    public String[] forumTypes;

    public BookmarkListFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the extras are only read from an OK result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 100:
                ForumTopic topic = (ForumTopic) data.getSerializableExtra("ForumTopicObject");
                // The returned topic is matched by id. A topic whose bookmark was removed on the
                // thread screen leaves the list.
                if(!topic.bookmark) {
                    this.adapter.removeTopic(topic.id);
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The zones are set on the shared static formats each time a fragment is created. The UTC
        // zone makes parse treat the server's wall-clock time as UTC before it is formatted in the
        // device zone.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localDateFormat.setTimeZone(TimeZone.getDefault());

        this.forumTypes = getContext().getResources().getStringArray(R.array.forum_type);

        // An eighth of the heap limit, for example a limit of 268435456 bytes gives a cacheSize of
        // 33554432.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;

        new BitmapCache(cacheSize);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout laySwipe = rootLayout.findViewById(R.id.laySwipe);
        // Pull to refresh is turned off, so within this class the list loads only from the task
        // started below.
        laySwipe.setEnabled(false);

        this.recyclerView = rootLayout.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(layoutManager);

        this.progressBox = rootLayout.findViewById(R.id.progress_box);

        this.loadTask = new BookmarkLoadTask(getContext());
        // The progress box follows the task's dialog callbacks instead of a dialog window.
        this.loadTask.dialogHandler = new ServerAsyncTask.DialogHandler() {
            @Override
            public void onShow() {
                BookmarkListFragment.this.progressBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDismiss() {
                BookmarkListFragment.this.progressBox.setVisibility(View.GONE);
            }
        };

        // The request starts as soon as the view is built, so the list is always re-fetched when
        // the view is recreated.
        this.loadTask.execute();

        return rootLayout;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cover loads are cancelled only when the fragment itself is destroyed, not when just its
        // view is.
        BitmapLoadTask.cancelAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The bookmark request is cancelled together with the view, because its result is
        // installed into this view's RecyclerView.
        loadTask.cancel(true);
    }

    public final class TopicListAdapter extends RecyclerView.Adapter<TopicViewHolder> implements BitmapLoadTask.BitmapLoadListener {

        /**
         * The id index is built once in the constructor so that removeTopic can find a topic
         * without scanning the list.
         */
        public final android.util.LongSparseArray<ForumTopic> topicsById = new android.util.LongSparseArray<>();
        /**
         * Maps a cover URL to the adapter position that last bound it. If two topics share a
         * cover, the later bind wins.
         */
        public final HashMap positionByCoverUrl = new HashMap();
        public final ArrayList<ForumTopic> topics;

        public TopicListAdapter(ArrayList<ForumTopic> topics) {
            this.topics = topics;

            for (ForumTopic topic : topics) {
                this.topicsById.put(topic.id, topic);
            }
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap bmp) {
            // A finished load redraws only the row that registered its URL. For example, a cover
            // bound at position 3 triggers notifyItemChanged(3), and that rebind then finds the
            // bitmap through getCachedBitmap.
            Integer position = (Integer) this.positionByCoverUrl.get(url);
            if (position != null && bmp != null) {
                notifyItemChanged(position);
            }
        }

        @Override
        public final int getItemCount() {
            return this.topics.size();
        }

        @Override
        public final void onBindViewHolder(TopicViewHolder holder, int position) {
            ForumTopic topic = this.topics.get(position);

            Bitmap bmp = null;
            if (topic.cover != null) {
                // A cached cover is drawn at once. On a miss, the row's position is recorded and a
                // load is started, which shows the placeholder icon until the load finishes.
                bmp = BitmapLoadTask.getCachedBitmap(topic.cover);
                if (bmp == null) {
                    this.positionByCoverUrl.put(topic.cover, position);

                    // The pending check keeps a row that is bound again from starting a second
                    // download of the same URL. The adapter becomes the listener so that it hears
                    // when the load completes.
                    if (!BitmapLoadTask.isPending(topic.cover)) {
                        BitmapLoadTask loadTask = BitmapLoadTask.getOrCreate(topic.cover);
                        loadTask.listener = (BitmapLoadTask.BitmapLoadListener) this;
                        loadTask.start();
                    }
                }
            }

            holder.topic = topic;
            String replies = String.valueOf(topic.replies);
            holder.repliesView.setText(replies);
            // For example, a type of 1 and a class path of "A/B" give "[" + forumTypes[1] + "]
            // A/B".
            String path = "[" + forumTypes[topic.type] + "] " + topic.classPath;
            holder.pathView.setText(path);

            if (topic.author != null) {
                holder.authorView.setText(topic.author.model);
            } else {
                holder.authorView.setText("");
            }

            // The server time is read as UTC and its date shown in the device zone. If parsing
            // fails, the date view is cleared.
            try {
                Date date = utcDateFormat.parse(topic.updateTime);
                final String localDate = localDateFormat.format(date);
                holder.dateView.setText(localDate);
            } catch (ParseException e) {
                holder.dateView.setText("");
            }

            // Subjects shorter than 48 characters are shown whole. A 60-character subject shows
            // its first 48 characters followed by "...".
            if (topic.subject.length() < 48) {
                holder.subjectView.setText(topic.subject);
            } else {
                holder.subjectView.setText(topic.subject.substring(0, 48) + "...");
            }

            ImageView coverView = holder.coverView;
            // Topics without a cover hide the image. With a cover, a loaded bitmap is
            // center-cropped, and otherwise the placeholder icon is centered.
            if (topic.cover == null) {
                coverView.setVisibility(View.GONE);
            } else {
                coverView.setVisibility(View.VISIBLE);

                if (bmp != null) {
                    coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    coverView.setImageBitmap(bmp);
                } else {
                    coverView.setScaleType(ImageView.ScaleType.CENTER);
                    coverView.setImageResource(R.drawable.ic_image_black_24dp);
                }
            }
        }

        @Override
        public final TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_forum_topic, parent, false);
            return new TopicViewHolder(view);
        }

        public final void removeTopic(long topicId) {
            // The topic is looked up by id and then removed from the list by identity. An unknown
            // id yields null, which removes nothing unless the list holds a null entry. The whole
            // list is redrawn either way.
            ForumTopic topic = this.topicsById.get(topicId, null);
            this.topics.remove(topic);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's views and keeps the topic it was last bound to, which a click passes on.
     */
    public final class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView subjectView;
        public final TextView dateView;
        public final TextView authorView;
        public final TextView repliesView;
        public final ImageView coverView;
        public final TextView pathView;

        public ForumTopic topic;

        public TopicViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            this.subjectView = itemView.findViewById(R.id.sbuject);
            this.dateView = itemView.findViewById(R.id.update_date);
            this.authorView = itemView.findViewById(R.id.author);
            this.repliesView = itemView.findViewById(R.id.replies);

            this.coverView = itemView.findViewById(R.id.cover);

            this.pathView = itemView.findViewById(R.id.class_path);
        }

        @Override
        public final void onClick(View v) {
            FragmentActivity activity = BookmarkListFragment.this.getActivity();
            Bundle args = new Bundle();
            // Uses the same extra key that onActivityResult reads back.
            args.putSerializable("ForumTopicObject", topic);
            NavigationActivity.launch(activity, R.navigation.forum_graph, R.id.forum_posted, args);
        }
    }

    public final class BookmarkLoadTask extends ServerAsyncTask<Boolean, Integer> {
        public BookmarkLoadTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient api, Boolean... booleans) throws ServerException {
            ServerResponse response = null;
            HttpURLConnection request = null;

            try {
                // The reply body is read in full by TopicListReader before the stream is closed.
                request = api.postForm("Forum?M=BookmarkList", null, true);
                BufferedInputStream source = new BufferedInputStream(request.getInputStream());
                response = new TopicListReader(source);
                source.close();
            } catch (IOException e) {
                // Any I/O failure, whether in connecting, reading or parsing, surfaces as a
                // ServerException with code -10.
                throw new ServerException(-10);
            } finally {
                // The connection is released whether the request succeeded or threw.
                if (request != null) {
                    request.disconnect();
                }
            }

            return response;
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse result) {
            // On failure, the list keeps whatever adapter it already had.
            if (!success) {
                return;
            }

            ArrayList<ForumTopic> topics = ((TopicListReader) result).topics;
            // Each successful load builds a new adapter, so the id and cover-position maps are
            // rebuilt from the fresh topics.
            adapter = new TopicListAdapter(topics);
            recyclerView.setAdapter(adapter);
        }
    }
}

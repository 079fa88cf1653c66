/*
 * Lists forum topics, either posted ones or drafts depending on the "Draft" argument. It requests
 * the topic list from the server each time the view is created and fills a RecyclerView with the
 * reply. Each row shows a type label, the subject, the reply count, the class path, and the update
 * time converted from UTC to the device zone. Tapping a published topic opens it in the forum
 * navigation graph. Tapping a draft first fetches its post through PostTopicTask and then
 * navigates to the editor with it. Both tasks build a reader from the response stream in request
 * and pass it to deliverResult, which does nothing when result is false.
 */
package com.lorrinor.fragments.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.forum.ProgressVisibilityListener;
import model.ForumTopic;
import model.ForumTopicPost;
import app.net.ApiClient;
import app.parser.PostListReader;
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
import java.util.TimeZone;

import com.lorrinor.server.ServerException;

public class ForumTopicPostFragment extends Fragment implements Serializable {
    public static final int DEFAULT_TYPE = 0;

    /**
     * Indexed by ForumTopic.type to build each row's label, so every type has to be a valid index
     * into the forum_type array.
     */
    public String[] forumTypes;
    public RecyclerView recyclerView;
    public boolean draft = false;
    /**
     * Both formats use the same pattern but different zones: utcFormat parses server times and
     * localFormat re-renders them. For example, 08:30 parsed as UTC shows as 16:30 on a device at
     * UTC+8.
     */
    public final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public final SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public LinearLayout progressBox = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // Without arguments, draft stays false and the posted list is requested.
            draft = args.getBoolean("Draft");
        }
        forumTypes = getContext().getResources().getStringArray(R.array.forum_type);
        // The zones are fixed in onCreate, before any row can be bound, so parse and format always
        // use them.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_recyclerview, container, false);
        ((SwipeRefreshLayout)rootView.findViewById(R.id.laySwipe)).setEnabled(false);
        if(draft) {
            // Only drafts change the title; otherwise the current title is left as it is.
            NavigationActivity.setTitleRes(getActivity(), R.string.draft);
        }
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBox = (LinearLayout)rootView.findViewById(R.id.progress_box);
        // A new task runs on every onCreateView, so recreating the view fetches the list again.
        TopicListTask task = new TopicListTask(getContext());
        task.dialogHandler = new ProgressVisibilityListener(this);
        task.execute();
        return rootView;
    }

    public final class TopicListTask extends ServerAsyncTask<Boolean, Integer> {
        public TopicListTask(Context context) {
            super(context);
        }

        @Override
        public void deliverResult(final boolean result, final ServerResponse response) {
            // On failure no adapter is set, and the list stays empty.
            if(!result) return;
            TopicListReader topicListReader = (TopicListReader)response;
            ArrayList<ForumTopic> topics = topicListReader.topics;
            recyclerView.setAdapter(new TopicPostAdapter(topics));
        }

        @Override
        public ServerResponse request(final ApiClient client, final Boolean... args) throws ServerException {
            HttpURLConnection connection = null;
            TopicListReader reader;
            try {
                // The Draft query value is 1 for drafts and 0 for posted topics; the task's own
                // arguments are not read.
                connection = client.postForm("Forum?M=TopicPostList&Draft=".concat(draft ? "1" : "0"), null, true);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                reader = new TopicListReader(stream);
                // The stream is closed right after the reader is built, so the reader has to take
                // everything it needs while it is being constructed.
                stream.close();
            } catch(IOException e) {
                // Any I/O error is reported as ServerException code -10; the finally block still
                // disconnects.
                throw new ServerException(-10);
            } finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }
            return reader;
        }
    }

    public final class PostTopicTask extends ServerAsyncTask<Long, Integer> {
        public PostTopicTask(Context context) {
            super(context);
        }

        @Override
        public void deliverResult(final boolean result, final ServerResponse response) {
            if(!result) return;
            PostListReader postListReader = (PostListReader)response;
            // Only the first post is used, so the response has to contain at least one post.
            ForumTopicPost topicPost = postListReader.posts.get(0);
            Bundle bundle = new Bundle();
            bundle.putSerializable("ForumTopicPostObject", topicPost);
            NavigationActivity.navigateFromFragment(ForumTopicPostFragment.this, R.id.edit_forum_topic, bundle);
        }

        @Override
        public ServerResponse request(final ApiClient client, final Long... args) throws ServerException {
            // args[0] is the topic id passed in by TopicPostViewHolder.onClick.
            long id = args[0];
            HttpURLConnection connection = null;
            PostListReader reader;
            try {
                // The id is appended in decimal; an id of 42 gives "Id=42".
                connection = client.postForm("Forum?M=GetPostTopic&Id=" + id, null, true);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                reader = new PostListReader(stream);
                stream.close();
            } catch(IOException e) {
                throw new ServerException(-10);
            } finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }
            return reader;
        }
    }

    public final class TopicPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final ArrayList<ForumTopic> items;

        public TopicPostAdapter(final ArrayList<ForumTopic> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list from the reader shows zero rows instead of failing.
            return items != null ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            TopicPostViewHolder tpHolder = (TopicPostViewHolder)holder;
            final ForumTopic item = items.get(position);
            // Holders are reused across positions, so the bound topic is stored here for onClick
            // to read.
            tpHolder.topic = item;
            tpHolder.repliesView.setText(String.valueOf(item.replies));
            // A topic of type 1 with subject "Hello" shows the second forum_type entry in
            // brackets, followed by "Hello".
            tpHolder.subjectView.setText("[" + forumTypes[item.type] + "] " + item.subject);
            try {
                // A date that cannot be parsed leaves dateView empty.
                Date date = utcFormat.parse(item.updateTime);
                tpHolder.dateView.setText(localFormat.format(date));
            } catch(ParseException e) {
                tpHolder.dateView.setText("");
            }
            tpHolder.pathView.setText(item.classPath);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_forum_topic_brief, parent, false);
            return new TopicPostViewHolder(itemView);
        }
    }

    public final class TopicPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView subjectView;
        public final TextView dateView;
        public final TextView pathView;
        public final TextView repliesView;
        public ForumTopic topic;

        public TopicPostViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            subjectView = (TextView)itemView.findViewById(R.id.sbuject);
            dateView = (TextView)itemView.findViewById(R.id.update_date);
            pathView = (TextView)itemView.findViewById(R.id.class_path);
            repliesView = (TextView)itemView.findViewById(R.id.replies);
        }

        @Override
        public void onClick(final View v) {
            // A draft's full post is fetched before the editor opens. A published topic is passed
            // as it is to the forum_posted destination of the forum graph.
            if(draft) {
                new PostTopicTask(getContext()).execute(topic.id);
            } else {
                FragmentActivity activity = getActivity();
                Bundle bundle = new Bundle();
                bundle.putSerializable("ForumTopicObject", topic);
                NavigationActivity.startGraphWithDestination(activity, R.navigation.forum_graph, R.id.forum_posted, bundle);
            }
        }
    }
}

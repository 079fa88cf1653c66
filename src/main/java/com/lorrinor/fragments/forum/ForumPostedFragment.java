/*
 * Shows the posts of one forum topic as a paged list and lets a signed-in user reply, quote, edit
 * their own posts, vote on posts and bookmark the topic. The topic arrives as a serializable
 * argument in onCreate. onCreateView reads the current user, builds PostAdapter (which asks for
 * page 1 at once), the shared "more" popup and, for users who are absent or have accountType 0
 * with showAds set, a banner ad. Each server call is an inner ServerAsyncTask: request builds a
 * Forum? query and parses the reply, and deliverResult applies it to shared state, mainly
 * postAdapter's lists and topic.bookmark. Editing leaves through openEditPost, and the result
 * returns through the "EditForumTopicBundle" listener set in onCreate, which needs postAdapter and
 * so relies on onCreateView having run first.
 */
package com.lorrinor.fragments.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.account.UserAccount;
import app.config.AppPreferences;
import app.config.BitmapLoadTask;
import app.config.ConfigClient;
import app.config.PostContentRunnable;
import app.forum.ReplyHintClickListener;
import model.Comment;
import model.ForumTopic;
import model.ForumTopicPost;
import model.PostFavor;
import app.net.ApiClient;
import app.parser.CommentListReader;
import app.parser.FavorListReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;
import showcase.ToolbarActionTarget;

import com.lorrinor.server.ServerException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ForumPostedFragment extends Fragment {
    public static final int DEFAULT_ID = 0x00;
    /**
     * Key for the topic both in the fragment arguments and in the result Intent that BookmarkTask
     * sets on the activity.
     */
    private static final String ARGS_FORUM_TYPE = "ForumTopicObject";

    /**
     * Both formats share one pattern; onCreate pins this one to UTC and the next one to the
     * device's default zone.
     */
    public final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public final SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Created only on the first visit to this screen, so it stays null otherwise.
     */
    public ShowcaseView showcase;
    /**
     * One popup shared by every row; each click on a row's "more" button installs a new
     * MoreMenuClickListener bound to that row's post.
     */
    public PopupWindow menuPopup;
    public PostAdapter postAdapter;
    /**
     * Null when nobody is signed in. It is assigned in onCreateView, not onCreate; the click
     * handlers check it for null first, while openEditPost and likePost read its fields without
     * checking.
     */
    public UserAccount currentUser;

    /**
     * Read from the arguments; onCreate uses topic.type as an index into the forum_type title
     * array, and the tasks send topic.id.
     */
    public ForumTopic topic;
    public AdView adView;
    public boolean showAds = true;

    /**
     * Gate: Utility.computeLevel on the user's experience must be at least 1, otherwise a dialog
     * is shown and nothing opens.
     */
    public final void openEditPost(long postId, String replyContent) {
        if (Utility.computeLevel(currentUser.experience) < 1) {
            Utility.showTextDialog(getContext(), getString(R.string.alert_not_enough_level_post));
            return;
        }
        // postId 0 asks the editor for a new reply and any other id edits that post. replyContent
        // prefills the editor: null from the toolbar reply action, quote HTML from the "more"
        // menu, or the post's own content from the edit button.
        ForumTopicPost post = new ForumTopicPost(topic);
        post.classPath = topic.classPath;
        post.content = replyContent;
        post.postId = postId;
        Utility.logFields(post);
        // The editor gets the post under "ForumTopicPostObject", the same key the result listener
        // below reads it back from.
        Bundle args = new Bundle();
        args.putSerializable("ForumTopicPostObject", post);
        NavigationActivity.navigateFromFragment(this, R.id.edit_forum_topic,args);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            topic = (ForumTopic) args.getSerializable(ARGS_FORUM_TYPE);
        }
        // forumTypes[topic.type] needs type to lie within the resource array, and topic must have
        // been present in the arguments.
        String[] forumTypes = getContext().getResources().getStringArray(R.array.forum_type);
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localDateFormat.setTimeZone(TimeZone.getDefault());
        getActivity().setTitle(forumTypes[topic.type]);

        ConfigClient client = ConfigClient.instance;
        showAds = client.isAdsExpired();

        // Registered with this fragment as the lifecycle owner, so results are delivered only
        // while it is at least started.
        getParentFragmentManager().setFragmentResultListener("EditForumTopicBundle", this, new FragmentResultListener() {
            @Override
            public final void onFragmentResult(String requestKey, Bundle bundle) {
                if (requestKey.equals("EditForumTopicBundle")) {
                    ForumTopicPost post = (ForumTopicPost) bundle.getSerializable("ForumTopicPostObject");
                    if (post != null) {
                        // postId 0 means a new reply was posted. Once the end has been reached,
                        // clearing reachedEnd and reloading the last fetched page lets the reply
                        // appear at the end of the list; otherwise paging reaches it. Any
                        // other id refreshes only that post.
                        if (post.postId == 0) {
                            if (postAdapter.reachedEnd) {
                                postAdapter.reachedEnd = false;
                                postAdapter.loadPage(postAdapter.nextPage - 1);
                            }
                        } else {
                            new SinglePostRefreshTask(getContext()).execute(post.postId);
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only one of the two menu layouts is present; which one is chosen
        // depends on the current topic.bookmark value.
        menu.clear();
        if (topic.bookmark) {
            inflater.inflate(R.menu.forum_posted_menu_booked, menu);
        } else {
            inflater.inflate(R.menu.forum_posted_menu, menu);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bookmark:
                if (currentUser == null) {
                    Utility.showResourceDialog(R.string.register_forum_function, getContext());
                } else {
                    // Sends the opposite of the current bookmark state; BookmarkTask flips
                    // topic.bookmark only after the server reports success.
                    new BookmarkTask(getContext()).execute(!topic.bookmark);
                }
                return true;
            case R.id.action_reply:
                if (currentUser == null) {
                    Utility.showResourceDialog(R.string.register_forum_function, getContext());
                } else {
                    // Id 0 with no content opens an empty new reply.
                    openEditPost(0, null);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_posted, container, false);

        AppPreferences appPreferences = AppPreferences.getInstance(getContext());
        SharedPreferences preferences = appPreferences.prefs;
        // Missing preferences are treated like a first visit, so the tour still shows.
        if (preferences == null || preferences.getBoolean("FirstInForumPost", true)) {
            // The flag is set to false through edit() and then committed through the editor field,
            // so a later onCreateView skips the tour.
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putBoolean("FirstInForumPost", false);
            }
            SharedPreferences.Editor pendingEditor = appPreferences.editor;
            if (pendingEditor != null) {
                pendingEditor.commit();
            }
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            showcase = new ShowcaseView.Builder(getActivity())
                    .setStyle(R.style.ShowcaseTheme)
                    .withMaterialShowcase()
                    .build();
            // Points the tour at the bookmark action in the activity toolbar; the button's action
            // is handed to ReplyHintClickListener.
            showcase.setTarget(new ToolbarActionTarget(toolbar, R.id.action_bookmark));
            showcase.setContentText(getString(R.string.action_bookmark_brief));
            showcase.overrideButtonClick(new ReplyHintClickListener(this));
            showcase.setButtonText(getString(R.string.next));
            showcase.show();
        }

        ConfigClient client = ConfigClient.instance;
        currentUser = client.getUserInfo();
        // Ads are only for users who are absent or have accountType 0, and then only when showAds
        // is set.
        if (currentUser == null || currentUser.accountType == 0) {
            if (showAds) {
                // onCreateView can run again while the fragment instance and this field survive,
                // so any earlier AdView is destroyed before a new one is made.
                if (adView != null) {
                    adView.destroy();
                }
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                LinearLayout adView1 = rootView.findViewById(R.id.ad);
                adView1.addView(adView);
                AdRequest.Builder adRequest = new AdRequest.Builder();
                adView.loadAd(adRequest.build());
            }
        }

        // currentUser is assigned above, before the adapter is built, because the adapter
        // constructor fires the page-1 request, which reads currentUser to decide whether to sign
        // it.
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        postAdapter = new PostAdapter();
        recyclerView.setAdapter(postAdapter);

        LayoutInflater inflater1 = LayoutInflater.from(getContext());
        // Inflated without a parent, so layout params are set by hand below.
        ListView menuList = (ListView) inflater1.inflate(R.layout.layout_listview, null);
        menuList.setFocusable(true);
        menuList.setFocusableInTouchMode(true);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuList.setLayoutParams(lp);
        String[] menuStrings = getContext().getResources().getStringArray(R.array.forum_post_more_menu);
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, menuStrings);
        menuList.setAdapter(menuAdapter);
        int popupWidth = (int) getActivity().getResources().getDimension(R.dimen.popup_menu_list_width);
        // The popup width comes from a dimension resource and its height wraps the list. A
        // transparent background, focusable and outside-touchable let a tap outside dismiss it.
        menuPopup = new PopupWindow(menuList, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.setAnimationStyle(android.R.style.Animation_Dialog);

        return rootView;
    }

    @Override
    public final void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registers the options menu on every start; onCreateOptionsMenu then picks the layout
        // from topic.bookmark.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Pending avatar loads are cancelled as the fragment is destroyed, after the ad view.
        BitmapLoadTask.cancelAll();
    }

    /**
     * Counts are cut down by integer division: 999 gives "999", 1500 gives "1K" and 2,500,000
     * gives "2M". The fragment parameter is not read.
     */
    public static String formatCount(ForumPostedFragment context, int count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            return String.valueOf(count / 1000) + "K";
        } else {
            return String.valueOf(count / 1000000 )+ "M";
        }
    }

    /**
     * Checks in this order: the user cannot vote on their own post (author.make against uuid),
     * cannot vote again when energyCount is non-zero, and needs level 5 or more. Only then is a
     * PostLikeTask created on the given fragment, with like sent as +1 or -1.
     */
    public static void likePost(ForumPostedFragment context, Comment post, boolean like) {
        if (post.author.make.equals(context.currentUser.uuid)) {
            Utility.showResourceDialog(R.string.alert_cant_like_self, context.getContext());
        } else if(post.counts.energyCount != 0) {
            Utility.showResourceDialog(R.string.alert_alredy_liked_post, context.getContext());
        } else if(Utility.computeLevel(context.currentUser.experience) < 5) {
            Utility.showResourceDialog(R.string.alert_not_enough_level_to_like, context.getContext());
        } else {
            context.new PostLikeTask(context.getContext(), post.id).execute(like);
        }
    }

    /**
     * Handles taps in the shared "more" popup for one post. The field position is the post's row
     * in the list, while onItemClick's own position parameter is the index of the tapped menu
     * entry.
     */
    public final class MoreMenuClickListener implements AdapterView.OnItemClickListener {
        public final Comment post;
        public int position = 0;

        public MoreMenuClickListener(Comment post, int position) {
            this.post = post;
            this.position = position;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup is dismissed before any action so it never stays open over the editor.
            menuPopup.dismiss();
            // Menu entry 0 quotes the post: it builds a grey blockquote and opens it as a new
            // reply.
            if (position == 0) {
                Document doc = Jsoup.parse(post.content);
                StringBuilder builder = new StringBuilder();
                builder.append("<blockquote><font color=\"#808080\">")
                        .append(getString(R.string.forum_post_quota_user, post.author.model, this.position + 1))
                        .append("<br>");
                // Nested blockquotes are removed first so a quote carries only the author's own
                // words and not earlier quotes.
                Elements elements = doc.select("blockquote");
                for (Element element: elements) {
                    element.remove();
                }
                String text = doc.body().text();
                // Plain text is cut to 56 characters: a 100-character post becomes its first 56
                // characters followed by "...", while a 40-character post is used whole.
                if (text.length() > 56) {
                    builder.append(text.substring(0, 56) + "...");
                } else {
                    builder.append(text);
                }
                builder.append("</font></blockquote>");
                openEditPost(0, builder.toString());
            }
        }
    }

    /**
     * Row views for one post. post and position are rebound on each onBindViewHolder, so clicks
     * act on the post the row currently shows.
     */
    public final class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public final ImageView avatar;
        public final TextView classPath;
        public final TextView subject;
        public final TextView updateDate;
        public final TextView authorName;
        public final TextView levelText;
        public final TextView likeCount;
        public final TextView dislikeCount;
        public final TextView reputationText;
        public final TextView contentText;
        public final ImageButton editButton;
        public final ImageButton moreButton;
        public final LinearLayout userInfoBox;
        public final RelativeLayout toolBox;

        public Comment post;
        public int position = 0;

        public PostViewHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            classPath = v.findViewById(R.id.class_path);
            subject = v.findViewById(R.id.sbuject);
            updateDate = v.findViewById(R.id.update_date);
            authorName = v.findViewById(R.id.author);
            levelText = v.findViewById(R.id.level);
            likeCount = v.findViewById(R.id.like);
            // Clicks on like, dislike, edit and more all go to onClick, which dispatches on the
            // view id.
            likeCount.setOnClickListener(this);
            dislikeCount = v.findViewById(R.id.dislike);
            dislikeCount.setOnClickListener(this);
            reputationText = v.findViewById(R.id.reputation);
            contentText = v.findViewById(R.id.content);
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            editButton = v.findViewById(R.id.edit);
            editButton.setOnClickListener(this);
            moreButton = v.findViewById(R.id.more);
            moreButton.setOnClickListener(this);
            userInfoBox = v.findViewById(R.id.user_info_box);
            toolBox = v.findViewById(R.id.tool_box);
        }

        @Override
        public final void onClick(View v) {
            // Any action on a row needs a signed-in user; otherwise the registration dialog is
            // shown.
            if (currentUser == null) {
                Utility.showResourceDialog(R.string.register_forum_function, getContext());
                return;
            }
            switch (v.getId()) {
                case R.id.edit:
                    // Edit passes the post's real id and current content. The button is only
                    // visible on the user's own posts.
                    openEditPost(post.id, post.content);
                    break;
                case R.id.more:
                    int offset = 0;
                    ListView popupMenuView = (ListView) menuPopup.getContentView();
                    // The shared popup gets a fresh listener so the menu acts on this row's post
                    // and row number.
                    popupMenuView.setOnItemClickListener(new MoreMenuClickListener(post, position));
                    // measure(0, 0) passes unspecified specs, so the list reports its natural
                    // height even though the popup has not been laid out yet.
                    popupMenuView.measure(0, 0);
                    int popupHeight = popupMenuView.getMeasuredHeight();
                    // Worked example: a popup 300 px tall and a button 48 px tall give
                    // 300 + 48 = 348 px.
                    offset += popupHeight + moreButton.getMeasuredHeight();
                    int height = moreButton.getMeasuredHeight();
                    int hei = menuPopup.getHeight();
                    // Negative offset places the popup above the more button.
                    menuPopup.showAsDropDown(moreButton, 0, -offset);
                    break;
                case R.id.like:
                    likePost(ForumPostedFragment.this, post, true);
                    break;
                case R.id.dislike:
                    likePost(ForumPostedFragment.this, post, false);
                    break;
            }
        }
    }

    /**
     * Holds the loaded posts in display order, with an index by post id so replies from later
     * pages or refreshes replace posts instead of duplicating them. Paging goes through nextPage
     * and reachedEnd, and avatar loads report back through onBitmapLoaded.
     */
    public final class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements BitmapLoadTask.BitmapLoadListener {
        public final ArrayList<Comment> posts = new ArrayList<>();
        public final LongSparseArray<Comment> postsById = new LongSparseArray<>();
        public int nextPage = 1;
        public boolean reachedEnd = false;
        public boolean firstLoad = true;
        /**
         * Maps avatar URL to the row most recently bound with it; a later bind with the same URL
         * overwrites the entry.
         */
        public final HashMap pendingPositions = new HashMap();
        public PostPageLoadTask loadTask;

        public PostAdapter() {
            // Loading starts as soon as the adapter exists; page 1 is also the only load that
            // keeps firstLoad's default dialog behaviour.
            loadPage(1);
        }

        // BitmapLoadListener
        @Override
        public final void onBitmapLoaded(String url, Bitmap bitmap) {
            // Only the row stored for this URL is redrawn, and only when a bitmap actually
            // arrived; that rebind then finds it in the cache.
            Integer pos = (Integer) pendingPositions.get(url);
            if (pos != null && bitmap != null) {
                notifyItemChanged(pos);
            }
        }

        // Only the first page load keeps the task's default dialog handling.
        public final void loadPage(int page) {
            // While a load is still running, further calls are ignored, so repeated binds of the
            // last row do not start parallel requests.
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            loadTask = new PostPageLoadTask(getContext());
            if (firstLoad) {
                firstLoad = false;
            } else {
                // Later pages get a dialog handler that does nothing, so paging runs without the
                // load dialog.
                loadTask.dialogHandler = new ServerAsyncTask.DialogHandler() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onDismiss() {
                        // do nothing
                    }
                };
            }
            loadTask.execute(page);
        }

        @Override
        public final int getItemCount() {
            return posts.size();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Comment summary = posts.get(position);
            Bitmap bm = null;
            // Avatar: a cached bitmap is used at once; otherwise the row is recorded as waiting
            // and a load starts unless one for the URL is already pending.
            if (summary.author.trim != null) {
                bm = BitmapLoadTask.getCachedBitmap(summary.author.trim);
                if (bm == null) {
                    pendingPositions.put(summary.author.trim, position);
                    if (!BitmapLoadTask.isPending(summary.author.trim)) {
                        BitmapLoadTask bitmapTask = BitmapLoadTask.getOrCreate(summary.author.trim);
                        bitmapTask.listener = this;
                        bitmapTask.start();
                    }
                }
            }
            PostViewHolder holder = (PostViewHolder) viewHolder;
            holder.post = summary;
            holder.position = position;

            TextView classPathView = holder.classPath;
            TextView subjectView = holder.subject;
            // Row 0 also shows the topic's class path and subject as a header; other rows hide
            // them, since recycled holders may have shown them before.
            if (position == 0) {
                classPathView.setVisibility(View.VISIBLE);
                subjectView.setVisibility(View.VISIBLE);
                classPathView.setText(topic.classPath);
                subjectView.setText(topic.subject);
            } else {
                classPathView.setVisibility(View.GONE);
                subjectView.setVisibility(View.GONE);
            }

            TextView content = holder.contentText;
            // Line limits are reset on each bind because holders are reused across posts.
            content.setMinLines(0);
            content.setMaxLines(Integer.MAX_VALUE);
            // Unapproved posts hide the author and tool boxes and show a placeholder instead of
            // their content.
            if (summary.approved) {
                holder.userInfoBox.setVisibility(View.VISIBLE);
                holder.toolBox.setVisibility(View.VISIBLE);
                // The content is filled by a PostContentRunnable posted 20 ms later rather than
                // set here.
                content.postDelayed(new PostContentRunnable(getContext(), content, summary.content), 20);
                holder.authorName.setText(summary.author.model);
                // Level derived from the author's experience points.
                int lv = (int)(Math.sqrt(4 * (summary.author.startYear / 10 - 1) + 4)  - 2) / 2;
                if (lv < 0) {
                    lv = 0;
                }
                holder.levelText.setText("LV." + lv);
                holder.reputationText.setText(String.valueOf(summary.author.endYear));
                // The dislike label shows counts.fuelCount and the like label shows counts.total;
                // PostLikeTask writes these same fields.
                holder.dislikeCount.setText(formatCount(ForumPostedFragment.this, summary.counts.fuelCount));
                holder.likeCount.setText(formatCount(ForumPostedFragment.this, summary.counts.total));
                // energyCount is the user's own vote: 0 is none, positive lights the like icon
                // blue, negative lights the dislike icon red. likePost refuses a second vote
                // whenever it is non-zero.
                if (summary.counts.energyCount == 0) {
                    holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_gray_24dp, 0, 0, 0);
                    holder.dislikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_down_gray_24dp, 0, 0, 0);
                } else if (summary.counts.energyCount > 0) {
                    holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_blue_24dp, 0, 0, 0);
                    holder.dislikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_down_gray_24dp, 0, 0, 0);
                } else {
                    holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_gray_24dp, 0, 0, 0);
                    holder.dislikeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_down_red_24dp, 0, 0, 0);
                }
                holder.updateDate.setText(Utility.normalizeDate(summary.date) + " #" + (position + 1));

                // INVISIBLE rather than GONE keeps the button's space, so the tool box layout is
                // the same on every row.
                if (currentUser != null && currentUser.uuid.equals(summary.author.make)) {
                    holder.editButton.setVisibility(View.VISIBLE);
                } else {
                    holder.editButton.setVisibility(View.INVISIBLE);
                }
                if (bm == null) {
                    holder.avatar.setImageResource(R.drawable.user);
                } else {
                    holder.avatar.setImageBitmap(bm);
                }
            } else {
                holder.userInfoBox.setVisibility(View.GONE);
                holder.toolBox.setVisibility(View.GONE);
                content.setText(R.string.forum_not_approved);
            }

            // Binding the last row asks for the next page until a page adds nothing. nextPage is
            // incremented even when loadPage returns early.
            if (position == getItemCount() - 1 && !reachedEnd) {
                loadPage(++nextPage);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View postView = inflater.inflate(R.layout.list_item_forum_post, parent, false);
            return new PostViewHolder(postView);
        }
    }




    /**
     * Fetches one page of the topic's posts and merges it into postAdapter.
     */
    public final class PostPageLoadTask extends ServerAsyncTask<Integer, Integer> {
        public int page;

        public PostPageLoadTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Integer[] params) throws ServerException {
            // The page is kept in a field because deliverResult needs it to update nextPage.
            page = params[0];
            long topicId = topic.id;
            boolean signedIn = currentUser != null;
            HttpURLConnection connection = null;
            try {
                // Signed in only when a user exists, so the same request works for guests.
                connection = client.postForm("Forum?M=PostList&TopicId=" + topicId + "&Page=" + page, null, signedIn);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                CommentListReader reader = new CommentListReader(stream);
                // The reader has already parsed the stream, so closing it here loses nothing.
                stream.close();
                return reader;
            } catch (IOException e) {
                // IOExceptions are rethrown as ServerException, the only checked exception request
                // declares.
                throw new ServerException(-10);
            } finally {
                // The connection is released on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean status, ServerResponse response) {
            if (!status) {
                return;
            }
            CommentListReader reader = (CommentListReader) response;
            ArrayList<Comment> posts = reader.comments;
            PostAdapter adapter = postAdapter;

            boolean added = false;
            // Merge by id: unseen ids are appended and known ids are replaced at their old index,
            // so reloading a page refreshes posts in place.
            for (Comment post : posts) {
                Comment existing = adapter.postsById.get(post.id);
                if (existing == null) {
                    adapter.postsById.put(post.id, post);
                    adapter.posts.add(post);
                    added = true;
                } else {
                    int index = adapter.posts.indexOf(existing);
                    adapter.postsById.put(post.id, post);
                    adapter.posts.set(index, post);
                }
            }
            // For example, pages 1 and 2 hold posts, and binding the last row raises nextPage to
            // 3. If page 3 adds no new id, reachedEnd is set and nextPage stays 3, which is why
            // the reply handler reloads nextPage - 1 = 2.
            if (added) {
                adapter.nextPage = page;
            } else {
                adapter.reachedEnd = true;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads one edited post by id and swaps it into the list.
     */
    public final class SinglePostRefreshTask extends ServerAsyncTask<Long, Integer> {
        public SinglePostRefreshTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Long[] params) throws ServerException {
            long postId = params[0];
            HttpURLConnection connection = null;
            try {
                // Sent unsigned, unlike the page request.
                connection = client.postForm("Forum?M=Post&PostId=" + postId, null, false);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                CommentListReader reader = new CommentListReader(stream);
                stream.close();
                return reader;
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean status, ServerResponse response) {
            if (!status) {
                return;
            }
            CommentListReader reader = (CommentListReader) response;
            ArrayList<Comment> comments = reader.comments;
            // Only the first comment in the reply is used, and only when that id is already
            // loaded; other ids are ignored.
            if (comments.size() > 0) {
                Comment comment = comments.get(0);
                Comment existing = postAdapter.postsById.get(comment.id);
                if (existing != null) {
                    int index = postAdapter.posts.indexOf(existing);
                    postAdapter.postsById.put(comment.id, comment);
                    postAdapter.posts.set(index, comment);
                    postAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends one like or dislike for postId and copies the server's updated counts back into the
     * loaded post.
     */
    public final class PostLikeTask extends ServerAsyncTask<Boolean, Integer> {
        public final long postId;

        public PostLikeTask(Context context, long postId) {
            super(context);
            this.postId = postId;
        }

        @Override
        public final ServerResponse request(ApiClient client, Boolean[] params) throws ServerException {
            boolean like = params[0];
            HttpURLConnection connection = null;
            try {
                // Status is 1 for like and -1 for dislike, matching the sign convention of
                // energyCount.
                connection = client.postForm("Forum?M=PostLike&PostId=" + postId + "&Status=" + (like ? "1" : "-1"), null, true);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                FavorListReader reader = new FavorListReader(stream);
                stream.close();
                return reader;
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean status, ServerResponse response) {
            if (!status) {
                return;
            }
            FavorListReader reader = (FavorListReader) response;
            ArrayList<PostFavor> favors = reader.favors;
            // An empty favor list leaves the counts untouched.
            if (favors.size() == 0) {
                return;
            }
            PostAdapter adapter = postAdapter;
            PostFavor favor = favors.get(0);
            // The post is looked up by the favor's postId. After this update energyCount is
            // non-zero, so likePost then refuses another vote on this post.
            Comment it = adapter.postsById.get(favor.postId);
            it.counts.total = favor.likes;
            it.counts.fuelCount = favor.dislikes;
            it.counts.energyCount = favor.status;
            Utility.logFields(it);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets or clears the topic's bookmark on the server and then updates the toolbar and the
     * activity result.
     */
    public final class BookmarkTask extends ServerAsyncTask<Boolean, Integer> {
        public boolean bookmarked;

        public BookmarkTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Boolean[] params) throws ServerException {
            // Stored here because deliverResult applies it only after the server succeeds.
            bookmarked = params[0];
            long topicId = topic.id;
            HttpURLConnection connection = null;
            try {
                connection = client.postForm("Forum?M=Bookmark&TopicId=" + topicId + "&Mark=" + (bookmarked ? "1" : "0"), null, true);
                InputStream stream = new BufferedInputStream(connection.getInputStream());
                ServerResponse reader = new ServerResponse(stream);
                stream.close();
                return reader;
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean status, ServerResponse response) {
            if (!status) {
                return;
            }
            // Turning the options menu off and on again makes the host rebuild it, so
            // onCreateOptionsMenu picks the layout for the new state.
            topic.bookmark = bookmarked;
            ForumPostedFragment.this.setHasOptionsMenu(false);
            ForumPostedFragment.this.setHasOptionsMenu(true);
            // The updated topic is placed under ARGS_FORUM_TYPE with RESULT_OK, so whoever started
            // the activity for a result can read the new bookmark state.
            Intent data = new Intent();
            data.putExtra(ARGS_FORUM_TYPE, topic);
            getActivity().setResult(Activity.RESULT_OK, data);
            if (topic.bookmark) {
                Toast.makeText(getLiveContext(), R.string.notice_already_add_bookmark, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getLiveContext(), R.string.notice_already_delete_bookmark, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Drives the forum screens end to end under Robolectric against a stub server started before each
 * test and stopped after it. Users are signed up and raised to level one, and topics are composed,
 * read, replied to, bookmarked and saved as drafts through the app's own fragments. The helpers
 * share one pattern. open starts NavigationActivity at a graph and destination. layout measures
 * RecyclerViews so their view holders exist. waitUntil advances the main looper in 100 ms steps
 * until a condition holds, and fails the test after 150 steps.
 */
package com.lorrinor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorrinor.Dart.current;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.Dart;
import com.lorrinor.Main;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.forum.EditForumTopicFragment;
import com.lorrinor.fragments.forum.ForumPostedFragment;
import com.lorrinor.fragments.forum.ForumTopicPostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.config.ConfigClient;
import app.forum.BookmarkListFragment;
import app.forum.ForumTabsFragment;
import app.forum.ForumTopicListFragment;
import app.json.RequestWriter;
import app.net.ApiClient;
import app.parser.TopicListReader;
import model.ForumTopic;
import stubserver.StubServer;

/**
 * A topic with a bold word and a picture is read, replied to and bookmarked by another
 * user; a draft is saved and reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * A new server is made in startServer and stopped in stopServer, so no test sees another
     * test's accounts or topics.
     */
    private StubServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = Dart.startServer();
        // The application context is used for every ApiClient and every Intent the tests build.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void topicIsReadRepliedToAndBookmarkedByAnotherUser() throws Exception {
        // Ann writes "Buy good tyres" with "good" in bold and a picture from the gallery.
        signInAtLevelOne("Ann", "ann@x.example", "ANN-0001");
        // Passes 0 as the start destination with no arguments; the fragment read back with current
        // is expected to be the topic editor.
        NavigationActivity compose = open(R.navigation.forum_graph, 0, null);
        EditForumTopicFragment form = (EditForumTopicFragment) current(compose);
        pickFirstCategory(form);
        form.subjectEditText.setText("Winter tyres");
        form.contentEditText.setText("Buy good tyres");
        // Selects characters 4 to 8, end exclusive, of "Buy good tyres": index 3 is the space and
        // index 8 the next space, so the range is exactly "good" and only that word gets bold.
        form.contentEditText.setSelection(4, 8);
        form.boldButton.performClick();
        // Collapses the selection to the end so the picture is not placed at the selected word and
        // the bold span stays intact.
        form.contentEditText.setSelection(form.contentEditText.length());
        pickPicture(compose, form);
        // The picture is added to the text asynchronously; exactly one ImageSpan shows it has been
        // inserted before sending.
        waitUntil(() -> form.contentEditText.getText().getSpans(0, form.contentEditText.length(), ImageSpan.class).length == 1);
        send(form);
        // The compose activity finishes once the post is done, so the second user only signs in
        // after the topic exists on the server.
        waitUntil(compose::isFinishing);

        // Bo finds it in the latest list of Main's forum tab and opens the thread.
        signInAtLevelOne("Bo", "bo@x.example", "BOB-0001");
        // Main is built after the second sign-in, so it starts with that user already stored.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.bottomNav.setSelectedItemId(R.id.forum);
        Dart.idle(100);
        // Page 0 of the tab pager is the latest-topics list; the cast fails if the pager order
        // changes.
        ForumTopicListFragment latest = (ForumTopicListFragment) tabs(main).pagerAdapter.pages[0];
        waitUntil(() -> latest.adapter.getItemCount() == 1);
        // Robolectric does not lay out the list on its own, so without this
        // findViewHolderForAdapterPosition returns null and the click below would throw.
        layout(latest.topicList);
        assertTrue(Dart.texts(main).contains("Winter tyres"));
        latest.topicList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row click starts a new activity; startNext hands it back so its fragment can be
        // inspected.
        NavigationActivity thread = (NavigationActivity) Dart.startNext();
        ForumPostedFragment posted = (ForumPostedFragment) current(thread);
        // A count of 1 means only the opening post, the topic itself, has loaded.
        waitUntil(() -> posted.postAdapter.getItemCount() == 1);
        Spanned first = (Spanned) postContent(posted, 0).getText();
        StyleSpan[] bold = first.getSpans(0, first.length(), StyleSpan.class);
        // Exactly one StyleSpan is expected: the bold set at the selection, now read back from the
        // server's copy.
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The span's start and end must cover "good" and nothing else, matching the 4 to 8
        // selection made when writing.
        assertEquals("good", first.subSequence(first.getSpanStart(bold[0]), first.getSpanEnd(bold[0])).toString());
        // The gallery picture must come back as one ImageSpan in the rendered post.
        assertEquals(1, first.getSpans(0, first.length(), ImageSpan.class).length);

        // His reply shows in the thread; then he bookmarks the topic.
        posted.onOptionsItemSelected(new RoboMenuItem(R.id.action_reply));
        // Gives the navigation to the reply editor time to replace the thread fragment.
        Dart.idle(100);
        EditForumTopicFragment reply = (EditForumTopicFragment) current(thread);
        // The reply editor fills in its subject itself; content is typed only after that, so the
        // load cannot overwrite it.
        waitUntil(() -> reply.subjectEditText.length() > 0);
        reply.contentEditText.setText("Worth every cent.");
        send(reply);
        // A second row means the reply was posted and the thread reloaded.
        waitUntil(() -> posted.postAdapter.getItemCount() == 2);
        // Trimmed because the rendered post may carry surrounding whitespace.
        assertEquals("Worth every cent.", postContent(posted, 1).getText().toString().trim());
        posted.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        // The bookmark flag on the loaded topic flips only after the request completes.
        waitUntil(() -> posted.topic.bookmark);
        // Finishing the thread brings Main back for the bookmark check.
        thread.finish();

        // Back in the forum tab, the bookmarks page holds the topic.
        main.bottomNav.setSelectedItemId(R.id.manager);
        // Leaving the forum tab and selecting it again shows the forum screen afresh, and tabs is
        // looked up again rather than reusing the earlier reference.
        main.bottomNav.setSelectedItemId(R.id.forum);
        Dart.idle(100);
        ForumTabsFragment tabs = tabs(main);
        // Page 1 of the pager is the bookmark list.
        tabs.viewPager.setCurrentItem(1);
        Dart.idle(100);
        BookmarkListFragment bookmarks = (BookmarkListFragment) tabs.pagerAdapter.pages[1];
        // The adapter is null until the bookmark list has loaded, so it is checked before it is
        // counted.
        waitUntil(() -> bookmarks.adapter != null && bookmarks.adapter.getItemCount() == 1);
        assertEquals("Winter tyres", bookmarks.adapter.topics.get(0).subject);

        // Back from the thread screen: a topic still bookmarked stays, an unbookmarked one leaves.
        ForumTopic returned = bookmarks.adapter.topics.get(0);
        returned.bookmark = true;
        // Request code 100 with the topic under "ForumTopicObject" plays the thread screen's
        // result; a topic whose bookmark is still true keeps its row.
        bookmarks.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("ForumTopicObject", returned));
        assertEquals(1, bookmarks.adapter.getItemCount());
        returned.bookmark = false;
        // The same result with bookmark false must remove the row, so the count drops from 1 to 0.
        bookmarks.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("ForumTopicObject", returned));
        assertEquals(0, bookmarks.adapter.getItemCount());
    }

    @Test
    public void bookmarkAfterTheSessionIsGoneReachesTheServer() throws Exception {
        signInAtLevelOne("Ann", "ann@x.example", "ANN-0001");
        // The topic is posted straight through the API rather than the editor, because only the
        // bookmark path is under test.
        RequestWriter topic = new RequestWriter();
        topic.beginRequest();
        // ClassId 1 and SubClassId 12 give the topic a category, and Draft false makes it a
        // published topic.
        topic.writer.name("Put").beginObject().name("Id").value(0).name("Subject").value("Winter tyres")
                .name("Draft").value(false).name("Type").value(0).name("ClassId").value(1)
                .name("SubClassId").value(12).name("Content").value("Any advice?").endObject();
        topic.endRequest();
        // Opening the input stream sends the request; the body is not needed and is closed at
        // once.
        new ApiClient(context).postJson("Forum?M=PostTopic", topic, true).getInputStream().close();

        // Bo opens the thread from the forum tab; then his session cookie is gone.
        ApiClient.clearSession();
        // The reader only signs up and is not raised to level one, so bookmarking is tested for a
        // new account.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Bo", "bo@x.example", "pass1").getUserInfo());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.bottomNav.setSelectedItemId(R.id.forum);
        Dart.idle(100);
        ForumTopicListFragment latest = (ForumTopicListFragment) tabs(main).pagerAdapter.pages[0];
        waitUntil(() -> latest.adapter.getItemCount() == 1);
        layout(latest.topicList).findViewHolderForAdapterPosition(0).itemView.performClick();
        ForumPostedFragment posted = (ForumPostedFragment) current((NavigationActivity) Dart.startNext());
        waitUntil(() -> posted.postAdapter.getItemCount() == 1);
        // The session is dropped after the thread has loaded, so the bookmark request is the first
        // call made without a session.
        ApiClient.clearSession();

        posted.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        waitUntil(() -> posted.topic.bookmark);
        // A new ApiClient reads the bookmark list from the server, so the assertions check stored
        // state and not only the local flag.
        try (BufferedInputStream in = new BufferedInputStream(new ApiClient(context)
                .postForm("Forum?M=BookmarkList", null, true).getInputStream())) {
            TopicListReader bookmarks = new TopicListReader(in);
            assertEquals(1, bookmarks.topics.size());
            assertEquals("Winter tyres", bookmarks.topics.get(0).subject);
        }
    }

    @Test
    public void draftSavedAndReopenedKeepsItsText() throws Exception {
        signInAtLevelOne("Ann", "ann@x.example", "ANN-0001");
        NavigationActivity compose = open(R.navigation.forum_graph, 0, null);
        EditForumTopicFragment form = (EditForumTopicFragment) current(compose);
        pickFirstCategory(form);
        form.subjectEditText.setText("Half an idea");
        form.contentEditText.setText("To be continued");
        // Saving as a draft closes the editor like sending does, but without the confirmation
        // dialog.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_draft));
        waitUntil(compose::isFinishing);

        // The forum tab's draft button opens the drafts (Route ForumTopicPostView); the draft opens in the editor.
        Bundle args = new Bundle();
        // The "Draft" flag makes the post list show the user's drafts.
        args.putBoolean("Draft", true);
        // Starts directly at the forum_topic_post destination with the Draft bundle.
        NavigationActivity drafts = open(R.navigation.forum_graph, R.id.forum_topic_post, args);
        ForumTopicPostFragment list = (ForumTopicPostFragment) current(drafts);
        waitUntil(() -> list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() == 1);
        layout(list.recyclerView).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The draft opens in the editor inside the same activity, so the test polls until current
        // returns an editor.
        waitUntil(() -> current(drafts) instanceof EditForumTopicFragment);
        EditForumTopicFragment reopened = (EditForumTopicFragment) current(drafts);
        // Non-empty content shows the draft's text has loaded into the editor.
        waitUntil(() -> reopened.contentEditText.length() > 0);
        assertEquals("Half an idea", reopened.subjectEditText.getText().toString());
        assertEquals("To be continued", reopened.contentEditText.getText().toString().trim());
    }

    /**
     * A new account, brought to level 1 the way the server's rule allows (10 for today's sign-in
     * and 30 car records, one per record), then signed in again so the app holds its experience.
     */
    private void signInAtLevelOne(String nickname, String email, String plate) throws Exception {
        ApiClient client = new ApiClient(context);
        // Clears any earlier user's session so the sign-up creates a separate account.
        ApiClient.clearSession();
        client.signUp(nickname, email, "pass1");
        // Raises the new account to level one; the level shows only after signing in again.
        Dart.raiseToLevelOne(context, plate);
        // Clearing again makes the following signIn start a new session for this account.
        ApiClient.clearSession();
        // Storing the returned user info is what the screens opened afterwards treat as the
        // signed-in user.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signIn(email, "pass1", null).getUserInfo());
    }

    /**
     * Reaches a destination the way the app does, through the "Graphic", "StartDestination" and
     * optional "Bundle" extras.
     */
    private NavigationActivity open(int graph, int destination, Bundle args) {
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", graph).putExtra("StartDestination", destination);
        // The "Bundle" extra is set only when there are arguments; null args send just the graph
        // and destination.
        if (args != null) intent.putExtra("Bundle", args);
        // setup runs create, start and resume, so the fragment has a view by the time the idle
        // ends.
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(100);
        return activity;
    }

    /** Waits for the server's categories and picks the first. */
    private static void pickFirstCategory(EditForumTopicFragment form) {
        // The first category is at position 1, so the adapter must hold more than one entry before
        // it can be selected.
        waitUntil(() -> form.forumClassSpinner.getAdapter() != null && form.forumClassSpinner.getAdapter().getCount() > 1);
        form.forumClassSpinner.setSelection(1);
        // The listener is called directly with position 1 so the category is set now, without
        // waiting for the spinner to deliver the selection.
        form.onItemSelected(form.forumClassSpinner, null, 1, 1);
    }

    /** The image button asks the gallery for a picture, which answers with a JPEG file. */
    private void pickPicture(NavigationActivity activity, EditForumTopicFragment form) throws Exception {
        // Registers a gallery activity for ACTION_PICK on external images; without it the image
        // button's intent would have nothing to resolve to.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.example";
        gallery.activityInfo.name = "gallery.example.Pick";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        // A blank 64 by 48 bitmap written as JPEG at quality 90 into the cache directory stands in
        // for the gallery's file.
        File picture = new File(context.getCacheDir(), "tyres.jpeg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form.getView().findViewById(R.id.image).performClick();
        // Captures the pick request the button made; the action check confirms it asked the
        // gallery.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result is sent back on the captured intent so it reaches the request the form made,
        // carrying a file Uri to the JPEG.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Send, and yes to "post it?". */
    private static void send(EditForumTopicFragment form) {
        // Sending first asks for confirmation; the positive button of the latest dialog answers
        // yes.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static ForumTabsFragment tabs(Main main) {
        // Main's container holds the forum tabs only while the forum tab is selected; otherwise
        // this cast fails.
        return (ForumTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The content view of a post of the thread, once the row has set its text. */
    private static TextView postContent(ForumPostedFragment posted, int position) {
        // The thread list is laid out first, so the holder at this position exists.
        RecyclerView rows = layout(posted.getView().findViewById(R.id.recycler_view));
        TextView content = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.content);
        // The row sets its text asynchronously; the content must already be a Spanned and
        // non-empty before its spans are read.
        waitUntil(() -> content.getText() instanceof Spanned && content.length() > 0);
        return content;
    }

    private static RecyclerView layout(RecyclerView rows) {
        // measure(0, 0) passes unspecified specs; the 1000 by 3000 layout gives the rows room to
        // be bound.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        Dart.idle(100);
        return rows;
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    private static void waitUntil(BooleanSupplier condition) {
        // 150 steps of 100 ms make the 15 s limit; the loop ends early once the condition holds,
        // and the assert checks it once more.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Dart.idle(100);
        assertTrue(condition.getAsBoolean());
    }
}

/*
 * Opens the forum graph's compose screen with its first server category and tries to send,
 * checking how the form and the server refuse. openCompose builds the NavigationActivity, finds
 * the EditForumTopicFragment and sets its category; each send then goes through a confirmation
 * dialog whose positive button is clicked. Only the level and camera tests sign up, and the camera
 * test registers a capture handler so the camera intent resolves. Each test gets a fresh stub
 * server.
 */
package com.lorrinor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Spinner;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.forum.EditForumTopicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.config.ConfigClient;
import app.net.ApiClient;
import stubserver.StubServer;

/** The compose screen of the forum graph (Route ForumTopicEditView): the form's and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class ForumComposeTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Dart.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void topicWithEmptySubjectIsRefusedWithTheFormsMessage() {
        EditForumTopicFragment form = openCompose();
        // Content is filled but the subject left empty.
        form.contentEditText.setText("Some text");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dart.idle(100);

        // The message shown is the form's own empty-subject alert.
        assertEquals(form.getString(R.string.alert_not_type_subject), latestDialogMessage());
    }

    @Test
    public void userBelowLevelOneIsToldSo() throws Exception {
        // A new account has 10 experience; level 1 needs 40.
        ConfigClient.instance.putUserInfo(new ApiClient(RuntimeEnvironment.getApplication())
                .signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        EditForumTopicFragment form = openCompose();
        form.subjectEditText.setText("My first topic");
        form.contentEditText.setText("Some text");

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The longer wait covers the server's answer to the send.
        Dart.idle(1500);

        assertEquals(form.getString(R.string.alert_not_enough_level), latestDialogMessage());
    }

    @Test
    public void cameraShotIsWrittenThroughTheAppsFileProvider() throws Exception {
        ConfigClient.instance.putUserInfo(new ApiClient(RuntimeEnvironment.getApplication())
                .signUp("Ann", "ann@x.example", "pass1").getUserInfo());
        EditForumTopicFragment form = openCompose();
        // The camera permission and mounted storage are granted after the form opens, before the
        // camera click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the shared Pictures folder is in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // A registered capture activity lets the capture intent resolve, so the click starts it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        form.getView().findViewById(R.id.camera).performClick();

        // The camera app gets a content address of the app's own provider, not a file path.
        Intent capture = shadowOf(form.getActivity()).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.lorrinor.provider", output.getAuthority());
    }

    /** Opens the compose screen (Route ForumTopicEditView) and picks the first server category. */
    private static EditForumTopicFragment openCompose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("Graphic", R.navigation.forum_graph).putExtra("StartDestination", 0);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // The wait covers loading the screen and its categories from the stub server.
        Dart.idle(1500);
        EditForumTopicFragment form = null;
        // The form is searched among the primary navigation fragment's children; if it is absent,
        // form stays null and the spinner read throws.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments()) {
            if (f instanceof EditForumTopicFragment) form = (EditForumTopicFragment) f;
        }
        Spinner classes = form.forumClassSpinner;
        assertTrue(classes.getAdapter().getCount() > 1);
        classes.setSelection(1);
        // The selection listener is also called directly with position 1, so the chosen category
        // is set before the method returns.
        form.onItemSelected(classes, null, 1, 1);
        return form;
    }

    /**
     * Reads the latest AlertDialog's message through its shadow, as the other tests' helpers do.
     */
    private static String latestDialogMessage() {
        return org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }
}

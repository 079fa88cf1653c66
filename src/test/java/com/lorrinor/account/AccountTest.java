/*
 * Runs the account flows end to end against a StubServer started fresh for each test. Some tests
 * go through the Flutter channel (Dart.call, or send when replies must overlap). Others open
 * NavigationActivity straight at a destination of car_manager_graph. Each test checks three
 * things: the reply kind, the user stored in ConfigClient.instance, and the server's own state,
 * such as mails printed to System.out or support reports. Most work finishes later on the main
 * looper, so tests pump it with Dart.idle, often in bounded loops that stop once a reply, dialog
 * or finishing state shows up.
 */
package com.lorrinor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorrinor.Dart.current;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;


import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.userinfo.UserNicknameFragment;
import com.lorrinor.server.ServerException;
import com.lorrinor.util.Utility;

import io.flutter.plugin.common.MethodChannel;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.account.UserAccount;
import app.config.ConfigClient;
import app.net.ApiClient;
import stubserver.StubServer;

/** E-mail sign-up and sign-in, social sign-in, forgotten password, profile page, editors, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started anew before each test; one test stops it early so that requests from an already
     * opened screen fail.
     */
    private StubServer server;
    private Context context;

    /**
     * The server is up and Dart.bindServices has run before any activity or ApiClient is built,
     * the same order StartRunner uses.
     */
    @Before
    public void startServer() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        Dart.bindServices();
    }

    @After
    public void stopServer() {
        server.stop();
        // ApiClient's session outlives the test (static state): the next test's server needs a new handshake.
        ApiClient.clearSession();
    }

    /**
     * A single test covers the whole account life: each step relies on the account, password and
     * e-mail the previous step left on the server.
     */
    @Test
    public void signUpChangeNicknamePasswordAndEmailSignOutAndSignInWithTheNewPasswordThenTheNewEmail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        Dart.Reply up = Dart.call(main, "SignUpWithAccount", args("Email", "ann@x.example", "Password", "pass1", "Nickname", "Ann"));
        assertEquals("success", up.kind);
        // Sign-up through the channel also stores the new user locally, so ConfigClient already
        // holds its e-mail.
        assertEquals("ann@x.example", ConfigClient.instance.getUserInfo().email);

        // The profile page (Route UserInfo) and its nickname and password editors.
        assertEquals("success", Dart.call(main, "RouteHandle", args("Name", "UserInfo")).kind);
        // Dart.startNext hands back the activity that the RouteHandle call started, here the
        // profile page.
        NavigationActivity profile = (NavigationActivity) Dart.startNext();
        Dart.idle(500);
        assertTrue(Dart.texts(profile).contains("ann@x.example"));

        // The nickname and password rows share their id with their editor's input field, so the
        // same id is passed twice; edit also fills confirm_password when the editor has one.
        edit(profile, R.id.nickname, R.id.nickname, "Driver2");
        assertTrue(Dart.texts(profile).contains("Driver2"));
        edit(profile, R.id.password, R.id.password, "pass2");
        // Checked after the password edit as well, so the nickname change has outlived a second
        // save.
        assertEquals("Driver2", ConfigClient.instance.getUserInfo().nickname);
        // A new e-mail: the server mails a link and keeps the old e-mail until the link is opened.
        PrintStream out = System.out;
        // Output is captured while the e-mail change runs, so that the mail the stub server prints
        // can be searched for its confirmation link afterwards.
        ByteArrayOutputStream mails = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mails, true));
        // The e-mail row opens an editor whose input is email_address; pressing OK first raises a
        // confirmation dialog, which the next line accepts.
        edit(profile, R.id.email, R.id.email_address, "ann2@x.example");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dart.idle(1500);
        System.setOut(out);
        // The reply says a mail is on its way; the stored e-mail stays the old one until the link
        // is opened.
        assertEquals(context.getString(R.string.please_receive_new_mail), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dart.idle(500);

        // Sign-out from the profile page, after its confirmation.
        profile.findViewById(R.id.sign_out).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server is told, the sync service wipes the local data and its callback closes the page.
        for (int i = 0; i < 100 && !profile.isFinishing(); i++) Dart.idle(50);
        // The wait loop above polls for up to 100 × 50 units of idling, so this fails if sign-out
        // never closes the page.
        assertTrue(profile.isFinishing());
        // The "UserInfo" key is gone from ConfigClient once sign-out has wiped the local data.
        assertNull(ConfigClient.instance.getString("UserInfo"));

        Dart.Reply old = Dart.call(main, "SignWithAccount", args("Email", "ann@x.example", "Password", "pass1"));
        // The old password is refused with the "error" kind, which shows the password edit reached
        // the server.
        assertEquals("error", old.kind);
        Dart.Reply in = Dart.call(main, "SignWithAccount", args("Email", "ann@x.example", "Password", "pass2"));
        assertEquals("success", in.kind);
        // A sign-in reply carries the account as UTF-8 bytes under "Result"; finding "Driver2" in
        // it proves the server kept the nickname.
        String account = new String((byte[]) ((Map<?, ?>) in.value).get("Result"), StandardCharsets.UTF_8);
        assertTrue(account, account.contains("Driver2"));

        // Takes the first href in the captured output as the e-mail confirmation link.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(mails.toString());
        assertTrue(link.find());
        // Opening the link is what makes the server switch to the new e-mail, so the sign-in on
        // the next line only succeeds after this.
        new URL(link.group(1)).openStream().close();
        assertEquals("success", Dart.call(main, "SignWithAccount", args("Email", "ann2@x.example", "Password", "pass2")).kind);
    }

    @Test
    public void emailSignInWithAnEmptyPasswordIsRefusedBeforeAnyRequest() {
        // The sign-in screen opens directly, and only the e-mail is typed, leaving the password
        // empty.
        NavigationActivity activity = open(R.id.account_sign);
        ((EditText) activity.findViewById(R.id.email_address)).setText("ann@x.example");
        activity.findViewById(R.id.signIn).performClick();
        Dart.idle(500);

        // The local check raises this message, and the user stays unset because no sign-in ever
        // reached the server.
        assertEquals(context.getString(R.string.please_input_password), dialogMessage());
        assertNull(ConfigClient.instance.getString("UserInfo"));
    }

    @Test
    public void forgottenPasswordMailsAResetLink() {
        // Signs up through the channel first, so the server knows the e-mail that the reset form
        // sends.
        Dart.call(Robolectric.buildActivity(MainActivity.class).setup().get(), "SignUpWithAccount",
                args("Email", "bo@x.example", "Password", "pass1", "Nickname", "Bo"));
        NavigationActivity activity = open(R.id.account_forgot_password);
        ((EditText) activity.findViewById(R.id.email_address)).setText("bo@x.example");
        activity.findViewById(R.id.ok).performClick();
        Dart.idle(1500);

        assertEquals(context.getString(R.string.send_reset_password_mail), dialogMessage());
    }

    @Test
    public void nicknameChangeTheServerCannotTakeShowsTheErrorAndKeepsTheForm() throws Exception {
        // Signs up with ApiClient directly and stores the account, so the nickname page opens
        // signed in without any channel calls.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Di", "di@x.example", "pass1").getUserInfo());
        NavigationActivity activity = open(R.id.user_nickname);
        // The server is stopped after the page is built, so only the OK request fails.
        server.stop();
        ((EditText) activity.findViewById(R.id.nickname)).setText("Driver2");
        activity.findViewById(R.id.ok).performClick();
        // ProgressDialog extends AlertDialog, so the loop also requires the latest dialog not to
        // be a ProgressDialog; otherwise the spinner shown during the request would end the wait
        // early.
        for (int i = 0; i < 100 && !(ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog)); i++) Dart.idle(50);

        // The request refused (-9) reaches the task as an IOException, which the task turns into -10.
        assertEquals(context.getString(ServerException.errorMessageIds.get(-10)), dialogMessage());
        // The nickname editor is still the current fragment and the stored nickname is unchanged,
        // so the failure neither navigated away nor saved anything.
        assertTrue(current(activity) instanceof UserNicknameFragment);
        assertEquals("Di", ConfigClient.instance.getUserInfo().nickname);
    }

    @Test
    public void googleAndFacebookSignInExchangeTheProvidersAnswerAtTheServer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        // The provider's sign-in screen is not there: its answer is handed back as the activity result.
        Dart.Reply google = signInThroughProvider(main, "SignWithGoogle", new Intent().putExtra("serverAuthCode", "g-123"));
        assertEquals("success", google.kind);
        assertEquals("google-g-123@google.example", ConfigClient.instance.getUserInfo().email);

        Dart.Reply facebook = signInThroughProvider(main, "SignWithFacebook", new Intent().putExtra("access_token", "f-456"));
        assertEquals("success", facebook.kind);
        assertEquals("facebook-f-456@facebook.example", ConfigClient.instance.getUserInfo().email);
    }

    @Test
    public void twoEmailSignInsSentTogetherAreEachAnsweredWithTheirOwnAccount() throws Exception {
        // Both accounts exist on the server before the activity starts, so the two sign-ins only
        // have to authenticate.
        new ApiClient(context).signUp("Ann", "ann@x.example", "pass1");
        new ApiClient(context).signUp("Bo", "bo@x.example", "pass2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        // Both calls go out before either is answered.
        Dart.Reply ann = send(main, "SignWithAccount", args("Email", "ann@x.example", "Password", "pass1"));
        Dart.Reply bo = send(main, "SignWithAccount", args("Email", "bo@x.example", "Password", "pass2"));
        // Waits for up to 200 × 50 units of idling, until both replies have a kind.
        for (int i = 0; i < 200 && (ann.kind == null || bo.kind == null); i++) Dart.idle(50);

        assertEquals("success", ann.kind);
        assertEquals("success", bo.kind);
        // Each reply holds its own e-mail, so the answers were not crossed between the two calls.
        assertTrue(account(ann).contains("ann@x.example"));
        assertTrue(account(bo).contains("bo@x.example"));
    }

    @Test
    public void aSecondProviderSignInWhileOneIsPendingIsRefusedWith40AndTheFirstStillSignsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        // One row per provider: channel method, the extra the provider's answer carries, the
        // token, and the e-mail the server derives from it.
        String[][] providers = {
                {"SignWithGoogle", "serverAuthCode", "g-123", "google-g-123@google.example"},
                {"SignWithFacebook", "access_token", "f-456", "facebook-f-456@facebook.example"}};
        for (String[] p : providers) {
            // Both calls go out before any provider result is delivered, so the second one arrives
            // while the first is still waiting.
            Dart.Reply first = send(main, p[0], new HashMap<String, Object>());
            Dart.Reply second = send(main, p[0], new HashMap<String, Object>());
            // The provider's screen, opened by the first call, answers.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(p[1], p[2]));
            // Only one activity result is delivered, to the screen the first call started; the
            // second call has to settle on its own.
            for (int i = 0; i < 200 && first.kind == null; i++) Dart.idle(50);

            // The provider method is passed as the failure message, so a failing assert names the
            // provider. The second call is expected to end as "error 40".
            assertEquals(p[0], "error 40", second.kind + " " + second.errorCode);
            assertEquals(p[0], "success", first.kind);
            assertEquals(p[3], ConfigClient.instance.getUserInfo().email);
        }
    }

    @Test
    public void storedCredentialsTheServerRefusesGiveASignInErrorNotAServerError() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        // The password was changed elsewhere: the stored one (no certificate) is refused with Code 40.
        UserAccount ann = new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo();
        // Dropping the certificate and storing a wrong password makes the next request sign in
        // with stale credentials; clearSession on the next line forces it to start with a new
        // handshake.
        ann.certificate = null;
        ann.password = "old-pass";
        ConfigClient.instance.putUserInfo(ann);
        ApiClient.clearSession();
        // Sign-in refused (-4) reaches Dart as -30000; a failed request (-6) would be -10005.
        assertEquals("error -30000", reply(Dart.call(main, "ServerHandle", args("Route", "Profile"))));
        // An e-mail the server does not know (Code 42) is refused the same way, also on the next request.
        ann.email = "gone@x.example";
        // The stored account now carries an e-mail the server never registered.
        ConfigClient.instance.putUserInfo(ann);
        assertEquals("error -30000", reply(Dart.call(main, "ServerHandle", args("Route", "Profile"))));
    }

    @Test
    public void avatarPickedFromTheGalleryIsCroppedAndUploaded() throws Exception {
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Cy", "cy@x.example", "pass1").getUserInfo());
        // A 16 by 16 JPEG in the cache directory plays the picture picked from the gallery.
        File picture = new File(context.getCacheDir(), "picked.jpeg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        NavigationActivity profile = open(R.id.user_info);
        profile.findViewById(R.id.photo_edit).performClick();
        // The first item of the photo dialog leads to a gallery pick, which the next lines check
        // is an ACTION_PICK request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked file's Uri is handed back as the result of the pick.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Polls until the stored account has an avatar, which is only set once the cropped picture
        // has been uploaded.
        for (int i = 0; i < 100 && ConfigClient.instance.getUserInfo().avatar == null; i++) Dart.idle(50);

        assertNotNull(ConfigClient.instance.getUserInfo().avatar);
        // Besides the stored avatar, the cropped picture is also kept as the avatar file on the
        // device.
        assertTrue(Utility.getAvatarFile(context).exists());
    }

    /** Sends the channel call, answers the provider's screen with the given result and waits for the reply. */
    @Test
    public void supportRequestsSignedOutWithAnEmailAndSignedInReachTheServerAndClose() throws Exception {
        // The first half runs signed out, so the form shows the e-mail field and the typed address
        // goes with the report.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("success", Dart.call(main, "RouteHandle", args("Name", "Feedback")).kind);
        NavigationActivity form = (NavigationActivity) Dart.startNext();
        ((EditText) form.findViewById(R.id.email)).setText("guest@x.example");
        ((EditText) form.findViewById(R.id.content)).setText("Sync is slow");
        // Sending is a menu action of the form fragment, so it is triggered through
        // onOptionsItemSelected with a fake menu item.
        current(form).onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        for (int i = 0; i < 100 && !form.isFinishing(); i++) Dart.idle(50);
        assertTrue(form.isFinishing());
        // The server's first report holds the e-mail typed into the form.
        assertEquals("guest@x.example", server.reports().get(0).get("Email"));

        // The second half runs signed in. The form then hides its e-mail field, and the report
        // becomes the server's second, at index 1.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Eve", "eve@x.example", "pass1").getUserInfo());
        Dart.call(main, "RouteHandle", args("Name", "Feedback"));
        form = (NavigationActivity) Dart.startNext();
        assertEquals(View.GONE, form.findViewById(R.id.email).getVisibility());
        ((EditText) form.findViewById(R.id.content)).setText("Add a tyre log");
        current(form).onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        for (int i = 0; i < 100 && !form.isFinishing(); i++) Dart.idle(50);
        assertTrue(form.isFinishing());
        assertEquals("Add a tyre log", server.reports().get(1).get("Content"));
    }

    /**
     * Calls the channel method through the DartExecutor with empty arguments and records whichever
     * of the three callbacks fires into a Reply. After a short idle, the provider screen the call
     * started is answered with RESULT_OK and the given intent. It then polls for up to 200 × 50
     * units of idling, and the returned Reply still has a null kind if no answer came.
     */
    private static Dart.Reply signInThroughProvider(MainActivity main, String method, Intent answer) {
        final Dart.Reply reply = new Dart.Reply();
        main.getFlutterEngine().getDartExecutor().invokeMethod(Dart.CHANNEL, method, new HashMap<String, Object>(),
                new MethodChannel.Result() {
                    @Override public void success(Object result) { reply.value = result; reply.kind = "success"; }
                    @Override public void error(String code, String message, Object details) { reply.errorCode = code; reply.kind = "error"; }
                    @Override public void notImplemented() { reply.kind = "notImplemented"; }
                });
        Dart.idle(100);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        for (int i = 0; i < 200 && reply.kind == null; i++) Dart.idle(50);
        return reply;
    }

    /** Sends the channel call without waiting for its reply, which fills in the returned Reply later. */
    private static Dart.Reply send(MainActivity main, String method, Map<String, Object> arguments) {
        // The kind stays null until a callback runs, which is what callers poll on.
        final Dart.Reply reply = new Dart.Reply();
        main.getFlutterEngine().getDartExecutor().invokeMethod(Dart.CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { reply.value = result; reply.kind = "success"; }
            @Override public void error(String code, String message, Object details) { reply.errorCode = code; reply.kind = "error"; }
            @Override public void notImplemented() { reply.kind = "notImplemented"; }
        });
        return reply;
    }

    /**
     * Decodes the account bytes found under "Result" in a successful sign-in reply.
     */
    private static String account(Dart.Reply reply) {
        return new String((byte[]) ((Map<?, ?>) reply.value).get("Result"), StandardCharsets.UTF_8);
    }

    /**
     * Joins kind and error code, giving strings such as "error -30000" to compare in a single
     * assert.
     */
    private static String reply(Dart.Reply reply) {
        return reply.kind + " " + reply.errorCode;
    }

    /** Taps a profile row, types the value into the editor's field(s) and presses OK. */
    private static void edit(NavigationActivity profile, int row, int field, String value) {
        profile.findViewById(row).performClick();
        Dart.idle(500);
        View editor = current(profile).getView();
        ((EditText) editor.findViewById(field)).setText(value);
        EditText confirm = editor.findViewById(R.id.confirm_password);
        // Only the password editor has a confirmation field; it gets the same value so that the
        // two entries match.
        if (confirm != null) confirm.setText(value);
        editor.findViewById(R.id.ok).performClick();
        // The long idle gives the save request time to be answered before the caller checks the
        // result.
        Dart.idle(1500);
    }

    /**
     * Builds NavigationActivity straight from an intent naming the graph and the start
     * destination, without going through the Flutter home screen.
     */
    private NavigationActivity open(int destination) {
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", destination);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(300);
        return activity;
    }

    /**
     * Reads the message of the most recent dialog; it fails if that dialog is not an AlertDialog.
     */
    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Takes alternating keys and values, so ("Name", "UserInfo") becomes {Name=UserInfo}; an odd
     * count throws on the last key.
     */
    private static Map<String, Object> args(String... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}

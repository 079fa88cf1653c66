package com.lorrinor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.activity.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigClient;
import stubserver.StubServer;

/** J3 e-mail sign-up and sign-in, J6 profile page, J7 editors, J8 sign-out, J5 forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("lorrinor.server", "http://127.0.0.1:" + server.port());
        context = RuntimeEnvironment.getApplication();
        Dart.bindServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signUpChangeNicknameAndPasswordSignOutAndSignInWithTheNewPassword() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart.idle(200);
        Dart.Reply up = Dart.call(main, "SignUpWithAccount", args("Email", "ann@x.example", "Password", "pass1", "Nickname", "Ann"));
        assertEquals("success", up.kind);
        assertEquals("ann@x.example", ConfigClient.instance.getUserInfo().email);

        // The profile page (Route UserInfo) and its nickname and password editors.
        assertEquals("success", Dart.call(main, "RouteHandle", args("Name", "UserInfo")).kind);
        NavigationActivity profile = (NavigationActivity) Dart.startNext();
        Dart.idle(500);
        assertTrue(Dart.texts(profile).contains("ann@x.example"));

        edit(profile, R.id.nickname, R.id.nickname, "Driver2");
        assertTrue(Dart.texts(profile).contains("Driver2"));
        edit(profile, R.id.password, R.id.password, "pass2");
        assertEquals("Driver2", ConfigClient.instance.getUserInfo().nickname);

        // Sign-out from the profile page, after its confirmation.
        profile.findViewById(R.id.sign_out).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server is told, the sync service wipes the local data and its callback closes the page.
        for (int i = 0; i < 100 && !profile.isFinishing(); i++) Dart.idle(50);
        assertTrue(profile.isFinishing());
        assertNull(ConfigClient.instance.getString("UserInfo"));

        Dart.Reply old = Dart.call(main, "SignWithAccount", args("Email", "ann@x.example", "Password", "pass1"));
        assertEquals("error", old.kind);
        Dart.Reply in = Dart.call(main, "SignWithAccount", args("Email", "ann@x.example", "Password", "pass2"));
        assertEquals("success", in.kind);
        String account = new String((byte[]) ((Map<?, ?>) in.value).get("Result"), StandardCharsets.UTF_8);
        assertTrue(account, account.contains("Driver2"));
    }

    @Test
    public void emailSignInWithAnEmptyPasswordIsRefusedBeforeAnyRequest() {
        NavigationActivity activity = open(R.id.account_sign);
        ((EditText) activity.findViewById(R.id.email_address)).setText("ann@x.example");
        activity.findViewById(R.id.signIn).performClick();
        Dart.idle(500);

        assertEquals(context.getString(R.string.please_input_password), dialogMessage());
        assertNull(ConfigClient.instance.getString("UserInfo"));
    }

    @Test
    public void forgottenPasswordMailsAResetLink() {
        Dart.call(Robolectric.buildActivity(MainActivity.class).setup().get(), "SignUpWithAccount",
                args("Email", "bo@x.example", "Password", "pass1", "Nickname", "Bo"));
        NavigationActivity activity = open(R.id.account_forgot_password);
        ((EditText) activity.findViewById(R.id.email_address)).setText("bo@x.example");
        activity.findViewById(R.id.ok).performClick();
        Dart.idle(1500);

        assertEquals(context.getString(R.string.send_reset_password_mail), dialogMessage());
    }

    /** Taps a profile row, types the value into the editor's field(s) and presses OK. */
    private static void edit(NavigationActivity profile, int row, int field, String value) {
        profile.findViewById(row).performClick();
        Dart.idle(500);
        View editor = current(profile).getView();
        ((EditText) editor.findViewById(field)).setText(value);
        EditText confirm = editor.findViewById(R.id.confirm_password);
        if (confirm != null) confirm.setText(value);
        editor.findViewById(R.id.ok).performClick();
        Dart.idle(1500);
    }

    private NavigationActivity open(int destination) {
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", destination);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(300);
        return activity;
    }

    private static Fragment current(Activity activity) {
        List<Fragment> shown = ((NavigationActivity) activity).getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments();
        return shown.get(shown.size() - 1);
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    private static Map<String, Object> args(String... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}

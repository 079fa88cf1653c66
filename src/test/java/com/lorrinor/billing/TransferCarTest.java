/*
 * Signs up two accounts on the stub server, Bob verified with a code and Ann stored as the
 * signed-in user, then opens the transfer_car destination of the car manager graph with a car in
 * its arguments. The test drives the fragment's ok button and the dialogs it raises: the
 * self-transfer refusal, the recipient confirmation, and the billing setup that confirming starts.
 * It checks that after the setup fails no new dialog, screen or finish follows. A fresh server is
 * started before each test and stopped after it.
 */
package com.lorrinor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorrinor.Dart.current;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.transferCar.TransferCarFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import app.config.ConfigClient;
import app.net.ApiClient;
import stubserver.StubServer;

/** Hand a car to another account (dest transfer_car); the store is not there. */
@RunWith(RobolectricTestRunner.class)
public class TransferCarTest {
    private StubServer server;
    private Context context;

    /**
     * Bob signs up first and posts his verify code, so he exists as a recipient; Ann signs up last
     * and only her user info goes into ConfigClient, which makes her the sender the fragment sees.
     */
    @Before
    public void signUp() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        new ApiClient(context).signUp("Bob", "bob@x.example", "pass1");
        HashMap<String, String> code = new HashMap<>();
        code.put("VerifyCode", "4821");
        // Only the request's side effect matters, so the response stream is closed unread.
        new ApiClient(context).postForm("Profile?M=VerifyCode", code, true).getInputStream().close();
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void findsTheRecipientAndStopsAtThePurchase() {
        CarPropertyObject car = new CarPropertyObject();
        car.id = 7;
        car.plate = "ABC-1234";
        Bundle args = new Bundle();
        args.putSerializable("CarProperty", car);
        Intent intent = new Intent(context, NavigationActivity.class).putExtra("Graphic", R.navigation.car_manager_graph)
                .putExtra("StartDestination", R.id.transfer_car).putExtra("Bundle", args);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // Lets the activity's asynchronous start finish before current(activity) reads the shown
        // fragment.
        Dart.idle(1000);
        TransferCarFragment transfer = (TransferCarFragment) current(activity);

        // One's own address is refused before any server call.
        transfer.emailInput.setText("ann@x.example");
        transfer.verifyCodeInput.setText("4821");
        transfer.getView().findViewById(R.id.ok).performClick();
        assertEquals(context.getString(R.string.alert_cant_transfer_self), latestMessage());

        // Only the address changes: the verify code stays "4821", the code Bob posted during
        // sign-up.
        transfer.emailInput.setText("bob@x.example");
        transfer.getView().findViewById(R.id.ok).performClick();
        // The recipient lookup goes to the stub server, so the wait is longer than a local check
        // needs.
        Dart.idle(1500);
        // The message is formatted with the car's plate and the nickname the lookup returned,
        // "Bob".
        assertEquals(context.getString(R.string.please_confirm_transfer_mail, "ABC-1234", "Bob"), latestMessage());

        // Confirming starts the store purchase, which the absent store refuses: nothing is sent.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dart.idle(1500);
        // The failure is read from the fragment's billing helper, not from any dialog.
        assertTrue(transfer.billingHelper.setupResult.isFailure());
        // The confirmation dialog is still the latest one, so the failure raised no new dialog.
        assertSame(confirm, ShadowAlertDialog.getLatestDialog());
        assertSame(transfer, current(activity));
        assertFalse(activity.isFinishing());
    }

    /**
     * Reads the message of the most recent AlertDialog through its Robolectric shadow; a null or
     * non-AlertDialog latest dialog makes it throw.
     */
    private static String latestMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }
}

/*
 * Manages saved addresses for a user signed up against a fresh StubServer before each test. Each
 * test opens NavigationActivity at the address list and fills the editor through its public
 * fields. Saving is done with the fake action_send menu item. The server's own list is then read
 * back through ApiClient, so a result counts only if it reached the server, not merely the screen.
 * The helpers rely on the add row sitting after the last address and on the editor returning to
 * the list once it has saved or deleted.
 */
package com.lorrinor.account;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;


import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.userinfo.EditAddressFragment;
import com.lorrinor.fragments.userinfo.UserAddressListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedInputStream;
import java.util.List;

import app.config.ConfigClient;
import app.net.ApiClient;
import app.net.Order;
import app.parser.AddressListParser;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;
import static com.lorrinor.Dart.current;

/** Saved addresses (dest user_address_list and edit_address) for a signed-up user. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private StubServer server;
    private Context context;

    @Before
    public void signUp() throws Exception {
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        // The stored account signs in the screens that later call the server.
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
    }

    @After
    public void stopServer() {
        server.stop();
        // ApiClient's session outlives the test (static state): the next test's server needs a new handshake.
        ApiClient.clearSession();
    }

    @Test
    public void addTwoAddressesAndDeleteOne() throws Exception {
        NavigationActivity activity = openList();
        addAddress(activity, "Home", "0912345678");
        addAddress(activity, "Office", "02 2345 6789");
        // The count comes from the server, so both saves really went out.
        assertEquals(2, serverAddresses().size());

        // Edit mode: a tap opens the editor of that address, whose delete button removes it.
        UserAddressListFragment list = (UserAddressListFragment) current(activity);
        // Switches the list into edit mode, where tapping an address opens its editor instead of
        // choosing it.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        Dart.idle(100);
        // Position 0 is "Home", the first address added, so "Office" is the one expected to
        // remain.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dart.idle(500);
        EditAddressFragment editor = (EditAddressFragment) current(activity);
        editor.getView().findViewById(R.id.bt_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        backToList(activity);

        List<Order> left = serverAddresses();
        assertEquals(1, left.size());
        assertEquals("Office", left.get(0).title);
        // The list shown again holds one address, so the screen reloaded after the delete.
        assertEquals(1, ((UserAddressListFragment) current(activity)).adapter.items.size());
    }

    @Test
    public void invalidPhoneIsRefusedWithTheFormsMessage() throws Exception {
        NavigationActivity activity = openList();
        // The editor is filled completely except for a malformed phone number, so only the phone
        // check can refuse it.
        EditAddressFragment editor = openEditor(activity, "Home", "not a phone");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        Dart.idle(500);

        assertEquals(context.getString(R.string.alert_invalid_phone),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The server still holds no address, so the refusal happened before any request.
        assertEquals(0, serverAddresses().size());
    }

    private NavigationActivity openList() {
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.user_address_list);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        UserAddressListFragment list = (UserAddressListFragment) current(activity);
        // The list adapter is only set once the addresses have loaded, so this polls until it
        // exists.
        for (int i = 0; i < 200 && list.adapter == null; i++) Dart.idle(50);
        return activity;
    }

    /** Taps the list's add row and fills the form: the first county and city, then the street. */
    private EditAddressFragment openEditor(NavigationActivity activity, String name, String phone) {
        UserAddressListFragment list = (UserAddressListFragment) current(activity);
        // The add row comes right after the addresses, at position items.size(): 0 for an empty
        // list, 2 after two addresses.
        list.recyclerView.findViewHolderForAdapterPosition(list.adapter.items.size()).itemView.performClick();
        Dart.idle(500);
        EditAddressFragment editor = (EditAddressFragment) current(activity);
        editor.nameInput.setText(name);
        editor.phoneInput.setText(phone);
        editor.countySpinner.setSelection(1);
        // The idle between the two picks lets the county choice take effect before a city is
        // picked.
        Dart.idle(100);
        editor.citySpinner.setSelection(1);
        editor.addressInput.setText("No. 1, Some Road");
        return editor;
    }

    private void addAddress(NavigationActivity activity, String name, String phone) {
        openEditor(activity, name, phone).onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        backToList(activity);
    }

    /** Waits until the editor has saved or deleted and the list shows again. */
    private static void backToList(NavigationActivity activity) {
        // Polls until the list is the current fragment again, then idles once more so that it can
        // show its reloaded items.
        for (int i = 0; i < 200 && !(current(activity) instanceof UserAddressListFragment); i++) Dart.idle(50);
        Dart.idle(100);
    }

    /**
     * Fetches the list from the server with a fresh ApiClient and parses it, without going through
     * the screen.
     */
    private List<Order> serverAddresses() throws Exception {
        try (BufferedInputStream in = new BufferedInputStream(
                new ApiClient(context).postForm("UserAddress?M=List", null, true).getInputStream())) {
            return new AddressListParser(in).addresses;
        }
    }
}

/*
 * Shows a form to add or edit one address, held in an Order whose fields are reused: title holds
 * the name, the first line's productName the phone, note the street address, itemCount and status
 * the county and city spinner positions, and total the country id. An arguments bundle selects
 * edit mode with a delete button; without one the form starts from an empty Order. Pressing send
 * checks each field in turn, normalises the phone with libphonenumber, then posts the address
 * through UpdateAddressTask. Deletion goes through DeleteClickListener and DeleteAddressTask, and
 * a new task of either kind cancels the previous one.
 */
package com.lorrinor.fragments.userinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.address.ui.AddressSpinnerListener;
import app.address.ui.SaveAddressCallback;
import app.config.RegionList;
import app.json.PutLocationWriter;
import app.net.ApiClient;
import app.net.Order;
import app.parser.AddressListParser;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import com.lorrinor.server.ServerException;

import base.BaseFragment;

public class EditAddressFragment extends BaseFragment {

    /**
     * Set in onCreate, so every later callback relies on it being non-null.
     */
    public Order address;
    /**
     * True whenever arguments were supplied; chooses the screen title and whether the delete
     * button shows.
     */
    public boolean isEdit;
    public boolean enabled;
    public EditText nameInput;
    public EditText addressInput;
    public EditText phoneInput;
    public Spinner countySpinner;
    public Spinner citySpinner;
    /**
     * Built in onCreateView only when an activity is present; its countryId is stored on save.
     */
    public RegionList regions;
    /**
     * Last save task started, kept so the next save can cancel it first.
     */
    public UpdateAddressTask updateTask;
    /**
     * Last delete task started, kept so a new delete can cancel it first.
     */
    public DeleteAddressTask deleteTask;
    /**
     * Created on the first save and reused for later saves.
     */
    public PhoneNumberUtil phoneNumberUtil = null;

    public static final int NO_ID = 0;

    public EditAddressFragment() {
        this.isEdit = false;
        this.enabled = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any arguments bundle, even one without an "Address" entry, switches to edit mode.
        Bundle arg = this.getArguments();
        if (arg != null) {
            this.isEdit = true;
            this.address = (Order) arg.getSerializable("Address");
        } else {
            this.isEdit = false;
            this.address = new Order();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other fragments so only this screen's actions show.
        menu.clear();
        inflater.inflate(R.menu.edit_address, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fm_edit_address, null);
        // 姓名
        this.nameInput = view.findViewById(R.id.name);
        if (this.address.title != null)
            this.nameInput.setText(this.address.title);
        // 手機
        this.phoneInput = view.findViewById(R.id.phone);
        // Only the first order line is read; its productName carries the phone number.
        if (address.lines.size() > 0) {
            Order.OrderLine line = address.lines.get(0);
            this.phoneInput.setText(line.productName);
        }
        // 地址
        this.addressInput = view.findViewById(R.id.address);
        if (this.address.note != null)
            this.addressInput.setText(this.address.note);

        Activity activity = this.getActivity();
        if (activity != null) {
            // 刪除
            Button deleteButton = view.findViewById(R.id.bt_delete);
            if (this.isEdit) {
                activity.setTitle(R.string.edit_address);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new DeleteClickListener(this));
            } else {
                activity.setTitle(R.string.add_address);
                deleteButton.setVisibility(View.GONE);
            }

            // 縣市
            String country = this.getString(R.string.country);
            this.regions = new RegionList(activity, country);

            this.countySpinner = view.findViewById(R.id.county);
            this.citySpinner = view.findViewById(R.id.city);

            ArrayList<String> counties = regions.counties;
            // One extra slot holds the prompt at position 0, so the county at list index k sits at
            // spinner position k+1. For example, 3 counties give 4 entries.
            String[] item = new String[counties.size() + 1];
            int i = 0;
            item[i++] = this.getString(R.string.please_select);
            for (String county: counties)
                item[i++] = county;
            ArrayAdapter<CharSequence> adapter =
                    new ArrayAdapter<>(activity, R.layout.simple_spinner_item_right, item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.countySpinner.setAdapter(adapter);
            this.countySpinner.setOnItemSelectedListener(new AddressSpinnerListener(this));
            // Restores the stored county position; a value of 0 selects the prompt entry.
            this.countySpinner.setSelection(this.address.itemCount);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 確定
        if (item.getItemId() == R.id.action_send) {
            // Without a context no dialog can be shown, so the press is still consumed but nothing
            // happens.
            if (this.getContext() != null) {
                Context context = this.getContext();
                // 姓名
                String name = this.nameInput.getText().toString();
                if (name.isEmpty()) {
                    Utility.showResourceDialog(R.string.alert_not_type_name, context);
                    return true;
                }
                // 手機
                Order.OrderLine line = new Order.OrderLine();
                line.quantity = 0;
                line.productName = this.phoneInput.getText().toString();
                if (line.productName.isEmpty()) {
                    Utility.showResourceDialog(R.string.alert_not_type_phone, context);
                    return true;
                }
                // 建立電話號碼工具
                if (this.phoneNumberUtil == null) {
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext == null) {
                        throw new IllegalArgumentException("context could not be null.");
                    }
                    this.phoneNumberUtil = PhoneNumberUtil.createInstance(applicationContext);
                }
                try {
                    // Parsed against the region named by the country string resource, so numbers
                    // without an international prefix are read as local. On success the number is
                    // rewritten in NATIONAL format before saving.
                    Phonenumber.PhoneNumber phoneNumber =
                            this.phoneNumberUtil.parse(line.productName, this.getString(R.string.country));
                    line.productName = this.phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
                catch (NumberParseException e) {
                    e.printStackTrace();
                    Utility.showResourceDialog(R.string.alert_invalid_phone, context);
                    return true;
                }

                // 縣市
                this.address.title = name;
                this.address.total = this.regions.countryId;
                if (this.address.lines.size() == 0)
                    this.address.lines.add(line);
                else
                    this.address.lines.set(0, line);

                this.address.itemCount = this.countySpinner.getSelectedItemPosition();
                this.address.status = this.citySpinner.getSelectedItemPosition();
                // Position 0 in either spinner is the prompt entry, so a zero means that choice
                // was skipped.
                if (this.address.itemCount == 0 || this.address.status == 0) {
                    Utility.showResourceDialog(R.string.alert_not_select_city, context);
                    return true;
                }
                // 地址
                String note = this.addressInput.getText().toString();
                this.address.note = note;
                if (this.address.note.isEmpty()) {
                    Utility.showResourceDialog(R.string.alert_not_type_detail_address_or_place, context);
                    return true;
                }

                // Cancelling a save still in flight means only the latest submission reports back
                // through SaveAddressCallback.
                if (this.updateTask != null) {
                    this.updateTask.cancel(true);
                }
                this.updateTask = new UpdateAddressTask(this.getContext());
                this.updateTask.callback = new SaveAddressCallback(this);
                this.updateTask.execute(this.address);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public static final class DeleteAddressTask extends ServerAsyncTask<String, Integer> {
        public DeleteAddressTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, String[] param) throws ServerException {
            // Only the first parameter is used; it is appended to the query string unencoded.
            String uuid = param[0];
            HttpURLConnection con = null;
            try {
                con = apiClient.postForm("UserAddress?M=Delete&UUID=" + uuid, null, true);
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                AddressListParser reader = new AddressListParser(in);
                in.close();
                return reader;
            }
            catch (IOException ex) {
                throw new ServerException(-10);
            }
            finally {
                if (con != null)
                    con.disconnect();
            }
        }
    }

    public static final class UpdateAddressTask extends ServerAsyncTask<Order, Integer> {
        public UpdateAddressTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, Order[] param) throws ServerException {
            Order address = param[0];
            HttpURLConnection con = null;
            try {
                PutLocationWriter writer = new PutLocationWriter();
                // The address is serialised before the connection is opened and is then posted as
                // JSON.
                writer.writeLocation(address);
                con =  apiClient.postJson("UserAddress?M=Update", writer, true);
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                ServerResponse reader = new ServerResponse(in);
                in.close();
                return reader;
            }
            catch (IOException ex) {
                throw new ServerException(-10);
            }
            finally {
                if (con != null)
                    con.disconnect();
            }
        }
    }
}

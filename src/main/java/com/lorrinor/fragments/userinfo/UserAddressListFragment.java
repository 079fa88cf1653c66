/*
 * Lists the user's saved addresses, fetched from the server, and lets the user pick one or edit
 * them. The options menu, shown only in choose mode, toggles editMode. A normal tap selects an
 * address and navigates up; an edit-mode tap opens the editor with that address. Outside edit mode
 * the adapter adds a trailing add row. Editor results arrive as the EditAddressBundle fragment
 * result and update or remove rows. On stop, the fragment reports the address matching
 * selectedUuid under UserAddressListBundle.
 */
package com.lorrinor.fragments.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.RegionList;
import app.net.ApiClient;
import app.net.Order;
import app.parser.AddressListParser;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import com.lorrinor.server.ServerException;

import base.BaseFragment;
import app.common.SpacingDecoration;

public class UserAddressListFragment extends BaseFragment implements FragmentResultListener {

    public RecyclerView recyclerView;
    /**
     * List from the last successful load; the adapter is built on this same list, so adapter edits
     * show up here too.
     */
    public ArrayList<Order> addresses;
    public AddressListAdapter adapter;
    /**
     * When true, rows show an edit icon instead of a check box and the add row is hidden.
     */
    public boolean editMode;
    /**
     * Defaults to true; also decides whether the options menu is shown.
     */
    public boolean chooseMode;
    /**
     * UUID of the row drawn as checked. It comes from the arguments and is replaced by a tap
     * outside edit mode.
     */
    public String selectedUuid;
    /**
     * Static so row binding can label addresses; each onCreate rebuilds it, so every instance uses
     * the most recently built data.
     */
    public static RegionList regions;
    /**
     * Kept across view recreation so the list is fetched only once unless a load fails.
     */
    public ListAddressTask listTask;


    public UserAddressListFragment() {
        this.editMode = false;
        this.chooseMode = true;
    }

    @Override
    public void onFragmentResult(String s, Bundle bundle) {
        // The editor's bundle carries the Order and an IsDelete flag. Both branches use the
        // adapter directly, so they rely on the list having loaded.
        if ("EditAddressBundle".equals(s)) {
            Order address = (Order)bundle.getSerializable("Address");
            boolean isDelete = bundle.getBoolean("IsDelete");
            if (isDelete) {
                this.adapter.removeAddress(address.uuid);
                // After the last address is removed, edit mode is turned off so the add row
                // returns. Toggling menu visibility off and on makes the options menu rebuild with
                // the edit title.
                if (this.adapter.items.size() == 0) {
                    // 沒有地址了
                    this.editMode = false;
                    this.setMenuVisibility(false);
                    this.setMenuVisibility(true);
                }
                // removeAddress does not notify by itself, so the refresh is done here;
                // updateAddress notifies on its own.
                this.adapter.notifyDataSetChanged();
            }
            else {
                this.adapter.updateAddress(address);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = this.getArguments();
        if (arg != null) {
            // A missing ChooseMode key reads as false, so arguments without it turn choose mode
            // off.
            this.selectedUuid = arg.getString("AddressUUID");
            this.chooseMode = arg.getBoolean("ChooseMode");
        }
        this.editMode = false;
        regions = new RegionList(this.getContext(), this.getString(R.string.country));
        // 接收編輯地址的結果
        this.getParentFragmentManager().setFragmentResultListener("EditAddressBundle", this, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.address_list, menu);

        MenuItem edit = menu.findItem(R.id.edit);
        // The edit item's title names the action a tap performs: done while editing, edit
        // otherwise.
        if (this.editMode)
            edit.setTitle(R.string.done);
        else
            edit.setTitle(R.string.edit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(this.chooseMode);
        View view = inflater.inflate(R.layout.fm_recyclerview, null);
        SwipeRefreshLayout swipe = view.findViewById(R.id.laySwipe);
        // Pull-to-refresh is disabled; only the list inside the shared layout is used.
        swipe.setEnabled(false);
        // 長條列表
        this.recyclerView = view.findViewById(R.id.recycler_view);
        // 連 server
        Context context = this.getContext();
        if (context != null) {
            // The first view creation starts the load. A later recreation reuses the stored
            // addresses instead.
            if (this.listTask == null) {
                this.listTask = new ListAddressTask(this.getContext());
                this.listTask.execute();
                this.listTask.callback =
                        new ServerAsyncTask.ResultCallback() {
                            @Override
                            public void onResult(boolean isSuccess, ServerResponse reader) {
                                // On success the parsed list becomes both the stored list and the
                                // adapter data; it is displayed only while the fragment still has
                                // a context.
                                if (isSuccess) {
                                    AddressListParser data = (AddressListParser) reader;
                                    UserAddressListFragment.this.addresses = data.addresses;
                                    if (UserAddressListFragment.this.getContext() != null) {
                                        UserAddressListFragment.this.adapter = new AddressListAdapter(UserAddressListFragment.this.getContext(), addresses);
                                        UserAddressListFragment.this.recyclerView.setAdapter(UserAddressListFragment.this.adapter);
                                    }
                                }
                                else {
                                    // Clearing the task on failure lets the next onCreateView try
                                    // the load again.
                                    UserAddressListFragment.this.listTask = null;
                                    UserAddressListFragment.this.addresses = null;
                                }
                            }
                        };
            }
            else {
                // Builds an adapter for the new RecyclerView from the cached list; null means no
                // successful load is stored.
                if (this.addresses != null) {
                    this.adapter = new AddressListAdapter(this.getContext(), addresses);
                    this.recyclerView.setAdapter(adapter);
                }
            }
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.addItemDecoration(new SpacingDecoration(context));
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            // 反狀態
            this.editMode = !this.editMode;
            // 更新 menu
            this.setMenuVisibility(false);
            this.setMenuVisibility(true);
            // 更新列表
            if (this.adapter != null)
                this.adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.getActivity() == null)
            return;
        this.getActivity().setTitle(R.string.address);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Not loaded (or the load failed): send nothing, so the caller keeps its address.
        if (this.adapter == null)
            return;
        // When no row matches selectedUuid, for example after it was deleted, an empty bundle is
        // still sent.
        Order result = this.adapter.getAddress(this.selectedUuid);
        Bundle bundle = new Bundle();
        if (result != null) {
            bundle.putSerializable("Address", result);
        }
        this.getParentFragmentManager().setFragmentResult("UserAddressListBundle", bundle);
    }

    public static final class ListAddressTask extends ServerAsyncTask<Void, Long> {

        public ListAddressTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, Void[] param) throws ServerException {
            HttpURLConnection con = null;
            try {
                con = apiClient.postForm("UserAddress?M=List", null, true);
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                AddressListParser reader = new AddressListParser(in);
                in.close();
                return reader;
            }
            catch (IOException ex) {
                // Any I/O failure becomes ServerException code -10, and the connection is always
                // disconnected.
                throw new ServerException(-10);
            }
            finally {
                if (con != null)
                    con.disconnect();
            }
        }
    }

    /**
     * One row per address, plus a trailing add row outside edit mode. View type 0 is an address
     * row and addViewType is the add row.
     */
    public final class AddressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ArrayList<Order> items;
        public final LayoutInflater inflater;
        public final int addViewType = 1;

        public AddressListAdapter(Context context, ArrayList<Order> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            if (UserAddressListFragment.this.editMode)
                return this.items.size();
            // Example: 3 addresses outside edit mode give a count of 4, and position 3 becomes the
            // add row.
            return this.items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int len = this.items.size();
            // Any position past the end of the address list is the add row.
            if (len > position)
                return 0; // address view type
            else
                return this.addViewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AddressViewHolder) {
                Order addr = this.items.get(position);
                String addrUUID = addr.uuid;
                boolean checked = false;
                // Compared with equals on the row's uuid, so a null selectedUuid checks no row,
                // and every row needs a non-null uuid.
                if (addrUUID.equals(UserAddressListFragment.this.selectedUuid))
                    checked = true;
                String mySelectedUuid = UserAddressListFragment.this.selectedUuid;
                AddressViewHolder holder2 = (AddressViewHolder)holder;
                holder2.address = addr;
                holder2.nameView.setText(addr.title);
                Order.OrderLine line = addr.firstLine();
                if (line == null) {
                    holder2.contactView.setText(null);
                }
                else {
                    holder2.contactView.setText(line.productName);
                }
                holder2.checkBox.setChecked(checked);
                // Edit mode swaps the check box for the edit icon so a tap reads as edit rather
                // than select.
                if (UserAddressListFragment.this.editMode) {
                    holder2.editIcon.setVisibility(View.VISIBLE);
                    holder2.checkBox.setVisibility(View.GONE);
                }
                else {
                    holder2.editIcon.setVisibility(View.GONE);
                    holder2.checkBox.setVisibility(View.VISIBLE);
                }
                // itemCount 0 is the county prompt, so the row gets no address label. Otherwise
                // both spinner positions drop by one to skip the prompt: county 2 and city 5 look
                // up indexes 1 and 4.
                if (holder2.address.itemCount == 0) {
                    holder2.addressView.setText(null);
                }
                else {
                    holder2.addressView.setText(UserAddressListFragment.regions.getCityLabel(
                            holder2.address.itemCount - 1,
                            holder2.address.status - 1, addr.note));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = this.inflater.inflate(R.layout.list_item_user_address, parent, false);
                return new UserAddressListFragment.AddressViewHolder(view);
            }
            else {
                View view = this.inflater.inflate(R.layout.list_item_add, parent, false);
                return new UserAddressListFragment.AddViewHolder(view);
            }
        }

        /**
         * Linear search by uuid; returns null when uuid is null or not found.
         */
        public Order getAddress(String uuid) {
            for (int i = 0; i < this.items.size(); i++) {
                Order addr = this.items.get(i);
                if (addr.uuid.equals(uuid))
                    return addr;
            }
            return null;
        }

        /**
         * Replaces the row with the same uuid, or appends the address when it is new. Either way
         * the whole list is refreshed.
         */
        public void updateAddress(Order addr) {
            for (int i = 0; i < this.items.size(); i++) {
                Order older = this.items.get(i);
                if (older.uuid.equals(addr.uuid)) {
                    this.items.set(i, addr);
                    this.notifyDataSetChanged();
                    return;
                }
            }
            this.items.add(addr);
            this.notifyDataSetChanged();
        }

        /**
         * Removes only the first match and does not notify the adapter.
         */
        public void removeAddress(String uuid) {
            for (int i = 0; i < this.items.size(); i++) {
                Order older = this.items.get(i);
                if (older.uuid.equals(uuid)) {
                    this.items.remove(i);
                    break;
                }
            }
        }

    }

    /**
     * Row for one address. Its Order is attached in onBindViewHolder, so a click acts on the item
     * currently bound.
     */
    public final class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView nameView;
        public final TextView contactView;
        public final TextView addressView;
        public CheckBox checkBox;
        public final ImageView editIcon;
        public Order address;

        public AddressViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            Utility.setRippleBackground(view);
            nameView = (TextView) view.findViewById(R.id.name);
            contactView = (TextView) view.findViewById(R.id.contact);
            addressView = (TextView) view.findViewById(R.id.address);
            this.checkBox = view.findViewById(R.id.check_box);
            this.checkBox = (CheckBox) view.findViewById(R.id.check_box);
            this.editIcon = view.findViewById(R.id.icon_edit);
        }

        @Override
        public void onClick(View view) {
            // In edit mode a tap opens the editor with this address. Otherwise it selects the
            // address and navigates up, and onStop then reports it.
            if (UserAddressListFragment.this.editMode) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("Address", this.address);
                bundle.putBoolean("IsEdit", true);
                NavigationActivity.navigateFromFragment(UserAddressListFragment.this, R.id.edit_address, bundle);
            }
            else {
                UserAddressListFragment.this.selectedUuid = this.address.uuid;
                NavigationActivity.navigateUpFromFragment(UserAddressListFragment.this);
            }
        }
    }

    public final class AddViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            Utility.setRippleBackground(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(R.string.add_address);
        }

        @Override
        public void onClick(View view) {
            // Null arguments make the editor start in add mode with an empty Order.
            NavigationActivity.navigateFromFragment(UserAddressListFragment.this, R.id.edit_address, null);
        }
    }
}

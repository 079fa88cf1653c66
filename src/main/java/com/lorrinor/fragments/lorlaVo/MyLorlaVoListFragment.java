/*
 * Lists the user's locally stored cars and lets them add a car within a quota or open the
 * sale-edit screen for one. The adapter reads every car from CarDatabase as it is built, then
 * fires CarStatusTask; that task's callback fills statusMap and redraws the list so status labels
 * can appear. Tapping a row runs several checks before LorlaVoInfoLoader fetches details and
 * navigation carries them in a bundle. A fragment result under "AddCarBundle" rebuilds the whole
 * adapter so newly added cars show up. accountVerified is read once in onCreate and consulted by
 * every row holder.
 */
package com.lorrinor.fragments.lorlaVo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.account.UserAccount;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.common.SpacingDecoration;
import app.net.ApiClient;
import app.net.CarSpecData;
import app.net.RecordBase;
import app.parser.SaleCarDetailReader;
import app.parser.SaleStatusListReader;
import app.parser.ServerResponse;
import app.lorlavo.callbacks.LorlaVoInfoLoader;
import app.lorlavo.task.ServerAsyncTask;
import viewholder.CarViewHolderBase;

import com.lorrinor.server.ServerException;

public class MyLorlaVoListFragment extends Fragment {

    public static final int ZERO_INDEX = 0;
    public RecyclerView recyclerView;
    /**
     * Snapshot taken in onCreate only; it is not refreshed while this fragment instance lives.
     */
    public boolean accountVerified = false;
    /**
     * Replaced wholesale, never updated in place, so each rebuild rereads the database and repeats
     * the status request.
     */
    public MyCarAdapter adapter = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here also skips registering the result listener and leaves accountVerified
        // false.
        if (getActivity() == null) {
            return;
        }
        UserAccount userInfo = ConfigClient.instance.getUserInfo();
        accountVerified = userInfo.verified;
        // Bound to this fragment's lifecycle, so results arrive only once it is at least STARTED,
        // after onCreateView has set recyclerView.
        this.getParentFragmentManager().setFragmentResultListener("AddCarBundle", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                if (requestKey.equals("AddCarBundle")) {
                    adapter = new MyCarAdapter(getContext());
                    recyclerView.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked and the add-car action is
        // missing.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.laySwipe);
        swipeRefreshLayout.setEnabled(false);
        NavigationActivity.setTitleRes(getActivity(), R.string.sale_car);
        recyclerView = view.findViewById(R.id.recycler_view);
        Context context = getContext();
        // With no context the list keeps no adapter, so nothing is shown.
        if (context == null) {
            return view;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpacingDecoration(context));
        adapter = new MyCarAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Empty car alert
        if (adapter.getItemCount() == ZERO_INDEX) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(R.string.alert_not_exist_car);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    addCar();
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            dialogBuilder.create().show();
        }
        return view;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items contributed earlier so only this fragment's menu remains.
        menu.clear();
        inflater.inflate(R.menu.lorlavo_list, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_car:
                addCar();
                return true;
        }
        // Unhandled ids return false so the activity or other fragments can still process them.
        return false;
    }

    public final void addCar() {
        UserAccount userInfo = ConfigClient.instance.getUserInfo();
        // Strict comparison: with numOfCars 2 and maxCars 3 the add screen opens; at 3 and 3 the
        // quota branch runs.
        if (userInfo.numOfCars < userInfo.maxCars) {
            NavigationActivity.navigateFromFragment(MyLorlaVoListFragment.this, R.id.add_car, null);
        } else {
            // Only accountType 0 is offered an upgrade; every other type just sees the limit
            // message.
            if (userInfo.accountType != 0) {
                Utility.showResourceDialog(R.string.alert_car_outnumber, getContext());
                return;
            }
            if (getContext() == null) return;
            Utility.showResourceDialogWithOptions(
                    getContext(), R.string.alert_car_outnumber_if_upgrade, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked when the user confirms, not when the dialog
                            // opens.
                            if (!Utility.isNetworkAvailable(getContext())) {
                                Utility.showResourceDialog(R.string.alert_no_connect, getContext());
                            } else {
                                NavigationActivity.navigateFromFragment(MyLorlaVoListFragment.this, R.id.purchase, null);
                            }
                        }
                    });
        }
    }

    /**
     * Static, so it holds no fragment reference; results reach the adapter only through the
     * callback it assigns.
     */
    public static final class CarStatusTask extends ServerAsyncTask<Void, Integer> {

        public CarStatusTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Void[] objects) throws ServerException {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = client.postForm("LorlaVo?M=GetStatus", null, true);
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                SaleStatusListReader resp = new SaleStatusListReader(in);
                in.close();
                return resp;
            } catch (IOException e) {
                // Any I/O failure, including reading the stream, becomes ServerException code -10;
                // the finally block disconnects on both paths.
                throw new ServerException(-10);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

        }
    }

    public final class MyCarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ServerAsyncTask.ResultCallback {

        public final Context context;
        /**
         * Stays null when the adapter was built without a context.
         */
        public ArrayList<CarPropertyObject> cars;
        public final LongSparseArray<RecordBase> statusMap = new LongSparseArray<>();
        public LayoutInflater inflater;

        public MyCarAdapter(Context context) {
            this.context = context;
            // With no context, cars and inflater stay null; getItemCount then returns 0, so
            // binding and view creation never run.
            if (context == null) return;
            inflater = LayoutInflater.from(context);
            // load all cars and property
            CarDatabase database = new CarDatabase(context);
            // Open and close bracket a single read; the list is not reloaded until a new adapter
            // is built.
            database.open();
            cars = database.getAllCarProperties();
            database.close();

            // query sale car status
            CarStatusTask statusTask = new CarStatusTask(context);
            // The callback is assigned before execute so the result cannot arrive unhandled.
            statusTask.callback = this;
            statusTask.execute();
        }

        @Override
        public final int getItemCount() {
            if (context == null) return 0;
            return cars.size();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CarPropertyObject car = cars.get(position);
            // Lookups return null until onResult has filled the map, so labels start hidden.
            RecordBase rec = statusMap.get(car.id);
            ((CarViewHolder) holder).bind(car);
            TextView info = ((CarViewHolder) holder).statusView;
            // The label shows only when a record exists and its deleted flag is set. The else
            // branch resets recycled holders that showed it before.
            if (rec != null && rec.deleted) {
                info.setVisibility(View.VISIBLE);
                info.setText("出售中");
            } else {
                info.setVisibility(View.GONE);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_mycar, parent, false);
            // The outer fragment is passed so the holder can use its state and navigate from it.
            return new CarViewHolder(view, MyLorlaVoListFragment.this);
        }

        @Override
        public final void onResult(boolean success, ServerResponse rawResponse) {
            // On failure the map stays empty, every label stays hidden, and there is no retry.
            if (!success) {
                return;
            }

            SaleStatusListReader resp = (SaleStatusListReader) rawResponse;
            for (RecordBase rec : resp.cars) {
                // Keys are each record's timestamp; a repeated key replaces the earlier record.
                // notifyDataSetChanged then rebinds every visible row.
                statusMap.append(rec.timestamp, rec);
            }
            notifyDataSetChanged();
        }
    }

    public final class CarViewHolder extends CarViewHolderBase {

        /**
         * One loader per holder, kept so a later tap can cancel it.
         */
        public LorlaVoInfoLoader statusTask;

        public CarViewHolder(View itemView, MyLorlaVoListFragment fragment) {
            super(itemView, fragment);
        }

        @Override
        public final void onClick(View view) {
            // Checks run in order (network, verification, locale, status); the first that fails
            // shows a dialog and stops.
            if (!Utility.isNetworkAvailable(itemView.getContext())) {
                Utility.showResourceDialog(R.string.alert_no_connect, itemView.getContext());
                return;
            }
            if (!accountVerified) {
                Utility.showResourceDialog(R.string.please_verify_account, view.getContext());
                return;
            }
            // The car's locale must equal this build's app_locale string, which is also shown in
            // the message.
            if (!getString(R.string.app_locale).equals(car.carInfo.locale)) {
                Utility.showTextDialog(view.getContext(), getString(R.string.alert_vehicle_cannont_be_sold_in_this_area, getString(R.string.app_locale)));
                return;
            }
            // Only status 0 may be put up for sale.
            if (car.status != 0) {
                Utility.showResourceDialog(R.string.alert_car_is_inactive_cant_be_sale, itemView.getContext());
                return;
            }
            // Cancels the earlier request so repeated taps cannot navigate twice.
            if (statusTask != null) {
                statusTask.cancel(true);
            }
            statusTask = new LorlaVoInfoLoader(itemView.getContext(), true);
            statusTask.callback = new ServerAsyncTask.ResultCallback() {
                @Override
                public void onResult(boolean success, ServerResponse response) {
                    if (!success) {
                        return;
                    }

                    // The cast assumes the loader always answers with a SaleCarDetailReader.
                    CarSpecData info = ((SaleCarDetailReader) response).car;
                    MyLorlaVoListFragment fragment = getFragment();
                    CarPropertyObject carProperty = car;
                    Bundle bundle = new Bundle();
                    // The car is passed as a Serializable and the fetched details as a Parcelable,
                    // under these two keys.
                    bundle.putSerializable("CarPropertyObject", carProperty);
                    bundle.putParcelable("LorlaVoInfo", info);
                    NavigationActivity.navigateFromFragment(fragment, R.id.sale_car_edit, bundle);
                }
            };
            // The car id is the loader's only parameter.
            statusTask.execute(car.id);
        }

        MyLorlaVoListFragment getFragment() {
            // Gives the anonymous callback a plain reference to the outer fragment for navigation.
            return MyLorlaVoListFragment.this;
        }
    }

}

/*
 * Lists the user's cars from the local CarDatabase so one can be picked for info-link management.
 * The list is filled in onCreateView and filled again, through a new adapter that rereads every
 * car, whenever the bound SyncClient reports a successful sync. Tapping a car requires a network
 * connection and a status of 0. It then navigates to the link screen with the car stored under
 * "CarProperty", the key CarInfoLinkFragment reads. onStart shows an explanation dialog until the
 * user chooses not to see it again.
 */
package com.lorrinor.fragments.carInfoLink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.service.ReadyListener;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;

import java.util.ArrayList;

import viewholder.CarViewHolderBase;
import app.config.AppPreferences;
import app.database.CarDatabase;
import app.common.SpacingDecoration;

public class CarInfoLinkListFragment extends Fragment {
    public RecyclerView recyclerView;
    public SyncClient linkService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(R.string.car_info_link_manage);

        linkService = new SyncClient(getContext());
        // The callback uses recyclerView, which is assigned in onCreateView; a failed sync leaves
        // the current list in place.
        linkService.bind(new ReadyListener() {
            @Override
            public void onSyncComplete(boolean success) {
                if (!success) {
                    return;
                }
                recyclerView.setAdapter(new CarInfoAdapter());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.laySwipe);
        swipeRefresh.setEnabled(false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // An adapter is set right away, so stored cars show before any sync finishes.
        recyclerView.setAdapter(new CarInfoAdapter());
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate, so the service connection lasts as long as the
        // fragment.
        linkService.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences preferences = AppPreferences.getInstance(getContext()).prefs;
        // The dialog appears when the flag is missing (it defaults to true) or preferences are
        // unavailable. It is checked on every onStart, so the dialog comes back each time until
        // the user turns it off.
        if (preferences == null || preferences.getBoolean("CarInfoLink", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.car_info_link_description);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.no_more_display, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppPreferences appPreferences = AppPreferences.getInstance(getContext());
                    // The flag is written through edit() and committed through the editor field.
                    // Both are null-checked, so a missing editor skips the write and the dialog
                    // returns on the next start.
                    SharedPreferences.Editor editor = appPreferences.edit();
                    if (editor != null) {
                        editor.putBoolean("CarInfoLink", false);
                    }
                    SharedPreferences.Editor pendingEditor = appPreferences.editor;
                    if (pendingEditor != null) {
                        pendingEditor.commit();
                    }
                }
            });
            AlertDialog dialog = builder.create();

            // Touches outside the dialog do not close it, so the user has to pick one of its
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public final class CarInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater;
        public final ArrayList<CarPropertyObject> cars;

        /**
         * Reads every car synchronously when the adapter is built and closes the database before
         * the list is used, so later database changes appear only through a new adapter.
         */
        public CarInfoAdapter() {
            CarDatabase carDatabase = new CarDatabase(getContext());
            carDatabase.open();
            cars = carDatabase.getAllCarProperties();
            carDatabase.close();
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemCount() {
            return cars.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CarPropertyObject car = cars.get(position);
            CarInfoViewHolder vh = (CarInfoViewHolder) holder;
            vh.bind(car);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_mycar, parent, false);
            // The fragment is passed so the holder can navigate from it when a car is tapped.
            return new CarInfoViewHolder(view, CarInfoLinkListFragment.this);
        }
    }

    public static final class CarInfoViewHolder extends CarViewHolderBase {
        public CarInfoViewHolder(View itemView, CarInfoLinkListFragment fragment) {
            super(itemView, fragment);
        }

        @Override
        public void onClick(View v) {
            // The link screen talks to the server, so the user gets an alert and stays here when
            // there is no connection.
            if (!Utility.isNetworkAvailable(itemView.getContext())) {
                Utility.showResourceDialog(R.string.alert_no_connect, itemView.getContext());
                return;
            }

            // Only cars with status 0 may share a link; any other status shows an alert.
            if (car.status != 0) {
                Utility.showResourceDialog(R.string.alert_car_not_active_cant_share_link, itemView.getContext());
                return;
            }

            Bundle bundle = new Bundle();
            // The key must match the one CarInfoLinkFragment reads in onCreate.
            bundle.putSerializable("CarProperty", car);
            NavigationActivity.navigateFromFragment(fragment, R.id.car_info_link, bundle);
        }
    }
}

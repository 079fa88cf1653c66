/*
 * Shows every stored car property as a vertical list and opens the per-car settings screen when a
 * row is tapped. The view is built once in onCreateView. onStart attaches a fresh adapter, so each
 * return to the fragment reloads the rows from the car database. Each row holder keeps a reference
 * to this fragment so that its click can navigate from it.
 */
package com.lorrinor.fragments.carSetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.database.CarDatabase;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import app.common.SpacingDecoration;
import viewholder.CarViewHolderBase;

import java.util.ArrayList;

public class CarSettingListFragment extends Fragment {

    public RecyclerView recyclerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout laySwipe = view.findViewById(R.id.laySwipe);
        // Pull-to-refresh is turned off. The list is refreshed instead by the new adapter that
        // onStart sets.
        laySwipe.setEnabled(false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));

        Activity activity = getActivity();
        // getActivity() returns null while the fragment is detached, so the title is set only when
        // a host exists.
        if (activity != null) activity.setTitle(R.string.car_setting);

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new adapter on every start rereads the database, so changes saved elsewhere appear
        // after returning to this screen.
        recyclerView.setAdapter(new CarPropertyAdapter());
    }

    public final class CarPropertyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final LayoutInflater inflater;
        public final ArrayList<CarPropertyObject> items;

        public CarPropertyAdapter() {
            // Rows are read synchronously on the calling thread. The database is closed right
            // after the read, so the adapter holds only the returned list.
            CarDatabase database = new CarDatabase(getContext());
            database.open();
            items = database.getAllCarProperties();
            database.close();

            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public final int getItemCount() { return items.size(); }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates CarPropertyClickHolder,
            // which extends CarViewHolderBase.
            CarPropertyObject item = items.get(position);
            ((CarViewHolderBase) holder).bind(item);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_mycar, parent, false);
            return new CarPropertyClickHolder(view, CarSettingListFragment.this);
        }
    }

    public static final class CarPropertyClickHolder extends CarViewHolderBase {

        public CarPropertyClickHolder(View itemView, CarSettingListFragment fragment) {
            super(itemView, fragment);
        }

        @Override
        public final void onClick(View view) {
            // car comes from the base holder. The arguments built from it tell the car_setting
            // destination which car to show.
            Bundle arguments = CarSettingFragment.createArguments(car);
            NavigationActivity.navigateFromFragment(fragment, R.id.car_setting, arguments);
        }
    }
}

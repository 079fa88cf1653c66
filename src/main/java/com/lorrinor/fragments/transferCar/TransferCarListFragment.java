/*
 * Lists the account's cars from the local database and opens the transfer screen for the one
 * tapped. The list is filled when the view is created, then replaced with a freshly loaded adapter
 * each time the sync client reports a successful sync. A tap first checks for a network connection
 * and for status 0. It then navigates with the car stored under "CarProperty".
 */
package com.lorrinor.fragments.transferCar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.SpacingDecoration;
import app.database.CarDatabase;
import viewholder.CarViewHolderBase;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.service.ReadyListener;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;

import java.util.ArrayList;

public class TransferCarListFragment extends Fragment {

	public RecyclerView carList;

	public SyncClient serviceHelper;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().setTitle(R.string.transfer_car);

		serviceHelper = new SyncClient(getContext());
		// After a successful sync a new adapter rereads the database, so the list shows the synced
		// cars.
		serviceHelper.bind(new ReadyListener() {
			@Override
			public final void onSyncComplete(boolean success) {
				if (success) {
					carList.setAdapter(new CarAdapter());
				}
			}
		});
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

		SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.laySwipe);
		// Pull-to-refresh is off, so the list is only reloaded through the sync listener.
		swipeRefresh.setEnabled(false);

		carList = view.findViewById(R.id.recycler_view);
		carList.setLayoutManager(new LinearLayoutManager(getContext()));
		carList.setAdapter(new CarAdapter());
		carList.addItemDecoration(new SpacingDecoration(getContext()));

		return view;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		serviceHelper.unbind();
	}

	public final class CarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public final ArrayList<CarPropertyObject> cars;
		public final LayoutInflater inflater;

		/**
		 * Takes a snapshot of all cars when it is built; later database changes appear only when a
		 * new adapter is created.
		 */
		public CarAdapter() {
			CarDatabase db = new CarDatabase(getContext());
			db.open();
			cars = db.getAllCarProperties();
			db.close();

			inflater = LayoutInflater.from(getContext());
		}

		@Override
		public final int getItemCount() {
			return cars.size();
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			CarPropertyObject car = cars.get(position);
			((CarViewHolderBase)holder).bind(car);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.list_item_mycar, parent, false);
			// The holder receives this fragment, which the base class exposes as fragment for
			// navigation in onClick.
			return new CarViewHolder(view, TransferCarListFragment.this);
		}
	}

	public final class CarViewHolder extends CarViewHolderBase {

		public CarViewHolder(View view, TransferCarListFragment f) {
			super(view, f);
		}

		@Override
		public final void onClick(View v) {
			Context context = itemView.getContext();

			// The network is checked first because the transfer screen needs the server to look up
			// the recipient and record the purchase.
			if (!Utility.isNetworkAvailable(context)) {
				Utility.showResourceDialog(R.string.alert_no_connect, context);
			} else {
				// Only cars with status 0 can be transferred; any other status shows the
				// not-active message.
				if (car.status == 0) {
					int defaultStatus = TransferCarFragment.DEFAULT_STATUS;
					Bundle bundle = new Bundle();
					// The key must match the one TransferCarFragment.onCreate reads.
					bundle.putSerializable("CarProperty", car);
					NavigationActivity.navigateFromFragment(fragment, R.id.transfer_car, bundle);
				} else {
					Utility.showResourceDialog(R.string.alert_car_not_active_cant_transfer, context);
				}
			}
		}
	}
}

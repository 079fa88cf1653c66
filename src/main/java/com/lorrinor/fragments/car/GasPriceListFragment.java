/*
 * Shows a header row with the latest gas and diesel price change, then one row per station with
 * its four posted prices, all read from the price data cached in ConfigClient. The adapter stores
 * each row's kind in itemTypes: -1 is the header, and any other value is an index into
 * priceData.stations, so the view type also serves as the station index. Tapping a station saves
 * its id under "GasStationInfo", publishes it as a fragment result keyed "Gas Station Id", and
 * redraws the list so the check icon moves to that row. The next adapter reads the saved id back
 * to preselect the row.
 */
package com.lorrinor.fragments.car;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import androidx.core.content.ContextCompat;
import app.config.ConfigClient;
import app.parser.StationPriceReader;
import app.viewholders.GasPriceViewHolder;
import app.viewholders.StationViewHolder;

public class GasPriceListFragment extends Fragment implements StationViewHolder.StationClickListener {
    public GasPriceAdapter adapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The shared recycler layout wraps the list in a SwipeRefreshLayout, which is disabled
        // below so pull gestures do nothing on this screen.
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

        NavigationActivity.setTitleText(getActivity(), "油價資訊");

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GasPriceAdapter(inflater);
        // StationViewHolder copies this listener when it is created, so the listener must be set
        // before any holder exists; assigning a new one later would not reach holders already
        // made.
        adapter.clickListener = this;
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.laySwipe);
        swipeRefresh.setEnabled(false);

        return view;
    }

    @Override
    public void onStationClick(StationPriceReader.StationEntry station) {
        // A detached fragment has no activity, and the tap is then ignored: nothing is saved,
        // published or redrawn.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Saving the id makes the choice survive to the next adapter, whose constructor reads this
        // key, while the fragment result lets a listener on the parent FragmentManager react right
        // away.
        ConfigClient.instance.putString("GasStationInfo",
                station.id);
        Bundle result = new Bundle();
        result.putString("StationId", station.id);
        getParentFragmentManager().setFragmentResult("Gas Station Id", result);

        adapter.selectedStationId = station.id;
        // Rebinding every row lets the previously checked station switch to the unchecked icon at
        // the same time as the new one gets the check.
        adapter.notifyDataSetChanged();
    }

    public static final class GasPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater;
        /**
         * Null when no price info is cached; the list then holds only the header row, which shows
         * dashes.
         */
        public final StationPriceReader.PriceRecord priceData;
        /**
         * One entry per row: with three stations this is [-1, 0, 1, 2], so position 2 binds
         * stations.get(1).
         */
        public final ArrayList<Integer> itemTypes = new ArrayList<>();

        public String selectedStationId = null;
        public StationViewHolder.StationClickListener clickListener;

        public GasPriceAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            // First row is the price change header, the rest are station indexes
            itemTypes.add(-1);
            priceData = ConfigClient.instance.getGasPriceInfo();

            if (priceData == null) {
                return;
            }
            selectedStationId = ConfigClient.instance.getString(
                    "GasStationInfo");
            // With no saved choice, the first station is selected, so stations must hold at least
            // one entry whenever priceData is non-null.
            if (selectedStationId == null) {
                selectedStationId = priceData.stations.get(0).id;
            }

            for (int i = 0; i < priceData.stations.size(); i++) {
                itemTypes.add(i);
            }
        }

        @Override
        public int getItemCount() {
            return itemTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any value other than -1 makes onCreateViewHolder inflate the station layout.
            return itemTypes.get(position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GasPriceViewHolder) {
                GasPriceViewHolder vh = (GasPriceViewHolder) holder;

                TextView diesel = vh.dieselPriceText;
                TextView gas = vh.gasPriceText;
                TextView dieselType = vh.dieselPriceTypeText;
                TextView gasType = vh.gasPriceTypeText;

                // Without data, the header shows "---" for both fuels and hides the rise and fall
                // labels.
                if (priceData == null) {
                    gasType.setVisibility(View.GONE);
                    dieselType.setVisibility(View.GONE);
                    gas.setText("---");
                    diesel.setText("---");
                    return;
                }

                // One fixed decimal, so a change of 1 shows "1.0" and 0.3 shows "0.3".
                NumberFormat format = new DecimalFormat("0.0");
                StationPriceReader.PriceChange change = priceData.priceChange;

                // Zero shows the "no adjustment" text with no direction label; a rise shows "漲"
                // and a fall "降", with the label and value in the same colour. A fall prints the
                // magnitude, so -0.5 displays "0.5" next to "降".
                if (change.gas == 0) {
                    gasType.setVisibility(View.GONE);
                    gas.setTextColor(0xFFA85632);
                    gas.setText("不調整");
                } else if (change.gas > 0) {
                    gasType.setVisibility(View.VISIBLE);
                    gasType.setText("漲");
                    gasType.setTextColor(0xFFFF0000);
                    gas.setTextColor(0xFFFF0000);
                    gas.setText(format.format(change.gas));
                } else {
                    gasType.setVisibility(View.VISIBLE);
                    gasType.setText("降");
                    gasType.setTextColor(0xFF009900);
                    gas.setTextColor(0xFF009900);
                    gas.setText(format.format(-change.gas));
                }

                // Diesel follows the same three cases as gas.
                if (change.diesel == 0) {
                    dieselType.setVisibility(View.GONE);
                    diesel.setTextColor(0xFFA85632);
                    diesel.setText("不調整");
                } else if (change.diesel > 0) {
                    dieselType.setVisibility(View.VISIBLE);
                    dieselType.setText("漲");
                    dieselType.setTextColor(0xFFFF0000);
                    diesel.setTextColor(0xFFFF0000);
                    diesel.setText(format.format(change.diesel));
                } else {
                    dieselType.setVisibility(View.VISIBLE);
                    dieselType.setText("降");
                    dieselType.setTextColor(0xFF009900);
                    diesel.setTextColor(0xFF009900);
                    diesel.setText(format.format(-change.diesel));
                }

            } else if (holder instanceof StationViewHolder) {
                // Station rows exist only when priceData was loaded, so it is non-null here, and
                // the stored type gives the station index.
                StationPriceReader.StationEntry se = priceData.stations.get(itemTypes.get(position));
                boolean selected = se.id.equals(selectedStationId);
                StationViewHolder vh = (StationViewHolder) holder;
                vh.station = se;
                vh.stationNameText.setText(se.name);
                if (selected) {
                    // Both branches set the left icon, so a recycled holder never keeps the
                    // previous row's check state.
                    vh.stationNameText.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(vh.itemView.getContext(), R.drawable.ic_checked_circle_24dp),
                            null, null, null);
                } else {
                    vh.stationNameText.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(vh.itemView.getContext(), R.drawable.ic_uncheck_circle_24dp),
                            null, null, null);
                }

                DecimalFormat df = new DecimalFormat("0.0");
                Double d;
                HashMap<String, Double> prices = se.prices;

                // A station that lacks a fuel key shows "---" instead of 0.0; for example, one
                // with no "Gas98" entry shows dashes in that column.
                d = prices.get("Gas98");
                if (d != null) {
                    vh.gas98Text.setText(df.format(d));
                } else {
                    vh.gas98Text.setText("---");
                }

                d = prices.get("Gas95");
                if (d != null) {
                    vh.gas95Text.setText(df.format(d));
                } else {
                    vh.gas95Text.setText("---");
                }

                d = prices.get("Gas92");
                if (d != null) {
                    vh.gas92Text.setText(df.format(d));
                } else {
                    vh.gas92Text.setText("---");
                }

                d = prices.get("Diesel");
                if (d != null) {
                    vh.dieselText.setText(df.format(d));
                } else {
                    vh.dieselText.setText("---");
                }
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // -1 builds the header holder. Every other type builds a station holder, which gets
            // the click listener only at this point.
            if (viewType == -1) {
                View view = inflater.inflate(R.layout.list_item_gas_price_prediction, parent, false);
                return new GasPriceViewHolder(view);
            }
            View view = inflater.inflate(R.layout.list_item_gas_station,
                    parent, false);
            StationViewHolder vh = new StationViewHolder(view);
            vh.clickListener = clickListener;
            return vh;
        }
    }

}

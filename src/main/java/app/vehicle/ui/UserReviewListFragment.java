/*
 * Shows a user's reviewed vehicles as a vertical list. The vehicles arrive as a serialized
 * ArrayList of VehicleReview under the argument key "UserVehicleInfoList"; onCreateView hands them
 * to ReviewAdapter, whose onBindViewHolder fills each ReviewViewHolder with a logo, names, a
 * review count, a rating and an efficiency figure in the unit chosen by UnitPreference. Unit
 * labels live in static fields of the holder and are shared by every row. Tapping a row opens the
 * review detail screen for that vehicle, either inside the current NavigationActivity or by
 * starting the car manager navigation graph.
 */
package app.vehicle.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.vehicle.VehicleReviewDetailFragment;
import com.lorrinor.util.Utility;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.car.VehicleReview;
import app.common.SpacingDecoration;
import app.config.ComponentIcons;
import app.config.UnitPreference;

public class UserReviewListFragment extends Fragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout laySwipe = view.findViewById(R.id.laySwipe);
        // Pull-to-refresh is switched off; the list comes only from the arguments and is never
        // reloaded here.
        laySwipe.setEnabled(false);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Without arguments no adapter is set, so the list stays empty.
        Bundle args = getArguments();
        if (args != null) {
            // Unchecked cast; if the key is absent the list is null, which getItemCount treats as
            // zero rows.
            ArrayList<VehicleReview> reviews = (ArrayList<VehicleReview>)args.getSerializable("UserVehicleInfoList");
            recyclerView.setAdapter(new ReviewAdapter(reviews));
        }

        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));

        return view;
    }

    /**
     * Static nested holder, so it has no reference to the fragment; the vehicle it shows is handed
     * in through the vehicle field by onBindViewHolder.
     */
    public static final class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Replaced on every bind so onClick opens the vehicle currently shown in this row.
         */
        public VehicleReview vehicle;
        public final ImageView brandImage;
        public final TextView nameView;
        public final TextView modelView;
        public final TextView variantView;
        public final TextView economyView;
        public final TextView reviewsView;
        public final TextView avgLabelView;
        public final TextView unitView;
        public final RatingBar ratingBar;

        /**
         * Up to three decimals with trailing zeros dropped: 12.5 shows as "12.5" and 12.34567 as
         * "12.346".
         */
        public final DecimalFormat numberFormat = new DecimalFormat("#.###");
        /**
         * Read once per holder from UnitPreference; it picks the entry of the fuel_efficiency_unit
         * array and is passed to Utility.convertFuelEconomy.
         */
        public final int unitIndex;

        // Unit labels are resolved for the current unit index and shared by all holders
        public static String fuelUnit = null;
        /**
         * Unit index that fuelUnit was last resolved for; -1 means no label has been resolved yet.
         */
        private static int fuelUnitIndex = -1;
        /**
         * Always the first entry of the energy_efficiency array, whatever the unit index.
         */
        public static String energyUnit;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            unitIndex = new UnitPreference(itemView.getContext()).getFuelEconomyType();
            itemView.setOnClickListener(this);

            brandImage = itemView.findViewById(R.id.brand);
            nameView = itemView.findViewById(R.id.name);
            modelView = itemView.findViewById(R.id.model);
            variantView = itemView.findViewById(R.id.variant);
            economyView = itemView.findViewById(R.id.economy);
            avgLabelView = itemView.findViewById(R.id.avg_efficiency_label);
            unitView = itemView.findViewById(R.id.unit);

            // The static labels are filled while fuelUnit is still null or the unit index has
            // changed. They therefore reflect the unit index of the latest holder created and are
            // shared by every holder after it.
            if (fuelUnit == null || fuelUnitIndex != unitIndex) {
                Resources resources = itemView.getResources();
                fuelUnit = resources.getStringArray(R.array.fuel_efficiency_unit)[unitIndex];
                fuelUnitIndex = unitIndex;
                energyUnit = resources.getStringArray(R.array.energy_efficiency)[0];
            }

            reviewsView = itemView.findViewById(R.id.reviews);
            ratingBar = itemView.findViewById(R.id.ratingbar);
        }

        @Override
        public void onClick(View view) {
            // In a NavigationActivity the detail screen is reached through its current navigation;
            // any other context is cast to Activity and the car manager graph is started at the
            // detail destination.
            if (view.getContext() instanceof NavigationActivity) {
                NavigationActivity.navigateFromContext(view.getContext(), R.id.vehicle_review_detail,
                        VehicleReviewDetailFragment.createArguments(vehicle.vehicleId));
            } else {
                NavigationActivity.startGraphWithDestination((Activity) view.getContext(), R.navigation.car_manager_graph, R.id.vehicle_review_detail,
                        VehicleReviewDetailFragment.createArguments(vehicle.vehicleId));
            }
        }
    }

    /**
     * Inner (non-static) class so it can use the fragment's getContext when inflating rows.
     */
    public final class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ArrayList<VehicleReview> reviews;

        public ReviewAdapter(ArrayList<VehicleReview> reviews) {
            this.reviews = reviews;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Each new holder re-reads the unit preference and may refresh the shared unit labels.
            return new ReviewViewHolder(layoutInflater.inflate(R.layout.list_item_mycar_review, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates ReviewViewHolder instances.
            ReviewViewHolder viewHolder = (ReviewViewHolder) holder;
            VehicleReview vehicle = reviews.get(position);
            viewHolder.vehicle = vehicle;
            int resourceId = ComponentIcons.getBrandLogo(vehicle.brandCode);
            viewHolder.brandImage.setImageResource(resourceId);
            viewHolder.nameView.setText(vehicle.name);
            viewHolder.modelView.setText(vehicle.model);
            viewHolder.variantView.setText(vehicle.variant);
            // The review count is passed as the format argument of the num_of_reviews string
            // resource.
            viewHolder.reviewsView.setText(viewHolder.itemView.getResources().getString(R.string.num_of_reviews, vehicle.reviewCount));
            viewHolder.ratingBar.setRating(vehicle.rating);

            int fuelType = vehicle.fuelType;
            NumberFormat formatter = viewHolder.numberFormat;
            TextView unitView = viewHolder.unitView;
            TextView avgLabelView = viewHolder.avgLabelView;
            TextView economyView = viewHolder.economyView;
            float efficiency;
            // Fuel type 3 shows energy efficiency, converted with unit index 0 and labelled with
            // energyUnit; every other fuel type shows fuel economy, converted with the holder's
            // unitIndex and labelled with fuelUnit.
            if (fuelType == 3) {
                avgLabelView.setText(R.string.avg_energy_efficiency);
                efficiency = vehicle.efficiency;
                // A zero efficiency is shown as "---" and is never passed to the converter.
                if (efficiency == 0) {
                    economyView.setText("---");
                } else {
                    economyView.setText(formatter.format(Utility.convertFuelConsumption(efficiency, 0)));
                }

                unitView.setText(ReviewViewHolder.energyUnit);
            } else {
                avgLabelView.setText(R.string.avg_fuel_efficiency);
                efficiency = vehicle.efficiency;
                if (efficiency == 0) {
                    economyView.setText("---");
                } else {
                    economyView.setText(formatter.format(Utility.convertFuelEconomy(efficiency, viewHolder.unitIndex)));
                }

                // This static label follows the unit index of the most recently created holder,
                // which can differ from this holder's unitIndex used in the conversion just above.
                unitView.setText(ReviewViewHolder.fuelUnit);
            }
        }

        @Override
        public final int getItemCount() {
            // A null list from the arguments counts as empty.
            return reviews == null ? 0 : reviews.size();
        }
    }
}

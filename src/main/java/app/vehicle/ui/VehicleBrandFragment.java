/*
 * Shows the brands of a BrandPage as a two-column grid. onCreate takes the page from the
 * "VehicleBrandPage" argument and keeps its brand list; onCreateView builds the grid, sets
 * BrandAdapter and creates the BrandLookup that turns brand codes into display names during
 * binding. Tapping a brand opens the model page with the brand code, the page's type and the brand
 * id as arguments.
 */
package app.vehicle.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import java.util.ArrayList;

import app.brand.BrandLookup;
import app.car.BrandSummary;
import app.config.ComponentIcons;
import app.page.BrandPage;

public class VehicleBrandFragment extends Fragment {
    /**
     * Taken from page.brands; it stays null when the fragment has no arguments, which getItemCount
     * treats as an empty grid.
     */
    public ArrayList<BrandSummary> brands;
    public BrandPage page;
    public BrandLookup nameResolver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            page = (BrandPage)arguments.getSerializable("VehicleBrandPage");
            brands = page.brands;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout laySwipe = view.findViewById(R.id.laySwipe);
        laySwipe.setEnabled(false);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        recyclerView.setAdapter(new BrandAdapter());
        // onBindViewHolder calls nameResolver, so it must exist before rows are bound; binding
        // runs during layout, after this method returns.
        nameResolver = new BrandLookup(getContext());

        NavigationActivity.setTitleRes(getActivity(), R.string.page_vehicle_review);
        return view;
    }

    /**
     * Inner class so onClick can read the fragment's page type.
     */
    public final class BrandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BrandSummary item;
        public final ImageView logoView;
        public final TextView nameView;
        public final RatingBar ratingBar;

        public BrandViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            logoView = itemView.findViewById(R.id.brand);
            nameView = itemView.findViewById(R.id.name);
            ratingBar = itemView.findViewById(R.id.ratingbar);
        }

        @Override
        public void onClick(View view) {
            BrandSummary brand = item;
            int brandId = brand.brandId;
            // The type comes from the page rather than the brand, so every brand on one page
            // passes the same Type value.
            int rootType = page.type;
            String brandCode = brand.brandCode;
            Bundle args = new Bundle();
            args.putString("Brand", brandCode);
            args.putInt("Type", rootType);
            args.putInt("BrandId", brandId);
            // In a NavigationActivity the model page is reached through its current navigation;
            // otherwise the context is cast to Activity and the car manager graph is launched at
            // the model page.
            if (view.getContext() instanceof NavigationActivity) {
                    NavigationActivity.navigateFromContext(view.getContext(), R.id.vehicle_model_page, args);
            } else {
                NavigationActivity.launch((Activity) view.getContext(), R.navigation.car_manager_graph, R.id.vehicle_model_page, args);
            }
        }
    }

    public final class BrandAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return new BrandViewHolder(inflater.inflate(R.layout.list_item_brand_review,
                    parent, false));
        }

        @Override
        public final int getItemCount() {
            return brands == null ? 0 : brands.size();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BrandViewHolder viewHolder = (BrandViewHolder)holder;
            BrandSummary brand = brands.get(position);
            viewHolder.item = brand;
            int resourceId = ComponentIcons.getBrandLogo(brand.brandCode);
            viewHolder.logoView.setImageResource(resourceId);
            // The display name comes from BrandLookup by brand code; BrandSummary itself carries
            // no name.
            String name = nameResolver.getName(brand.brandCode);
            viewHolder.nameView.setText(name);
            viewHolder.ratingBar.setRating(brand.rating);
        }

    }
}

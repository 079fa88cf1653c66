/*
 * Lists the models of one brand with their average rating and review count, and opens a model's
 * variant page when a row is tapped. onCreate reads BrandId, Brand and Type from the arguments.
 * onCreateView sets the title through BrandLookup, prepares the list and starts LoadModelsTask,
 * whose request sends the brand id and the type field to the server and parses the reply into a
 * ModelRatingListParser. On success, deliverResult wraps its modelRatings in a ModelAdapter. Each
 * ModelViewHolder keeps its bound VehicleSummary so a click can pass it on. An optional banner
 * follows the fragment's pause, resume and destroy calls.
 */
package com.lorrinor.fragments.vehicle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import app.account.UserAccount;
import app.car.VehicleSummary;
import app.config.ConfigClient;
import app.net.ApiClient;
import app.parser.ModelRatingListParser;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import app.brand.BrandLookup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import com.lorrinor.server.ServerException;

public class VehicleModelPageFragment extends Fragment
{
    public int brandId;
    public String brandName;
    public int type;

    public RecyclerView modelList;

    public AdView adView;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Missing arguments leave brandId and type at 0 and brandName null. Bundle.getInt also
        // returns 0 for an absent key.
        if (args != null)
        {
            brandId = args.getInt("BrandId");
            brandName = args.getString("Brand");
            type = args.getInt("Type");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        BrandLookup lookup = new BrandLookup(getContext());

        // The title is the name BrandLookup returns for the Brand argument, set on the hosting
        // activity before the view is inflated.
        NavigationActivity.setTitleText(getActivity(), lookup.getName(brandName));

        View rootView = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout layout = rootView.findViewById(R.id.laySwipe);
        layout.setEnabled(false);

        modelList = rootView.findViewById(R.id.recycler_view);
        modelList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Loading starts on every view creation. Swipe refresh is disabled just above, so there is
        // no other reload path.
        new LoadModelsTask(getContext()).execute(brandId);

        ConfigClient configClient = ConfigClient.instance;

        UserAccount user = configClient.getUserInfo();
        // A banner is made only when there is no stored user or its accountType is 0, and
        // isAdsExpired also returns true; otherwise adView stays null and the lifecycle methods
        // below skip it.
        if (user == null || user.accountType == 0)
        {
            if (configClient.isAdsExpired())
            {
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.ad);
                adContainer.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

        return rootView;
    }

    @Override
    public final void onPause() {
        // The ad is paused before super.onPause, resumed after super.onResume and destroyed before
        // super.onDestroyView or super.onDestroy. The null checks cover pages without a banner.
        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        if (adView != null) {
            adView.destroy();
            // Nulling the field makes the later onDestroy, and any re-created view, treat the page
            // as having no banner.
            adView = null;
        }

        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();
    }

    public final class LoadModelsTask extends ServerAsyncTask<Integer, Integer> {

        public LoadModelsTask(Context context) {
            super(context);
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse resp) {
            if (!success) {
                return ;
            }

            // The parsed list goes straight into a new adapter; on failure no adapter is set and
            // the list stays empty.
            ArrayList<VehicleSummary> reviews = ((ModelRatingListParser)resp).modelRatings;

            ModelAdapter adapter = new ModelAdapter(reviews);

            modelList.setAdapter(adapter);
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, Integer[] params) throws ServerException {
            int brandId = params[0];

            HttpURLConnection conn = null;
            try
            {
                // Only brandId travels through params; type is read from the fragment's field, set
                // in onCreate before the view and task exist. For brandId 12 and type 1, the path
                // is "VehicleReview?M=Models&BrandId=12&Type=1", with no form body.
                conn = apiClient.postForm("VehicleReview?M=Models&BrandId=" + brandId + "&Type=" + type, null, false);

                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                ModelRatingListParser parser = new ModelRatingListParser(in);
                in.close();

                return parser;
            }
            catch (IOException e)
            {
                // An IOException from posting or reading becomes a ServerException with code -10.
                // The finally block disconnects either way.
                throw new ServerException(-10);
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Adapter over the list delivered by LoadModelsTask; each row inflates list_item_model_review
     * and is filled from one VehicleSummary.
     */
    public final class ModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final ArrayList<VehicleSummary> reviews;

        public ModelAdapter(ArrayList<VehicleSummary> reviews) {
            this.reviews = reviews;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater comes from the enclosing fragment's context, and the row is not
            // attached to parent because RecyclerView adds it itself.
            return new ModelViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.list_item_model_review,
                    parent,
                    false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ModelViewHolder holder2 = (ModelViewHolder)holder;

            VehicleSummary review = reviews.get(position);

            // Storing the summary in the holder is what lets onClick pass on the tapped model. A
            // recycled holder gets the new summary on each bind.
            holder2.model = review;
            holder2.modelName.setText(review.name);
            holder2.ratingBar.setRating(review.averageRating);
            // num_of_reviews is a format resource filled with reviewCount; a count of 5 is
            // inserted into that string's text.
            holder2.reviewCount.setText(getString(R.string.num_of_reviews, review.reviewCount));
        }

        @Override
        public final int getItemCount() {
            // A null list counts as empty, so the adapter shows no rows instead of failing.
            return reviews == null ? 0 : reviews.size();
        }
    }

    /**
     * Row holder that caches the three child views and navigates to the variant page with its
     * current model when the row is tapped.
     */
    public final class ModelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public VehicleSummary model;

        public final TextView modelName;
        public final TextView reviewCount;
        public final RatingBar ratingBar;

        public ModelViewHolder(View view)
        {
            super(view);

            // The listener is on the whole row view, so a tap anywhere in the row triggers
            // onClick.
            view.setOnClickListener(this);

            modelName = view.findViewById(R.id.model);
            reviewCount = view.findViewById(R.id.reviews);
            ratingBar = view.findViewById(R.id.ratingbar);
        }

        @Override
        public final void onClick(View view) {
            // model is the summary from the latest bind. It is put into the bundle as a
            // Serializable under "VehicleModelInfo" for the R.id.vehicle_variant_page destination.
            VehicleSummary model = this.model;

            Bundle bundle = new Bundle();
            bundle.putSerializable("VehicleModelInfo", model);
            NavigationActivity.navigateFromFragment(VehicleModelPageFragment.this,
                    R.id.vehicle_variant_page,
                    bundle);
        }
    }
}

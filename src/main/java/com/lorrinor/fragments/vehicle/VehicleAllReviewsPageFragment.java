/*
 * Shows all reviews for one vehicle, chosen by the CarInfoId argument, in a RecyclerView, with an
 * optional banner ad. onCreate reads the id. onCreateView prepares the list and starts
 * LoadReviewsTask, which posts to the review endpoint and parses the reply into an ItemListReader.
 * On success, deliverResult installs a ReviewAdapter over its items. A banner, when one is
 * created, is destroyed in onDestroyView.
 */
package com.lorrinor.fragments.vehicle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorrinor.R;

import app.account.UserAccount;
import app.car.Review;
import app.config.BillingStoreInstance;
import app.config.ConfigClient;
import app.net.ApiClient;
import app.parser.ItemListReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import com.lorrinor.server.ServerException;

import app.adapter.ReviewAdapter;

public class VehicleAllReviewsPageFragment extends Fragment
{
    public int carInfoId;

    public RecyclerView reviewList;

    public AdView adView;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, or without the key, carInfoId stays 0 and the request is still made
        // with that id.
        if (args != null)
        {
            carInfoId = args.getInt("CarInfoId");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_recyclerview, container, false);

        SwipeRefreshLayout layout = rootView.findViewById(R.id.laySwipe);
        // Pull-to-refresh is switched off, so the only load is the one started below each time the
        // view is created.
        layout.setEnabled(false);

        reviewList = rootView.findViewById(R.id.recycler_view);
        reviewList.setLayoutManager(new LinearLayoutManager(getContext()));

        new LoadReviewsTask(getContext()).execute(carInfoId);

        ConfigClient configClient = ConfigClient.instance;

        UserAccount user = configClient.getUserInfo();
        // A banner is built only when there is no stored user or its accountType is 0, and
        // isAdsExpired also returns true; otherwise adView stays null.
        if (user == null || user.accountType == 0)
        {
            if (configClient.isAdsExpired())
            {
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                AdRequest adRequest = new AdRequest.Builder().build();
                // Here the ad request is sent before the view is added to the container in the
                // layout's ad slot.
                adView.loadAd(adRequest);

                LinearLayout adContainer = rootView.findViewById(R.id.ad);
                adContainer.addView(adView);
            }
        }

        return rootView;
    }

    @Override
    public final void onDestroyView()
    {
        if (adView != null)
        {
            adView.destroy();
            // Clearing the field means a re-created view starts with no banner unless the
            // condition above creates one again.
            adView = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        // BillingStoreInstance.release runs after the superclass teardown each time this fragment
        // is destroyed.
        BillingStoreInstance.release();
    }

    public final class LoadReviewsTask extends ServerAsyncTask<Integer, Integer> {

        public LoadReviewsTask(Context context) {
            super(context);
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse resp) {
            if (!success) {
                return ;
            }

            // The item list is passed to the adapter as it is; on failure the list stays empty,
            // since no adapter is set.
            ArrayList<Review> reviews = ((ItemListReader)resp).items;

            reviewList.setAdapter(new ReviewAdapter(getLiveContext(), reviews));
        }

        @Override
        public final ServerResponse request(ApiClient apiClient, Integer[] params) throws ServerException {
            int carInfoId = params[0];

            HttpURLConnection conn = null;
            try
            {
                // The id goes in the query string, so 42 gives
                // "VehicleReview?M=Reviewer&CarInfoId=42", and null is passed as the form body.
                conn = apiClient.postForm("VehicleReview?M=Reviewer&CarInfoId=" + carInfoId, null, false);

                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                ItemListReader parser = new ItemListReader(in);
                in.close();

                return parser;
            }
            catch (IOException e)
            {
                // An IOException from posting or reading becomes a ServerException with code -10.
                // The finally block disconnects on both paths.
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
}

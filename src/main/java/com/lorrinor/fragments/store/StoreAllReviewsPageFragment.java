/*
 * Shows every review of one store in a list. onCreate reads the store record from the "StoreInfo"
 * argument, and onCreateView must run after it because it uses that record for the title and the
 * request id. onCreateView starts a LoadReviewsTask, whose request posts a form to the server and
 * parses the reply into an item list. deliverResult then puts those reviews into the RecyclerView
 * through a ReviewAdapter. onDestroy cancels pending bitmap loads.
 */
package com.lorrinor.fragments.store;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import app.config.BitmapLoadTask;
import app.car.Review;
import app.json.ServerApi;
import app.net.ApiClient;
import app.net.DetailedRecord;
import app.parser.ItemListReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

import app.adapter.ReviewAdapter;

public class StoreAllReviewsPageFragment extends Fragment {

    /**
     * Comes from the "StoreInfo" argument; onCreateView dereferences it without a check, so the
     * fragment must be created with that argument.
     */
    public DetailedRecord storeInfo;
    public RecyclerView recyclerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            storeInfo = args.getParcelable("StoreInfo");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_recyclerview, container, false);

        final SwipeRefreshLayout layoutSwipe = view.findViewById(R.id.laySwipe);
        // Pull-to-refresh is switched off, so the reviews load once each time the view is created.
        layoutSwipe.setEnabled(false);

        NavigationActivity.setTitleText(getActivity(), storeInfo.description);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Each view creation starts a fresh request, and the reply is bound into the recyclerView
        // field set just above.
        LoadReviewsTask task = new LoadReviewsTask(getContext());
        //noinspection unchecked
        task.execute(storeInfo.recordId);

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Cancels outstanding bitmap loads through the static BitmapLoadTask.cancelAll so image
        // work for review rows stops with the fragment.
        BitmapLoadTask.cancelAll();
    }

    public final class LoadReviewsTask extends ServerAsyncTask<Long, Integer> {

        public LoadReviewsTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Long[] longs) throws ServerException {
            // Only the first argument is read; onCreateView passes exactly one value, the store's
            // recordId.
            long storeId = longs[0];
            int mode = ServerApi.defaultCode;

            HttpURLConnection connection = null;
            try {
                HashMap<String, String> params = new HashMap<>();
                // The request is a form post to "StoreInfo" with M=Reviewer and the store id as
                // text.
                params.put("M", "Reviewer");
                params.put("StoreId", String.valueOf(storeId));

                connection = client.postForm("StoreInfo", params, false);

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                ItemListReader parser = new ItemListReader(inputStream);
                // The stream is closed right after the reader is built, so ItemListReader must
                // consume the whole body in its constructor.
                inputStream.close();

                return parser;
            } catch (IOException e) {
                // Any I/O failure becomes ServerException with code -10; the finally block still
                // disconnects.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse result) {
            // On failure no adapter is set, so the list stays empty.
            if (!success) return;

            // The cast relies on request having returned an ItemListReader.
            ItemListReader parser = (ItemListReader) result;
            ArrayList<Review> reviews = parser.items;

            recyclerView.setAdapter(new ReviewAdapter(getContext(), reviews));
        }
    }
}

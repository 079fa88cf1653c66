/*
 * Lists the user's favourite cars page by page and lets each row remove its car from favourites.
 * FavoriteCarAdapter adds a loading row at the end while hasMore is true. Binding that row starts
 * a FavoriteListLoadTask for the current page, 50 per page. The task's onResult appends the
 * summaries to the cars map keyed by timestamp, advances page and clears loadTask, so the next
 * loading row can fetch again. Rows format the summary fields and fetch brand logos through
 * BitmapLoadTask, redrawing when one arrives. Removal runs through FavoriteRemoveTask from the
 * view holder. A result for request code 125 whose car is no longer a favourite also drops that
 * car from the list.
 */
package com.lorrinor.fragments.lorlaVo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.BitmapLoadTask;
import app.config.RegionList;
import app.config.UnitPreference;
import app.json.ServerApi;
import app.net.ApiClient;
import app.net.CarSpecData;
import app.net.ListingSummary;
import app.parser.CarBriefListReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import com.lorrinor.server.ServerException;

import holder.LoadingViewHolder;
import base.BaseFragment;

public class LorlaVoFavoriteFragment extends BaseFragment {
    public FavoriteCarAdapter adapter;

    @Override
    public final void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only RESULT_OK with request code 125 is acted on. Any exception thrown while reading the
        // "LorlaVoInfo" extra or updating the list is printed, and the list is left as it was.
        if (resultCode != Activity.RESULT_OK) return;
        final Context context = getContext();
        if (context == null) return;

        switch (reqCode) {
            case 125:
                try {
                    CarSpecData car = data.getParcelableExtra("LorlaVoInfo");
                    if (!car.favorite) {
                        // 從列表中移除
                        adapter.cars.remove(car.carId);
                        // A full refresh is used because only the key of the removed entry is
                        // known here, not its row position.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null) activity.setTitle(R.string.my_favorites);
        final View rootLayout = inflater.inflate(R.layout.fm_recyclerview, parent, false);

        /* Disable pull to refresh */
        SwipeRefreshLayout mLaySwipe = rootLayout.findViewById(R.id.laySwipe);
        mLaySwipe.setEnabled(false);

        RecyclerView mListView = rootLayout.findViewById(R.id.recycler_view);
        mListView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FavoriteCarAdapter(context);
        mListView.setAdapter(adapter);

        return rootLayout;
    }

    public static final class FavoriteRemoveTask extends ServerAsyncTask<Void, Integer> {
        public long carId = 0;

        public FavoriteRemoveTask(Context context, long carId) {
            super(context);
            this.carId = carId;
        }

        @Override
        public final ServerResponse request(ApiClient client, Void... params) throws ServerException {
            // Sends the un-favourite request for the stored id. The caller's callback decides how
            // the list reacts.
            return ServerApi.setFavorite(carId, client, false);
        }
    }

    public static final class FavoriteListLoadTask extends ServerAsyncTask<Integer, Integer> {

        public FavoriteListLoadTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Integer... params) throws ServerException {
            int postCode = ServerApi.defaultCode;
            HttpURLConnection connection = null;
            try {
                Map<String, String> post = new HashMap<>();
                post.put("M", "GetFavoriteList");
                // The task must be executed with at least two integers, the page first and the
                // limit second; the adapter passes (page, 50).
                post.put("Page", String.valueOf(params[0]));
                post.put("Limit", String.valueOf(params[1]));
                connection = client.postForm("LorlaVo", post, true);

                // The body is fully parsed by CarBriefListReader before the stream is closed. The
                // finally block disconnects whether parsing succeeds or throws.
                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                CarBriefListReader result = new CarBriefListReader(is);
                is.close();
                return result;
            } catch (IOException e) {
                // Every I/O failure is reported as ServerException code -10, so the callback
                // receives a failure instead of an exception.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    public static final class FavoriteCarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ServerAsyncTask.DialogHandler, ServerAsyncTask.ResultCallback, BitmapLoadTask.BitmapLoadListener {
        /**
         * Non-null while a page request is running. This stops a rebind of the loading row from
         * starting a second request for the same page.
         */
        public FavoriteListLoadTask loadTask = null;
        public boolean hasMore = true;
        /**
         * Keyed by each summary's timestamp and kept in ascending key order, so a row position
         * maps to an entry through keyAt. Appending a timestamp already present replaces the
         * earlier entry instead of adding a row.
         */
        public final LongSparseArray<ListingSummary> cars = new LongSparseArray<>();

        public final LayoutInflater inflater;
        public final Context context;
        public final RegionList yearFormatter;
        public int unitMode = 0;
        /**
         * Read from a string resource. Both the price and the distance are divided by it before
         * priceFormat formats them.
         */
        public double denominator = 0;
        public final DecimalFormat priceFormat;

        public int page = 1;

        public FavoriteCarAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            yearFormatter = new RegionList(context);

            UnitPreference unit = new UnitPreference(context);
            unitMode = unit.getDistanceUnit();
            priceFormat = new DecimalFormat(context.getString(R.string.sale_number_pattern));
            denominator = Double.valueOf(context.getString(R.string.sale_number_denominator));
        }

        @Override
        public final int getItemCount() {
            // One extra trailing row while more pages may exist. For example, 3 cars with hasMore
            // gives 4 rows, and position 3 is the loading row.
            return hasMore ? cars.size() + 1 : cars.size();
        }

        @Override
        public final int getItemViewType(int position) {
            return hasMore && cars.size() == position ? 1 : 0;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof LoadingViewHolder) {
                if (loadTask == null) {
                    loadTask = new FavoriteListLoadTask(context);
                    loadTask.dialogHandler = this;
                    loadTask.callback = this;
                    loadTask.execute(page, 50);
                }
            } else if (viewHolder instanceof FavoriteCarViewHolder) {
                FavoriteCarViewHolder holder = (FavoriteCarViewHolder) viewHolder;
                // keyAt(position) returns the position-th smallest timestamp, so rows appear in
                // ascending timestamp order, not in the order the pages arrived.
                ListingSummary car = cars.get(cars.keyAt(position));
                // Summaries without a title are bound with null texts and no logo.
                if (car.title != null) {
                    StringBuilder numberText = new StringBuilder(context.getString(R.string.date_for_year, car.mileage));
                    numberText.append("|");
                    // The county lookup uses views - 1 as its index.
                    numberText.append(yearFormatter.getCounty(car.views - 1));
                    numberText.append("|");
                    if (unitMode == 1) {
                        double miles = Utility.kilometersToMilesRounded(car.year) / 1000 * 1000;
                        miles = miles / denominator;
                        numberText.append(priceFormat.format(miles));
                        numberText.append(context.getString(R.string.mile));
                    } else {
                        double km = car.year / 1000 * 1000;
                        km = km / denominator;
                        numberText.append(priceFormat.format(km));
                        numberText.append(context.getString(R.string.km));
                    }

                    String price = priceFormat.format(car.price / denominator);

                    Bitmap brandLogo = null;
                    if (car.brand != null) {
                        brandLogo = BitmapLoadTask.getCachedBitmap(car.brand);
                        // Checking isPending keeps several rows that share a brand from each
                        // starting a download of the same logo.
                        if (brandLogo == null && !BitmapLoadTask.isPending(car.brand)) {
                            // not cached and not loading yet: start loading it
                            BitmapLoadTask loadTask = new BitmapLoadTask(car.brand);
                            loadTask.listener = this;
                            loadTask.start();
                        }
                    }

                    holder.bind(car, numberText.toString(), price, brandLogo);
                } else {
                    holder.bind(car, null, null, null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;
            switch (viewType) {
                case 1:
                    view = inflater.inflate(R.layout.list_item_waiting, parent, false);
                    holder = new LoadingViewHolder(view);
                    break;
                case 0:
                default:
                    view = inflater.inflate(R.layout.list_item_forsale_car, parent, false);
                    holder = new FavoriteCarViewHolder(view, this);
                    break;
            }

            return holder;
        }

        @Override
        public final void onShow() {
        }

        @Override
        public final void onDismiss() {
        }

        @Override
        public final void onResult(boolean success, ServerResponse result) {
            if (!success) {
                // On failure the loading row disappears, and page is not advanced, so no further
                // pages are requested.
                hasMore = false;
            } else {
                CarBriefListReader res = (CarBriefListReader) result;
                hasMore = res.hasMore();
                for (ListingSummary car: res.briefs) {
                    cars.append(car.timestamp, car);
                }

                loadTask = null;
                // page advances only after a successful response, so the next loading row asks for
                // the following page.
                ++page;
            }

            // A full refresh is needed because the row count and the presence of the loading row
            // may both change.
            notifyDataSetChanged();
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap b) {
            // Every row is redrawn so that rows waiting for this logo pick it up from the cache
            // when they rebind.
            if (b != null) notifyDataSetChanged();
        }
    }

    public static final class FavoriteCarViewHolder extends com.lorrinor.fragments.lorlaVo.LorlaVoViewHolder {
        public final FavoriteCarAdapter adapter;

        public FavoriteCarViewHolder(View v, FavoriteCarAdapter adapter) {
            super(v);
            this.adapter = adapter;
            // Only the favourites list offers removal from the row itself.
            favorite.setVisibility(View.VISIBLE);
        }

        @Override
        public final void removeFavorite() {
            // The id sent is the row's timestamp, the same value used as the key in the adapter's
            // cars map.
            FavoriteRemoveTask task = new FavoriteRemoveTask(itemView.getContext(), car.timestamp);
            task.callback = new ServerAsyncTask.ResultCallback() {
                @Override
                public final void onResult(boolean success, ServerResponse result) {
                    if (!success) return;
                    // The adapter position is read before the map entry is removed, then a full
                    // refresh redraws the remaining rows.
                    adapter.notifyItemRemoved(getAdapterPosition());
                    adapter.cars.remove(car.timestamp);
                    adapter.notifyDataSetChanged();
                }
            };
            task.execute();
        }
    }
}

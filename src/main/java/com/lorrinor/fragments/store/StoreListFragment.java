/*
 * Shows a paged, filterable list of stores for one category, with distances from the device's
 * position when one is known. onCreate turns the arguments from newInstance into request filters
 * in queryParams, then asks the fused location client for a last known position and reloads the
 * adapter with or without Lat/Lon. The adapter fetches pages lazily: a reload clears the rows and
 * shows a loading row, and binding that row starts a StoreListTask whose result appends records
 * and advances the page. Search, swipe refresh and the filter dialog all go back through reload.
 * onResume and onPause start and stop the location updates that keep lastLocation current.
 */
package com.lorrinor.fragments.store;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.BadgeTextView;
import com.lorrinor.widget.RoundCornerEditText;

import base.BaseFragment;
import app.config.BitmapLoadTask;
import app.config.RegionList;
import app.config.ComponentIcons;
import app.dialog.StoreFilterDialog;
import holder.LoadingViewHolder;
import holder.NoStoreViewHolder;
import app.net.ApiClient;
import app.net.BaseRecord;
import app.parser.BusinessListReader;
import app.parser.ServerResponse;
import storeholder.StoreItemViewHolder;
import app.store.StoreListCallback;
import app.store.StoreListTutorialCallback;
import app.lorlavo.task.ServerAsyncTask;
import tutorial.TutorialView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.lorrinor.server.ServerException;

public class StoreListFragment extends BaseFragment implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Category sent with every page request and used to pick the title and tutorial in
     * onCreateView; stays 0 when no arguments are set.
     */
    public int category = DEFAULT_VALUE;

    /**
     * Request filters passed by reference into the adapter on each reload, so changes made here,
     * such as the Keyword set by loadStores, are read when the next page task is built.
     */
    public final HashMap queryParams = new HashMap<>();
    /**
     * Service item ids from the arguments; when present they are joined with commas into the
     * ServiceItems filter, e.g. [3, 7] becomes "3,7".
     */
    public ArrayList<Integer> serviceItems;

    public StoreListAdapter adapter;
    public SwipeRefreshLayout refreshLayout;

    /**
     * True while location updates are registered; keeps onResume from registering twice and lets
     * onPause remove only what was added.
     */
    public boolean locationUpdatesActive = false;
    public FusedLocationProviderClient locationClient;
    public LocationCallback locationCallback;
    /**
     * Newest position from either the one-shot last-location lookup or the update callback; while
     * it is null, loads are made without a location and rows show no distance.
     */
    public Location lastLocation = null;
    /**
     * Region selections handed to the filter dialog; a countyId other than 0 makes swipe refresh
     * reload without a location.
     */
    public int countyId = DEFAULT_VALUE;
    public int cityId = DEFAULT_VALUE;

    public RoundCornerEditText searchText;

    /**
     * Sets or removes the Keyword filter from the current search text and reloads from page one;
     * the map is changed in place, so the keyword stays in queryParams for later refreshes until
     * an empty search removes it.
     */
    public void loadStores(int category, Location loc, HashMap params) {
        String str = searchText.getEditableText().toString();
        if (str.isEmpty()) {
            params.remove("Keyword");
        } else {
            params.put("Keyword", str);
        }
        adapter.reload(category, loc, params);
    }

    /**
     * Builds the argument bundle, not a fragment; its Category and ServiceItems keys are the ones
     * onCreate reads back.
     */
    public static Bundle newInstance(int category, ArrayList<Integer> serviceItems) {
        Bundle params = new Bundle();
        params.putInt("Category", category);
        params.putIntegerArrayList("ServiceItems", serviceItems);
        return params;
    }

    @Override
    public void onClick(View v) {
        // The application link opens the promo page in an external app; any other click routed
        // here comes from the search button.
        if (v.getId() == R.id.application) {
            Uri promo = Uri.parse("https://store-app.example/store.promo?D=Android");
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, promo);
                startActivity(myIntent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Bundle link = new Bundle();
                link.putString("Url", promo.toString());
                NavigationActivity.navigateFromFragment(this, R.id.webview, link);
            }
        } else {
            // Hides the soft keyboard before searching; if nothing has focus, a new view is used
            // to ask for the window token instead.
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View currentFocus = activity.getCurrentFocus();
                    imm.hideSoftInputFromWindow((currentFocus == null ? new View(activity) : currentFocus)
                            .getWindowToken(), 0);
                }
            }
            loadStores(category, lastLocation, queryParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first because the category and service items shape the first request.
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.category = bundle.getInt("Category");
            this.serviceItems = bundle.getIntegerArrayList("ServiceItems");
        }

        Context context = getContext();
        // Without a context, neither the location client nor the adapter is created.
        if (context == null) {
            return;
        }
        if (serviceItems != null) {
            queryParams.put("ServiceItems", TextUtils.join(",", serviceItems));
        }
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        // The update callback only records the newest fix and does not reload, so the new position
        // is used on the next search or refresh.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult results) {
                super.onLocationResult(results);
                lastLocation = results.getLastLocation();
                Objects.toString(lastLocation);
            }
        };

        // Created once per fragment instance, so a recreated view reattaches the same adapter with
        // its loaded rows.
        adapter = new StoreListAdapter(context);

        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            // With permission, the first load waits for the last known location; a null result
            // makes no reload here.
            Task<Location> task = locationClient.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    Objects.toString(location);
                    if (location != null) {
                        lastLocation = location;
                        // Clearing drops every earlier filter, including a Keyword, before Lat/Lon
                        // are added from the fix and ServiceItems is restored, so the request
                        // carries only position and service items.
                        queryParams.clear();
                        queryParams.put("Lat", String.valueOf(lastLocation.getLatitude()));
                        queryParams.put("Lon", String.valueOf(lastLocation.getLongitude()));
                        if (serviceItems != null) {
                            queryParams.put("ServiceItems", TextUtils.join(",", serviceItems));
                        }
                        adapter.reload(category, lastLocation, queryParams);
                        location.getLatitude();
                        location.getLongitude();
                    }
                }
            });
            // A failed lookup only prints a stack trace; no fallback load is made on that path.
            task.addOnFailureListener(new LocationFailureLogger());
        } else {
            // Without permission the list loads at once with no location, so rows show no
            // distance.
            if (serviceItems != null) {
                queryParams.put("ServiceItems", TextUtils.join(",", serviceItems));
            }
            adapter.reload(category, null, queryParams);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        // Clearing first leaves only this fragment's menu items, so the filter action appears
        // once.
        m.clear();
        inflater.inflate(R.menu.fm_store_list, m);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View x = inflater.inflate(R.layout.fm_store_list, container, false);
        AppBarLayout appbar = x.findViewById(R.id.appbar);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return x;
        }

        // Category 1 hides the app bar and may show the tutorial; every other value shows the app
        // bar and only changes the title, and unlisted values get the generic store list title.
        switch (category) {
            case 1:
                appbar.setVisibility(View.GONE);
                activity.setTitle("顧問列表");
                // Uses the inherited context field; if it is null no preferences are read and the
                // tutorial is treated as not yet seen.
                Context ctx = context;
                SharedPreferences pref;
                if (ctx == null) {
                    pref = null;
                } else {
                    pref = ctx.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
                    // clear the preferences when their magic code does not match
                    if (pref.getInt("MagicCode", 0) != 20151110) {
                        // Wiping also resets CarDealerTutorial, so after a mismatch the tutorial
                        // counts as unseen again.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.clear();
                        editor.putInt("MagicCode", 20151110);
                        editor.apply();
                    }
                }

                boolean bTutorial;
                if (pref == null) {
                    bTutorial = true;
                } else {
                    bTutorial = pref.getBoolean("CarDealerTutorial", true);
                }
                // A tutorial view is built only when the flag is true, with a callback that
                // receives this fragment when the tutorial ends.
                if (bTutorial) {
                    TutorialView tutorial = new TutorialView(this.getActivity(), 0);
                    tutorial.setOnBaseTutorialViewEndListener(new StoreListTutorialCallback(this));
                }
                break;
            case 2:
                appbar.setVisibility(View.VISIBLE);
                NavigationActivity.setTitleText(activity, "車輛美容");
                break;
            case 3:
                appbar.setVisibility(View.VISIBLE);
                NavigationActivity.setTitleText(activity, "汽車保修");
                break;
            case 4:
                appbar.setVisibility(View.VISIBLE);
                NavigationActivity.setTitleText(activity, "機車保修");
                break;
            case 5:
                appbar.setVisibility(View.VISIBLE);
                NavigationActivity.setTitleText(activity, "加油站");
                break;
            default:
                appbar.setVisibility(View.VISIBLE);
                NavigationActivity.setTitleText(activity, "店家列表");
                break;
        }

        refreshLayout = x.findViewById(R.id.laySwipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (countyId == DEFAULT_VALUE) {
                    // Location filter NOT activated
                    adapter.reload(category, lastLocation, queryParams);
                } else {
                    // Location filter ON
                    adapter.reload(category, null, queryParams);
                }
                // The spinner stops right away because reload only resets the rows; the data
                // arrives later through the loading row.
                refreshLayout.setRefreshing(false);
            }
        });
        // Search and the application link both go to onClick, which tells them apart by view id.
        x.findViewById(R.id.search).setOnClickListener(this);
        TextView application = x.findViewById(R.id.application);
        application.setOnClickListener(this);
        Utility.setRippleBackground(application);
        searchText = x.findViewById(R.id.search_text);

        RecyclerView recyclerView = x.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        return x;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looks up the dialog by tag first, so repeated taps while it is showing do not stack a
        // second copy.
        if (item.getItemId() == R.id.action_filter) {
            FragmentManager manager = getParentFragmentManager();
            Fragment mfrg = manager.findFragmentByTag("StoreListFilterDialog");
            if (mfrg == null) {
                StoreFilterDialog dialog = new StoreFilterDialog();
                Bundle bundle = new Bundle();
                // The dialog opens on the current county and city, and its result goes to a
                // StoreListCallback that holds this fragment.
                bundle.putInt("countryId", 158);
                bundle.putInt("countyId", countyId);
                bundle.putInt("cityId", cityId);
                dialog.setArguments(bundle);
                dialog.listener = new StoreListCallback(this);
                dialog.show(manager, "StoreListFilterDialog");
            }
        }
        // Returns false even after handling the filter action, so the selection is not reported as
        // consumed.
        return false;
    }

    @Override
    public void onPause() {
        // Updates stop whenever the fragment pauses, and the flag is cleared so onResume can
        // register again.
        super.onPause();
        if (locationUpdatesActive) {
            locationClient.removeLocationUpdates(locationCallback);
            locationUpdatesActive = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the location permission that onCreate checks, no updates are asked for.
        if (!locationUpdatesActive && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The flag is set before registering, so a second onResume without a pause skips this
            // block.
            locationUpdatesActive = true;
            // Balanced power priority with updates asked for every 2000 ms and accepted as often
            // as every 1000 ms.
            LocationRequest request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            request.setInterval(2000);
            request.setFastestInterval(1000);
            locationClient.requestLocationUpdates(request, locationCallback, null);
        }
    }

    /**
     * Shows store rows followed by at most one extra row: a loading row while more pages may
     * exist, or a no-store row when the list is empty and nothing more will come. It is its own
     * result and dialog callback for page tasks and its own listener for logo downloads.
     */
    public static final class StoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements BitmapLoadTask.BitmapLoadListener, ServerAsyncTask.ResultCallback, ServerAsyncTask.DialogHandler {

        /**
         * Records gathered across pages; only reload clears them.
         */
        public final ArrayList<BaseRecord> stores = new ArrayList<>();

        /**
         * Held weakly so the adapter does not keep a destroyed context alive; binding stops once
         * it has been collected.
         */
        public final WeakReference<Context> contextRef;
        public final LayoutInflater inflater;
        /**
         * Page request in flight; set when the loading row starts it and cleared by a successful
         * result or a reload, which keeps the loading row from starting duplicates.
         */
        public StoreListTask loadTask;

        /**
         * Starts false, so before the first reload the list shows only the no-store row.
         */
        public boolean hasMore = false;
        public Location location = null;
        /**
         * One-based page number for the next request, advanced after each successful page.
         */
        public int page = 1;
        public int category;
        public Map<String, String> queryParams;

        public StoreListAdapter(Context context) {
            super();
            contextRef = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
        }

        /**
         * A newly cached logo refreshes every row so the store bound to it can take the bitmap
         * from the cache; a null bitmap changes nothing.
         */
        @Override
        public void onBitmapLoaded(String logoUrl, Bitmap bitmap) {
            if (bitmap != null) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onResult(boolean success, ServerResponse result) {
            // On failure hasMore turns false, which removes the loading row, so no further page is
            // asked for until a reload.
            if (!success) {
                hasMore = false;
            } else {
                // The result is cast to BusinessListReader, the type StoreListTask returns.
                BusinessListReader records = (BusinessListReader) result;
                hasMore = records.hasMore();
                stores.addAll(records.businesses);
                // Clearing the task lets the next bind of the loading row fetch the following
                // page, e.g. after page 1 returns 50 stores with hasMore true, the loader at
                // position 50 asks for page 2.
                loadTask = null;
                ++page;
            }
            notifyDataSetChanged();
        }

        /**
         * Page loads show no dialog, so both dialog hooks do nothing.
         */
        @Override
        public void onDismiss() {

        }

        @Override
        public void onShow() {

        }

        /**
         * Cancels any request in flight, then resets to page 1 with hasMore true and no rows, so
         * the only row is the loading row and binding it fetches page 1 with the new category,
         * location and filters. The params map is kept by reference, not copied.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void reload(int category, Location loc, HashMap params) {

            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            location = loc;
            this.category = category;
            queryParams = params;
            page = 1;
            hasMore = true;
            stores.clear();
            notifyDataSetChanged();
        }

        /**
         * Worked cases: 50 stores with hasMore give 51 rows, the last one loading; no stores and
         * nothing more give 1 no-store row; 12 stores and nothing more give 12 rows.
         */
        @Override
        public int getItemCount() {
            if (hasMore) {
                return stores.size() + 1;
            } else if (stores.size() == 0) {
                return 1;
            } else {
                return stores.size();
            }
        }

        /**
         * View type 1 is the loading row, 2 the no-store row and 0 a store. The hasMore test comes
         * first, so an empty list that may still have pages shows the loader at position 0, not
         * the no-store row.
         */
        @Override
        public int getItemViewType(int position) {
            if (hasMore && stores.size() == position) {
                return 1;
            } else if (stores.size() == 0) {
                return 2;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            // Binding the loading row is what drives paging; the null check keeps to one request
            // at a time, and the task gets the page and a limit of 50 as its two parameters.
            if (holder instanceof LoadingViewHolder) {
                if (loadTask == null) {
                    loadTask = new StoreListTask(context, category, queryParams);
                    loadTask.dialogHandler = this;
                    loadTask.callback = this;
                    loadTask.execute(page, 50);
                }
            } else if (holder instanceof NoStoreViewHolder) {
                NoStoreViewHolder viewHolder = (NoStoreViewHolder) holder;
                viewHolder.textView.setText(R.string.no_any_store);
            } else if (holder instanceof StoreItemViewHolder) {
                // The record's city value is the key for the logo cache and download; a missing
                // logo starts a download only when none is already pending for that key.
                BaseRecord record = stores.get(position);
                Bitmap logo = null;
                if (record.city != null) {
                    logo = BitmapLoadTask.getCachedBitmap(record.city);
                    if (logo == null) {
                        if (!BitmapLoadTask.isPending(record.city)) {
                            BitmapLoadTask task = new BitmapLoadTask(record.city);
                            task.listener = this;
                            task.start();
                        }
                    }
                }
                StoreItemViewHolder itemHolder = (StoreItemViewHolder) holder;
                Location currentLocation = location;
                Context itemContext = itemHolder.contextRef.get();
                // Rows are filled only while the holder's own context is alive; otherwise binding
                // stops and the row keeps its old content.
                if (itemContext == null) {
                    return;
                }

                LinearLayout badgeLayout = itemHolder.badgeLayout;
                badgeLayout.removeAllViews();
                HashSet<String> shownNames = new HashSet<>();
                // Badge names and colors are looked up by the record's rank; a rank with no entry
                // gets empty tables, so every name comes back null and no badge is drawn.
                SparseArray<String> names = ComponentIcons.serviceItemNames.get(record.rank);
                Objects.toString(names);
                if (names == null) {
                    names = new SparseArray<>();
                }
                SparseIntArray colors = ComponentIcons.colors.get(record.rank);
                Objects.toString(colors);
                // A tag that has a name but no color entry gets color 0.
                if (colors == null) {
                    colors = new SparseIntArray();
                }
                int badgeCount = 0;
                for (Integer serviceItem : record.tagIds) {
                    int itemId = serviceItem;
                    String name = names.get(itemId);
                    // Tags without a name, and names already shown, are skipped and do not count
                    // toward the limit.
                    if (name == null || shownNames.contains(name)) {
                        continue;
                    }
                    // at most six service badges per store
                    if (++badgeCount > 6) {
                        // The counter rises before the test, so the seventh distinct named tag
                        // ends the loop with six badges shown.
                        break;
                    }
                    shownNames.add(name);
                    View itemView = itemHolder.itemView;
                    int color = colors.get(itemId);
                    BadgeTextView badge = new BadgeTextView(itemView.getContext(), null, R.attr.badgeStyle);
                    badge.setText(name);
                    badge.setBadgeColor(color);
                    badge.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            itemView.getResources().getDimension(R.dimen.description_text_size));
                    // Each badge gets the holder's padding on both sides, a right margin, and the
                    // description text size in pixels.
                    int padding = itemHolder.badgePadding;
                    badge.setPadding(padding, 0, padding, 0);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, itemHolder.badgeMargin, 0);
                    badge.setLayoutParams(params);
                    badgeLayout.addView(badge);
                }
                badgeLayout.invalidate();

                if (record.promotion == null) {
                    itemHolder.promotionIcon.setVisibility(View.GONE);
                } else {
                    itemHolder.promotionIcon.setVisibility(View.VISIBLE);
                }
                // The holder keeps the bound record, and the review count below is read through
                // it.
                itemHolder.record = record;

                ImageView logoImage = itemHolder.logoImage;
                // A cached logo is cropped to fill. Without one, rank 5 records get a brand image
                // picked by the first matching tag id in the listed order and shown whole, or a
                // gas icon; other ranks get a car placeholder, both centered without scaling.
                if (logo != null) {
                    logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    logoImage.setImageBitmap(logo);
                } else {
                    logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (record.rank == 5) {
                        if (record.tagIds.contains(15801)) {
                            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            logoImage.setImageResource(R.mipmap.cpc_logo);
                        } else if (record.tagIds.contains(15802)) {
                            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            logoImage.setImageResource(R.mipmap.fpc_logo);
                        } else if (record.tagIds.contains(15803)) {
                            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            logoImage.setImageResource(R.mipmap.npc_logo);
                        } else if (record.tagIds.contains(15804)) {
                            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            logoImage.setImageResource(R.mipmap.ftc_logo);
                        } else if (record.tagIds.contains(15805)) {
                            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            logoImage.setImageResource(R.mipmap.smile_logo);
                        } else if (record.tagIds.contains(15806)) {
                            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            logoImage.setImageResource(R.mipmap.taisugar_logo);
                        } else {
                            logoImage.setScaleType(ImageView.ScaleType.CENTER);
                            logoImage.setImageResource(R.drawable.ic_gas);
                        }
                    } else {
                        logoImage.setScaleType(ImageView.ScaleType.CENTER);
                        logoImage.setImageResource(R.drawable.ic_placeholder_car);
                    }
                }

                TextView nameText = itemHolder.nameText;
                if (record.address != null) {
                    // Example: description A with address B is shown as A(B).
                    nameText.setText(String.format("%s(%s)", record.description, record.address));
                } else {
                    nameText.setText(record.description);
                }
                // The region label is found through the record's count code, with score and level
                // shifted down by one so a value of 1 selects index 0; the record's label is
                // appended.
                String address = RegionList.getByCode(record.count, itemContext)
                        .getRegionLabel(record.score - 1, record.level - 1) + record.label;
                itemHolder.addressText.setText(address);
                itemHolder.descriptionText.setText(record.phone);
                itemHolder.ratingBar.setRating((float) record.rating);
                // The review count comes from the record's kind field, formatted into the
                // num_of_reviews string.
                String reviews = itemContext.getString(R.string.num_of_reviews, Integer.valueOf(itemHolder.record.kind));
                itemHolder.reviewCountText.setText(reviews);

                TextView distanceText = itemHolder.distanceText;
                // With no location, as when permission is missing or the region filter is on, the
                // distance is hidden and the bind ends here.
                if (currentLocation == null) {
                    distanceText.setVisibility(View.GONE);
                    return;
                }
                Location storeLocation = new Location("gps");
                storeLocation.setLatitude(record.latitude);
                storeLocation.setLongitude(record.longitude);
                // distanceTo gives metres, shown in kilometres to one decimal, e.g. 1534 m becomes
                // "1.5Km".
                float distance = currentLocation.distanceTo(storeLocation);
                String distanceStr = String.format(Locale.TAIWAN, "%.1fKm", Float.valueOf(distance / 1000.0F));
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText(distanceStr);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View types match getItemViewType: 1 is the loading row, 2 the no-store text, and any
            // other value a store row.
            switch (viewType) {
                case 1: {
                    final View v;
                    v = inflater.inflate(R.layout.list_item_waiting, parent, false);
                    return new LoadingViewHolder(v);
                }
                case 2: {
                    final View v;
                    v = inflater.inflate(R.layout.list_item_text, parent, false);
                    return new NoStoreViewHolder(v);
                }
                default: {
                    final View v;
                    v = inflater.inflate(R.layout.list_item_store_item, parent, false);
                    return new StoreItemViewHolder(v);
                }
            }
        }
    }

    /**
     * Fetches one page of stores; execute receives the page number and then the row limit.
     */
    public static final class StoreListTask extends ServerAsyncTask<Integer, Integer> {

        public int category = 0;
        public final Map<String, String> queryParams;

        public StoreListTask(Context context, int category, Map<String, String> params) {
            super(context);
            this.category = category;
            this.queryParams = params;
        }

        @Override
        public ServerResponse request(ApiClient apiClient, Integer... params) throws ServerException {
            HttpURLConnection connection = null;
            try {
                connection = apiClient.postForm("StoreInfo", getQueryParams(params), false);
                BufferedInputStream i = new BufferedInputStream(connection.getInputStream());
                BusinessListReader result = new BusinessListReader(i);
                i.close();
                return result;
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Fixed keys go in first, then the fragment's filters, then Page and Limit, so a filter
         * key named Category would replace the category while Page and Limit always win. Example:
         * page 2, limit 50, category 3 with Lat/Lon gives M, Category=3, Lat, Lon, Page=2 and
         * Limit=50.
         */
        private HashMap<String, String> getQueryParams(Integer... params) {
            HashMap<String, String> query = new HashMap<>();
            query.put("M", "GetStoreList");
            query.put("Category", String.valueOf(this.category));
            if (this.queryParams != null) {
                query.putAll(this.queryParams);
            }
            query.put("Page", String.valueOf(params[0]));
            query.put("Limit", String.valueOf(params[1]));
            return query;
        }
    }
}

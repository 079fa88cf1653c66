/*
 * Builds the service screen: a collapsing toolbar, category buttons that open the store list with
 * category and service-item filters, and a section of promotional banners. On creation it takes
 * the last known location, or none when permission is missing, and starts NearbyStoresTask. That
 * task fetches promotion data and saves the section title and banners as JSON in shared
 * preferences under PromoteInfoTitle and PromoteInfo. onCreateView builds the banner section only
 * from data saved earlier, and deliverResult does not refresh the views. A banner click goes
 * through PromoteClickListener, which opens web links or handles links with the store scheme. The
 * preferences file is cleared whenever its stored MagicCode differs, both where it is read and
 * where it is written.
 */
package app.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.lorrinor.Main;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.store.StoreListFragment;
import com.lorrinor.util.Utility;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import app.json.ServerApi;
import androidx.core.content.ContextCompat;
import base.BaseFragment;
import app.config.BitmapLoadTask;
import app.net.ApiClient;
import app.net.DetailedRecord;
import app.parser.BannerSectionReader;
import app.parser.BannerSectionReader.Banner;
import app.parser.BusinessDetailReader;
import app.parser.ServerResponse;
import app.store.StoreInfoTask;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView; the app bar and scroll listeners call it to show or hide the
     * navigation.
     */
    public Main activity;
    /**
     * Sum of scroll range and vertical offset that means the app bar has moved its whole range;
     * for example, a range of 300 with an offset of -300 gives 0.
     */
    public static final int DEFAULT_OFFSET = 0;
    /**
     * Keeps the last non-null fix, so a null report from the location client leaves the earlier
     * value in place.
     */
    public Location lastLocation = null;

    /**
     * Replaced only when missing or finished; deliverResult sets it back to null.
     */
    public NearbyStoresTask nearbyTask;
    /**
     * Without a context nothing loads. A task that exists and has not finished is kept rather than
     * replaced.
     */
    public final void loadStores(Location location) {
        if (getContext() == null) return;
        if (nearbyTask == null || nearbyTask.getStatus() == AsyncTask.Status.FINISHED) {
            nearbyTask = new NearbyStoresTask(getContext());
        }
        // A handler with empty callbacks is set before each execute.
        nearbyTask.dialogHandler = new DismissListener();
        // With no location the task runs with an empty parameter array, and request then sends
        // coordinates 0.0, 0.0.
        if (location != null) {
            nearbyTask.execute(location);
        } else {
            nearbyTask.execute();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        if (context == null) return;
        final FusedLocationProviderClient fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(context);
        // Only coarse permission is checked; when it is granted, the last location is read
        // asynchronously and stores load from the success callback.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    Objects.toString(location);
                    if (location != null) {
                        lastLocation = location;
                    }
                    // loadStores runs even when no location is reported, falling back to
                    // lastLocation, which is still null on a new fragment.
                    loadStores(lastLocation);
                }
            });
        } else {
            // Asks for both location permissions with request code 1002, which
            // onRequestPermissionsResult checks. Stores load at once without coordinates instead
            // of waiting for the answer.
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
            loadStores(null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fm_service, container, false);
        // The host activity is cast to Main, and the toolbar becomes the action bar only when an
        // activity is attached.
        if ((activity = (Main)getActivity()) != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            activity.setSupportActionBar(toolbar);
            activity.setTitle(R.string.service_information);
        }
        final CollapsingToolbarLayout collapsingToolbar =
                view.findViewById(R.id.collapsing_toolbar);
        final AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // The scroll range is read once, on the first offset callback, and kept afterwards.
            public int scrollRange = -1;
            public boolean expanded = true;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) scrollRange = appBarLayout.getTotalScrollRange();
                // At the end of the range the title is set and the flag named expanded becomes
                // true; otherwise the flag is false.
                if (scrollRange + verticalOffset == DEFAULT_OFFSET) {
                    collapsingToolbar.setTitle(context.getString(R.string.service_information));
                    expanded = true;
                } else if (expanded) {
                    collapsingToolbar.setTitle(" ");
                    expanded = false;
                }
                // Navigation visibility follows the flag on every offset callback, not only when
                // the flag changes.
                activity.setNavVisible(expanded);
            }
        });

        final NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // Minimum scroll step, 5 dp converted to pixels; smaller steps leave the navigation as
            // it is.
            public final int minDelta = Utility.dpToPx(activity, 5.0F);
            @Override
            public void onScrollChange(NestedScrollView v,
                                       int scrollX,
                                       int scrollY,
                                       int oldScrollX,
                                       int oldScrollY) {
                if (Math.abs(oldScrollY - scrollY) < minDelta) return;
                // A growing scrollY, such as 100 to 140 with a 15 px threshold, passes true; a
                // shrinking one passes false.
                activity.setNavVisible(oldScrollY < scrollY);
            }
        });
        // Each category button is routed to this fragment's onClick, which maps its id to a
        // category and service items.
        bindCategoryButton(R.id.car_wash, view);
        bindCategoryButton(R.id.car_maintenance, view);
        bindCategoryButton(R.id.car_tire, view);
        bindCategoryButton(R.id.car_check, view);
        bindCategoryButton(R.id.bike_wash, view);
        bindCategoryButton(R.id.bike_maintenance, view);
        bindCategoryButton(R.id.bike_check, view);
        // The gas station and vehicle review buttons also go to onClick, but without the ripple
        // background.
        MaterialButton gas = view.findViewById(R.id.gas_station);
        gas.setOnClickListener(this);
        MaterialButton reviewButton = view.findViewById(R.id.vehicle_review);
        reviewButton.setOnClickListener(this);

        TextView promoteTitle = view.findViewById(R.id.promote_title);
        LinearLayout promoteLayout = view.findViewById(R.id.promote_info);

        SharedPreferences sp;
        if (activity == null) {
            sp = null;
        } else {
            // The file name and MODE_MULTI_PROCESS match deliverResult, which writes the data read
            // here.
            sp = activity.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
            // wipe stored preferences whose magic code does not match
            int magicCode = sp.getInt("MagicCode", 0);
            // Any stored MagicCode other than 20151110, including the default 0 of a new file,
            // clears every key and stores that code, so no older banner data survives.
            if (magicCode != 20151110) {
                SharedPreferences.Editor ed = sp.edit();
                ed.clear();
                ed.putInt("MagicCode", 20151110);
                ed.apply();
            }
        }
        ArrayList<Banner> banners = new ArrayList<>();
        if (sp != null) {
            // The JSON comes from an earlier NearbyStoresTask.deliverResult; before any successful
            // request it is absent and the section stays hidden.
            final String bannerString = sp.getString("PromoteInfo", null);
            if (bannerString != null) {
                try {
                    // Url and Type are read with getString and getInt, so a missing one throws and
                    // ends parsing, keeping only the banners read before it. Title, Description
                    // and Coveryl are checked with has because JSONObject.put drops keys whose
                    // value is null.
                    JSONArray jsonArray = new JSONArray(bannerString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Banner promote = new Banner();
                        promote.url = jsonObject.getString("Url");
                        if (jsonObject.has("Title"))
                            promote.title = jsonObject.getString("Title");
                        if (jsonObject.has("Description"))
                            promote.description = jsonObject.getString("Description");
                        if (jsonObject.has("Coveryl"))
                            promote.cover = jsonObject.getString("Coveryl");
                        promote.type = jsonObject.getInt("Type");
                        banners.add(promote);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty, missing or unreadable list hides both the title and the banner container.
        if (banners.size() == 0) {
            promoteTitle.setVisibility(View.GONE);
            promoteLayout.setVisibility(View.GONE);
        } else {
            promoteTitle.setVisibility(View.VISIBLE);
            promoteLayout.setVisibility(View.VISIBLE);
            // sp cannot be null here, since banners are only filled from it; a missing title sets
            // null text.
            promoteTitle.setText(sp.getString("PromoteInfoTitle", null));
            for (Banner banner : banners) {
                // Type 1 uses the _full layout, and every other type uses the regular one.
                View item = inflater.inflate(banner.type != 1 ?
                        R.layout.list_item_promote : R.layout.list_item_promote_full, container,
                        false);
                TextView titleView = item.findViewById(R.id.title);
                TextView descView = item.findViewById(R.id.description);
                ImageView coveryView = item.findViewById(R.id.covery);
                titleView.setText(banner.title);
                descView.setText(banner.description);
                // A banner without a cover keeps the layout's own image.
                if (banner.cover != null) {
                    // A cached bitmap is shown at once. Otherwise a placeholder is shown and a
                    // download starts, unless one for the same url is already pending.
                    Bitmap bitmap = BitmapLoadTask.getCachedBitmap(banner.cover);
                    if (bitmap != null) {
                        coveryView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        coveryView.setImageBitmap(bitmap);
                    } else {
                        coveryView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        coveryView.setImageResource(R.drawable.ic_camera_alt_black_24dp);
                        if (!BitmapLoadTask.isPending(banner.cover)) {
                            BitmapLoadTask loadTask = new BitmapLoadTask(banner.cover);
                            // The callback sets the bitmap only if the loaded url is still this
                            // banner's cover.
                            loadTask.listener = new PromoteImageCallback(banner, coveryView);
                            loadTask.start();
                        }
                    }
                }
                // Each banner gets its own listener that holds the activity and that banner.
                item.setOnClickListener(new PromoteClickListener(activity, banner));
                Utility.setRippleBackground(item);
                promoteLayout.addView(item);
            }
        }
        return view;
    }

    /**
     * Category buttons are LinearLayouts; each gets this fragment as its click listener and a
     * ripple background.
     */
    public final void bindCategoryButton(int id, View view) {
        LinearLayout button = view.findViewById(id);
        button.setOnClickListener(this);
        Utility.setRippleBackground(button);
    }

    /**
     * Fetches promotion info for a location and saves it to shared preferences. The saved data is
     * read by the next onCreateView and is not applied to the views on screen.
     */
    public final class NearbyStoresTask extends ServerAsyncTask<Location, Integer> {

        public NearbyStoresTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, Location[] param) throws ServerException {
            // An empty parameter array means no location was given, and 0.0, 0.0 is sent.
            if (param.length == 0) {
                return ServerApi.getPromoteInfo(client, 0.0, 0.0);
            }
            return ServerApi.getPromoteInfo(client, param[0].getLatitude(), param[0].getLongitude());
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse response) {
            // The base class handles the result first. nearbyTask is then cleared, so the next
            // loadStores creates a new task.
            super.deliverResult(success, response);
            nearbyTask = null;
            if (!success) return;
            // A successful response is cast to BannerSectionReader.
            BannerSectionReader promoteInfoReader = (BannerSectionReader) response;
            // When the context is gone, sp and ed stay null and nothing is saved.
            final Context context = getLiveContext();
            SharedPreferences sp;
            SharedPreferences.Editor ed = null;
            if (context == null) {
                sp = null;
            } else {
                sp = context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
                int magicCode = sp.getInt("MagicCode", 0);
                // Same MagicCode reset as in onCreateView; the editor used for the reset is
                // applied and then reused for the writes below.
                if (magicCode != 20151110) {
                    ed = sp.edit();
                    ed.clear();
                    ed.putInt("MagicCode", 20151110);
                    ed.apply();
                }
            }
            final String title = promoteInfoReader.sectionTitle;
            if (sp != null) {
                // The editor is created only when the reset did not make one; the second check
                // further down then finds it already set.
                if (ed == null) {
                    ed = sp.edit();
                }
            }
            if (ed != null) {
                // A null title removes the stored one, so onCreateView sets null text.
                if (title == null) {
                    ed.remove("PromoteInfoTitle");
                } else {
                    ed.putString("PromoteInfoTitle", title);
                }
            }
            ArrayList<Banner> bannerList = promoteInfoReader.banners;
            // A null list is stored as an empty array, which hides the section on the next
            // onCreateView.
            if (bannerList == null) bannerList = new ArrayList<>();
            if (sp != null) {
                if (ed == null) {
                    ed = sp.edit();
                }
            }
            if (ed != null) {
                JSONArray bannerArray = new JSONArray();
                try {
                    // Each banner becomes one object with the keys onCreateView reads, for example
                    // Url, Title, Description, Coveryl and Type.
                    for (Banner banner : bannerList) {
                        JSONObject bannerObject = new JSONObject();
                        bannerObject.put("Url", banner.url);
                        bannerObject.put("Title", banner.title);
                        bannerObject.put("Description", banner.description);
                        bannerObject.put("Coveryl", banner.cover);
                        bannerObject.put("Type", banner.type);
                        bannerArray.put(bannerObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ed.putString("PromoteInfo", bannerArray.toString());
            }
            if (ed != null) {
                // commit writes synchronously, unlike the apply used for the reset.
                ed.commit();
            }
        }
    }

    /**
     * Handles a banner click and, for a store link, also receives the StoreInfoTask result through
     * onResult.
     */
    public static final class PromoteClickListener implements View.OnClickListener,
            ServerAsyncTask.ResultCallback {
        public final Banner promotion;
        public final Context context;
        /**
         * The context is the Main activity passed in, and both onResult and startActivity use it.
         */
        public PromoteClickListener(Main activity, Banner promotion) {
            this.promotion = promotion;
            this.context = activity;
        }

        @Override
        public final void onResult(boolean succeed, ServerResponse response) {
            // A failed store lookup does nothing.
            if (!succeed) return;
            BusinessDetailReader businessReader = (BusinessDetailReader) response;
            DetailedRecord business = businessReader.business;
            // The store detail goes as a Parcelable under StoreInfo, with OnLineTalk false, to the
            // store_info destination of the car manager graph.
            Bundle bundle = new Bundle();
            bundle.putParcelable("StoreInfo", business);
            bundle.putBoolean("OnLineTalk", false);
            NavigationActivity.launch((Activity) context, R.navigation.car_manager_graph,
                    R.id.store_info,
                    bundle);
        }

        @Override
        public final void onClick(View view) {
            Banner banner = promotion;
            // URI.create throws IllegalArgumentException on a malformed url and
            // NullPointerException on a null one.
            URI uri = URI.create(banner.url);
            String scheme = uri.getScheme();
            String path = uri.getPath();
            HashMap<String, String> params = new HashMap<>();
            String q = uri.getQuery();
            if (q != null) {
                // The query is split by hand without decoding. For Id=12&Category=3, params holds
                // Id to 12 and Category to 3. A pair without = is skipped, a=b=c keeps only b, and
                // a later duplicate key overwrites the earlier one.
                String[] arr = q.split("&");
                for (String s : arr) {
                    String[] t = s.split("=");
                    if (t.length < 2) continue;
                    params.put(t[0], t[1]);
                }
            }
            // http and https links are handed to any activity that handles ACTION_VIEW.
            if ("https".equals(scheme) || "http".equals(scheme)) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)));
            } else if ("store".equals(scheme)) {
                // A link such as store:/store?Id=12 fetches store 12 and continues in onResult; a
                // non-numeric Id throws NumberFormatException.
                if ("/store".equals(path)) {
                    String storeId = params.get("Id");
                    if (storeId == null) return;
                    StoreInfoTask task = new StoreInfoTask(context);
                    task.callback = this;
                    task.execute(Long.parseLong(storeId));
                } else if ("/store_list".equals(path)) {
                    String categoryString = params.get("Category");
                    String serviceString = params.get("ServiceItems");
                    // Without a Category the click does nothing; without ServiceItems no filter is
                    // sent, as for the gas station button.
                    if (categoryString == null) return;
                    // For Category=3&ServiceItems=0,2 the store list opens for category 3 with
                    // items [0, 2]; a non-numeric value throws NumberFormatException.
                    int category = Integer.parseInt(categoryString);
                    ArrayList<Integer> serviceItems = null;
                    if (serviceString != null) {
                        serviceItems = new ArrayList<>();
                        for (String index : serviceString.split(",")) {
                            serviceItems.add(Integer.parseInt(index));
                        }
                    }
                    // Other schemes and paths fall through and do nothing.
                    NavigationActivity.launch((Activity) view.getContext(),
                            R.navigation.car_manager_graph,
                            R.id.store_list,
                            StoreListFragment.newInstance(category, serviceItems));
                }
            }
        }
    }

    /**
     * The vehicle_review button starts its own graph and returns; every other id opens the store
     * list.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public final void onClick(View view) {
        // store list category and service item codes passed to the store list
        ArrayList<Integer> serviceItems = null;
        // The initial 2 is never used, because every case that reaches the launch, and the
        // default, assigns category again.
        int category = 2;
        switch (view.getId()) {
            case R.id.car_wash:
                category = 2;
                serviceItems = new ArrayList<>();
                serviceItems.add(2);
                break;
            case R.id.car_maintenance:
                category = 3;
                serviceItems = new ArrayList<>();
                serviceItems.add(0);
                serviceItems.add(2);
                serviceItems.add(1000);
                serviceItems.add(1001);
                serviceItems.add(1002);
                break;
            case R.id.car_tire:
                category = 3;
                serviceItems = new ArrayList<>();
                serviceItems.add(2);
                break;
            case R.id.car_check:
                category = 3;
                serviceItems = new ArrayList<>();
                serviceItems.add(1);
                break;
            case R.id.bike_wash:
                category = 2;
                serviceItems = new ArrayList<>();
                serviceItems.add(1000);
                break;
            case R.id.bike_check:
                category = 4;
                serviceItems = new ArrayList<>();
                serviceItems.add(1);
                break;
            case R.id.bike_maintenance:
                category = 4;
                serviceItems = new ArrayList<>();
                serviceItems.add(0);
                serviceItems.add(2);
                serviceItems.add(1000);
                break;
            // The gas station leaves serviceItems null, so no item filter is sent.
            case R.id.gas_station:
                category = 5;
                break;
            case R.id.vehicle_review:
                NavigationActivity.startGraph(getActivity(), R.id.vehicle_review);
                return;
            // An id not matched above opens category 3 with no item filter.
            default:
                category = 3;
                break;
        }
        NavigationActivity.launch(getActivity(), R.navigation.car_manager_graph, R.id.store_list,
                StoreListFragment.newInstance(category, serviceItems));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 1002 is handled. An empty result or a denied first entry, which is coarse
        // location, shows a dialog saying location is off and nearby stores can't be searched.
        if (requestCode == 1002
                && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Utility.showTextDialog(getContext(), "定位功能未開啟，無法搜尋附近店家資訊。");
        }
    }
}

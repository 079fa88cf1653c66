/*
 * Builds the buy-car screen and sends its taps to other destinations through NavigationActivity.
 * onCreateView wires up four parts: a collapsing app bar that swaps the title and, under Main, the
 * bottom nav; a banner pager fed from saved preferences; and a grid whose adapter fetches listings
 * from the server as soon as it is built. The grid adapter's result callback updates firstSaleHint
 * and moreSaleButton, so onCreateView must assign those two views before it creates the adapter. A
 * grid tap hands the item id, which the adapter takes from the listing's timestamp, to
 * LorlaVoInfoLoader, and the detail screen opens with the parsed car. appContext, set in onAttach,
 * backs the sign-in dialogs and the collapsed title.
 */
package app.lorlavo.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.apg.mobile.roundtextview.RoundTextView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lorrinor.Main;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.common.BottomViewMenuScrollDownBehavior;
import navigation.MainNavigator;
import com.lorrinor.fragments.lorlaVo.LorlaVoInfoFragment;
import com.lorrinor.fragments.store.StoreListFragment;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.ExpandableHeightGridView;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.UserAccount;
import app.car.BrandModelKey;
import app.config.BitmapLoadTask;
import app.config.ConfigClient;
import app.config.RegionList;
import app.config.UnitPreference;
import app.net.CarSpecData;
import app.net.ListingSummary;
import app.parser.CarBriefListReader;
import app.parser.SaleCarDetailReader;
import app.parser.ServerResponse;
import app.lorlavo.task.LorlaVoListTask;
import app.lorlavo.task.ServerAsyncTask;

public class BuyCarFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Shown by the grid adapter only when the listing request returns an empty list, and hidden
     * otherwise.
     */
    public TextView firstSaleHint;
    public TextView moreSaleButton;
    /**
     * Host activity, cast in onCreateView. When it is null there, only the click listeners are
     * wired and the rest of the screen is left unset.
     */
    public AppCompatActivity mainActivity;
    /**
     * Set in onAttach; used for the sign-in dialogs and the collapsed toolbar title.
     */
    public Context appContext;

    /**
     * Opens the sale listing search with type as the "Type" argument. onClick passes 3 for cars
     * and the more button, 2 for motorcycles and 1 for scooters.
     */
    public final void openLorlaVoList(int type) {
        FragmentActivity activity = getActivity();

        Bundle args = new Bundle();
        args.putInt("Type", type);
        NavigationActivity.launch(activity, R.navigation.car_manager_graph, R.id.sale_car_info_search, args);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sale_car) {
            // Listing your own car requires a signed-in user, as do favorites in
            // onOptionsItemSelected. With no user, a dialog is shown and nothing opens.
            if (ConfigClient.instance.getUserInfo() == null) {
                Utility.showTextDialog(appContext, getString(R.string.please_signin));
                return;
            }

            FragmentActivity activity = getActivity();
            NavigationActivity.startGraph(activity, R.id.my_sale_car_list);
        } else if (id == R.id.sale_consultant) {
            Bundle args = StoreListFragment.newInstance(1, null);
            NavigationActivity.launch(getActivity(), R.navigation.car_manager_graph, R.id.store_list, args);
        } else if (id == R.id.more_sale_car) {
            openLorlaVoList(3);
        } else if (id == R.id.sale_car_car) {
            openLorlaVoList(3);
        } else if (id == R.id.sale_car_motorcycle) {
            openLorlaVoList(2);
        } else if (id == R.id.sale_car_scooter) {
            openLorlaVoList(1);
        }
    }

    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Removes items added earlier by the host or by other fragments, so only this screen's
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.sale_car, menu);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fm_lorlavo, container, false);

        final CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // True while the title shows. It starts true, so the first offset that is not fully
            // collapsed blanks the title once.
            public boolean state = true;
            public int scrollRange = -1;

            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total range is cached on the first callback and reused for every later
                // offset.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // AppBarLayout reports offsets from 0 when expanded down to minus the total range
                // when collapsed, so the sum is 0 only at full collapse, e.g. range 300 and offset
                // -300.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(appContext.getString(R.string.page_buy_car));
                    state = true;
                } else if (state) {
                    collapsingToolbar.setTitle(" ");
                    state = false;
                }

                // The nav is visible only while fully collapsed. It is called on every offset
                // change. Only Main has a bottom nav.
                if (mainActivity instanceof Main) {
                    ((Main) mainActivity).setNavVisible(state);
                }
            }
        });

        view.findViewById(R.id.sale_car_car).setOnClickListener(this);
        view.findViewById(R.id.sale_car_motorcycle).setOnClickListener(this);
        view.findViewById(R.id.sale_car_scooter).setOnClickListener(this);
        view.findViewById(R.id.sale_car).setOnClickListener(this);
        FancyButton fancyButton = view.findViewById(R.id.sale_consultant);
        fancyButton.setOnClickListener(this);

        mainActivity = (AppCompatActivity) getActivity();
        if (mainActivity != null) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            mainActivity.setSupportActionBar(toolbar);

            Context context = mainActivity;
            SharedPreferences setting;
            if (context == null) {
                setting = null;
            } else {
                setting = context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
                // Reset the preferences when they were not written with the current magic code
                if (setting.getInt("MagicCode", 0) != 20151110) {
                    SharedPreferences.Editor editor = setting.edit();
                    editor.clear();
                    editor.putInt("MagicCode", 20151110);
                    editor.apply();
                }
            }
            // CarDealer defaults to false, and a magic-code reset removes it, so the consultant
            // button stays hidden unless true was stored.
            boolean carDealer = setting != null && setting.getBoolean("CarDealer", false);
            fancyButton.setVisibility(carDealer ? View.VISIBLE : View.GONE);

            UserAccount info = ConfigClient.instance.getUserInfo();
            // If the account type is above 0 or ads have not expired, the button gets a scroll
            // behavior and is raised by the banner height. Otherwise the scroll view drives nav
            // visibility.
            // Only Main has the bottom nav and the ad banner, so under another host neither is set.
            if ((info != null && info.accountType > 0) || !ConfigClient.instance.isAdsExpired()) {
                if (mainActivity instanceof Main) {
                    // The cast requires the button to be a direct child of a CoordinatorLayout, or
                    // it throws ClassCastException.
                    CoordinatorLayout.LayoutParams cl = (CoordinatorLayout.LayoutParams) fancyButton.getLayoutParams();

                    BottomViewMenuScrollDownBehavior<FancyButton> behavior = new BottomViewMenuScrollDownBehavior<>((Main) mainActivity);
                    behavior.callback = new MainNavigator.MainScrollCallback((Main) mainActivity);

                    cl.setBehavior(behavior);
                    int adBannerSize = mainActivity.getResources().getDimensionPixelSize(R.dimen.ad_view_banner_height);
                    // The params belong to the view just inflated, so the banner height is added
                    // once per created view.
                    cl.bottomMargin += adBannerSize;
                }
            } else if (mainActivity instanceof Main) {
                final NestedScrollView scroll = view.findViewById(R.id.scroll_view);
                scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    // 5dp converted to pixels. Smaller scroll steps are ignored, so slight
                    // movements do not flip the nav.
                    public final int scrollThreshold = Utility.dpToPx(mainActivity, 5.0F);

                    @Override
                    public final void onScrollChange(NestedScrollView scrollView, int x, int scrollX, int oldX, int scrollY) {
                        // NestedScrollView passes (view, scrollX, scrollY, oldScrollX, oldScrollY)
                        // by position, so here scrollX holds the new vertical offset and scrollY
                        // the previous one. The nav is shown when the new offset is larger, e.g.
                        // 100 to 140, and hidden when it is smaller.
                        if (Math.abs(scrollY - scrollX) < scrollThreshold) {
                            return;
                        }

                        ((Main) mainActivity).setNavVisible(scrollY < scrollX);
                    }
                });
            }

            // Assigned before the grid adapter is created below, because the adapter's onResult
            // writes to both views.
            firstSaleHint = view.findViewById(R.id.first_sale);
            firstSaleHint.setVisibility(View.GONE);
            moreSaleButton = view.findViewById(R.id.more_sale_car);
            moreSaleButton.setOnClickListener(this);
            Utility.setRippleBackground(moreSaleButton);

            ViewPager viewPager = view.findViewById(R.id.viewPaper);
            viewPager.setAdapter(new BannerPagerAdapter(mainActivity));

            ExtensiblePageIndicator pageIndicator = view.findViewById(R.id.flexibleIndicator);
            pageIndicator.initViewPager(viewPager);

            ExpandableHeightGridView gridView = view.findViewById(R.id.grid_view);
            gridView.setOnItemClickListener(this);
            // Constructing the adapter starts the listing request; rows appear later, through its
            // onResult.
            gridView.setAdapter(new LorlaVoGridAdapter(mainActivity));
            gridView.setFocusable(false);
        }

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The id is the listing's timestamp from getItemId, which is 0 while no items are loaded.
        // Id 0 is ignored and no request is made.
        if (id != 0) {
            // Passes false for useCache, so each tap fetches fresh detail.
            LorlaVoInfoLoader sale = new LorlaVoInfoLoader(getContext(), false);
            sale.callback = new ServerAsyncTask.ResultCallback() {
                @Override
                public final void onResult(boolean result, ServerResponse responseReader) {
                    // A failed request leaves the screen unchanged and shows no message.
                    if (!result) {
                        return;
                    }

                    // The cast holds because LorlaVoInfoLoader.request returns a
                    // SaleCarDetailReader.
                    CarSpecData brief = ((SaleCarDetailReader) responseReader).car;

                    Bundle args = LorlaVoInfoFragment.newArguments(brief, true);
                    NavigationActivity.launch(getActivity(), R.navigation.car_manager_graph, R.id.sale_car_info, args);
                }
            };

            sale.execute(id);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_favorite) {
            if (ConfigClient.instance.getUserInfo() == null) {
                Utility.showTextDialog(appContext, getString(R.string.please_signin));
                return false;
            }

            FragmentActivity activity = getActivity();
            NavigationActivity.startGraph(activity, R.id.sale_favorite);
        }
        // Returns false in every case, even after opening favorites, so normal menu processing
        // continues.
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Inner class, so its getString calls go through the fragment and need it attached. items
     * stays null until the first successful response, and getCount, getItem and getItemId treat
     * null as empty.
     */
    public final class LorlaVoGridAdapter extends BaseAdapter implements ServerAsyncTask.ResultCallback, BitmapLoadTask.BitmapLoadListener {
        public final LayoutInflater inflater;
        public final DecimalFormat priceFormat;
        public ArrayList<ListingSummary> items;
        /**
         * The sale price and the distance figure are both divided by this before priceFormat
         * formats them.
         */
        public double priceDivisor;
        public final RegionList formatter;
        public int unitMode;

        /**
         * Starts the listing request as soon as the adapter is built, with this adapter as
         * callback and 1 and 10 as the task parameters.
         */
        public LorlaVoGridAdapter(AppCompatActivity context) {
            this.priceDivisor = 0;
            this.unitMode = 0;

            inflater = LayoutInflater.from(context);

            LorlaVoListTask task = new LorlaVoListTask(context, 0, -1, null);
            task.callback = this;
            task.execute(1, 10);

            formatter = new RegionList(context);
            priceFormat = new DecimalFormat(getString(R.string.sale_number_pattern));
            // Double.valueOf throws NumberFormatException if the resource text is not a number.
            // For example, with a denominator of 10000, a price of 350000 becomes 35 before
            // priceFormat is applied.
            priceDivisor = Double.valueOf(getString(R.string.sale_number_denominator));
            // unitMode 1 selects the mile branch in getView; any other value uses km.
            unitMode = new UnitPreference(context).getDistanceUnit();
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap bitmap) {
            // Any finished download redraws the whole grid, and getView then finds the bitmap in
            // BitmapLoadTask's cache.
            notifyDataSetChanged();
        }

        @Override
        public final void onResult(boolean result, ServerResponse responseReader) {
            // On failure the previous items stay, so the grid keeps what it showed before, or
            // stays empty.
            if (!result) {
                return;
            }

            CarBriefListReader reader = (CarBriefListReader) responseReader;
            items = reader.briefs;

            // An empty list shows the first-sale hint; a non-empty one hides the hint and reveals
            // the more button.
            if (items.size() == 0) {
                firstSaleHint.setVisibility(View.VISIBLE);
            } else {
                firstSaleHint.setVisibility(View.GONE);
                moreSaleButton.setVisibility(View.VISIBLE);
            }

            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The timestamp doubles as the id that onItemClick sends to LorlaVoInfoLoader as the
            // car id.
            return items == null ? 0L : items.get(position).timestamp;
        }

        @Override
        public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled cells are refilled below, so each field is set on every call to avoid
            // showing values from a previous row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_view_sale_car_info, parent, false);
            }

            convertView.setFocusable(false);

            LinearLayout imageContainer = convertView.findViewById(R.id.image_box);
            Utility.setRippleBackground(imageContainer);

            // items is non-null here because getCount returns 0 until it is set.
            ListingSummary summary = items.get(position);

            TextView title = convertView.findViewById(R.id.spec_brief);
            title.setText(summary.title);

            // The info line has three parts joined by "|": the date_for_year string filled with
            // summary.mileage, the county at views - 1, and the distance with its unit.
            StringBuilder brief = new StringBuilder(getString(R.string.date_for_year, summary.mileage));
            brief.append("|");
            brief.append(formatter.getCounty(summary.views - 1));
            brief.append("|");
            if (unitMode == 1) {
                brief.append(priceFormat.format(Utility.kilometersToMilesRounded(summary.year) / 1000 * 1000 / priceDivisor));
                brief.append(getString(R.string.mile));
            } else {
                brief.append(priceFormat.format(summary.year / 1000 * 1000 / priceDivisor));
                brief.append(getString(R.string.km));
            }

            TextView meterText = convertView.findViewById(R.id.sale_info);
            meterText.setText(brief.toString());

            double division = (summary.price / priceDivisor);
            TextView priceText = convertView.findViewById(R.id.price);
            priceText.setText(priceFormat.format(division));

            RoundTextView recommand = convertView.findViewById(R.id.vin_review_check);
            recommand.setVisibility(!summary.featured ? View.GONE : View.VISIBLE);

            ImageView image = convertView.findViewById(R.id.image);
            // brand holds the image URL. With none, a centered placeholder icon is shown and no
            // download starts.
            if (summary.brand == null) {
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(R.drawable.ic_image_black_24dp);
            } else {
                Bitmap bitmap = BitmapLoadTask.getCachedBitmap(summary.brand);
                if (bitmap != null) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bitmap);
                } else {
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    image.setImageResource(R.drawable.ic_camera_alt_black_24dp);

                    // isPending stops repeated getView calls for the same URL from starting
                    // duplicate downloads.
                    boolean jobPending = BitmapLoadTask.isPending(summary.brand);
                    if (!jobPending) {
                        BitmapLoadTask loader = new BitmapLoadTask(summary.brand);
                        loader.listener = this;
                        loader.start();
                    }
                }
            }

            TextView countText = convertView.findViewById(R.id.view_count);
            countText.setText(summary.formatCount());
            return convertView;
        }
    }

    /**
     * Banners come from the "LorlaVoCovery" preference. With none stored, a single default image
     * is shown.
     */
    public static final class BannerPagerAdapter extends PagerAdapter implements ServerAsyncTask.ResultCallback, BitmapLoadTask.BitmapLoadListener {
        public final LayoutInflater inflater;
        /**
         * The single fallback image. getCount uses its length when no banners are configured, so
         * position is then always 0.
         */
        public final int[] defaultImages = new int[]{R.mipmap.findcar_default_pic};
        public final ArrayList<BrandModelKey> bannerItems;
        /**
         * Page views waiting for a banner image, keyed by URL. An entry is added only when
         * instantiateItem starts the download, and is removed when a bitmap arrives.
         */
        public final HashMap<String, View> pendingViews = new HashMap<>();
        /**
         * Views whose image has arrived. getItemPosition reports each one once as POSITION_NONE,
         * so ViewPager destroys and recreates that page, which then finds the cached bitmap.
         */
        public final HashSet<View> recycledViews = new HashSet<>();

        public BannerPagerAdapter(AppCompatActivity context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            SharedPreferences setting = context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS);
            // Reset the preferences when they were not written with the current magic code
            if (setting.getInt("MagicCode", 0) != 20151110) {
                SharedPreferences.Editor editor = setting.edit();
                editor.clear();
                editor.putInt("MagicCode", 20151110);
                editor.apply();
            }
            ArrayList<BrandModelKey> list = new ArrayList<>();

            // Banners are read only here, so a later change to the preference does not reach this
            // adapter.
            String bannerConfigs = setting.getString("LorlaVoCovery", null);
            if (bannerConfigs != null) {
                try {
                    JSONArray array = new JSONArray(bannerConfigs);
                    // Each element needs string fields Url and Link. A missing field throws, which
                    // ends the loop but keeps the banners parsed before it; a bad third element,
                    // for example, leaves two.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        BrandModelKey item = new BrandModelKey();
                        item.brand = obj.getString("Url");
                        item.model = obj.getString("Link");

                        list.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            bannerItems = list;
        }

        @Override
        public final int getCount() {
            if (bannerItems == null || bannerItems.size() <= 0) {
                return defaultImages.length;
            }
            return bannerItems.size();

        }

        @Override
        public final int getItemPosition(Object object) {
            Objects.toString(object);

            // A stored view yields POSITION_NONE only once, since it is removed from the set on
            // the way.
            if (object instanceof View && recycledViews.contains(object)) {
                recycledViews.remove(object);
                return POSITION_NONE;
            }

            return POSITION_UNCHANGED;
        }

        @Override
        public final boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.list_item_image, container, false);
            ImageView image = view.findViewById(R.id.image);

            if (bannerItems == null || bannerItems.size() == 0) {
                image.setImageResource(defaultImages[position]);
                image.setOnClickListener(new BannerClickListener(""));
            } else {
                BrandModelKey item = bannerItems.get(position);
                // The URL in brand is the cache key here and the lookup key in onBitmapLoaded.
                Bitmap bitmap = BitmapLoadTask.getCachedBitmap(item.brand);
                if (bitmap != null) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bitmap);
                } else {
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    image.setImageResource(R.mipmap.findcar_default_pic);

                    boolean jobPending = BitmapLoadTask.isPending(item.brand);
                    if (!jobPending) {
                        BitmapLoadTask loader = new BitmapLoadTask(item.brand);
                        loader.listener = this;
                        loader.start();

                        // Registered only when this call starts the download, so onBitmapLoaded
                        // can find the page by URL.
                        pendingViews.put(item.brand, view);
                    }
                }

                image.setOnClickListener(new BannerClickListener(item.model));
            }

            // ViewPager requires the page to be added to the container here, and the returned view
            // is the key that isViewFromObject compares.
            container.addView(view);
            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (object instanceof ImageView) {
                recycledViews.remove(object);
            }
        }

        @Override
        public final void onResult(boolean result, ServerResponse responseReader) {
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap bitmap) {
            View view = pendingViews.get(url);
            // There is nothing to refresh when the download failed or no page is waiting for this
            // URL.
            boolean jobPending = bitmap == null || view == null;
            if (jobPending) {
                return;
            }

            pendingViews.remove(url);

            // Marks the page stale. notifyDataSetChanged makes ViewPager call getItemPosition,
            // which rebuilds the page with the bitmap.
            recycledViews.add(view);
            notifyDataSetChanged();
        }
    }

    public static final class BannerClickListener implements View.OnClickListener {
        public BannerClickListener(String link) {
        }

        @Override
        public final void onClick(View v) {
        }
    }
}

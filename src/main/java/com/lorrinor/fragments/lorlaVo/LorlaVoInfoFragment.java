/*
 * Shows the detail screen for one listed vehicle passed in as a parcel. The screen has image
 * slides with a page counter, specs in the user's distance, volume and economy units, an equipment
 * table, component-life bars, owner and contact details, and a yearly efficiency chart. onCreate
 * reads the arguments, and onCreateView then fills the views from lorlaVo in one pass. Later, the
 * year spinner's onItemSelected rebuilds the chart through convertForChart. onClick routes taps to
 * navigation, phone dialling once permission is held, or server tasks for favorites and chat.
 * appBarExpanded is saved in onStop and reapplied in onResume.
 */
package com.lorrinor.fragments.lorlaVo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.datasets.CarInfo;
import com.lorrinor.fragments.vehicle.VehicleReviewDetailFragment;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.BadgeTextView;
import com.lorrinor.widget.IconButton;
import com.lorrinor.widget.InfoBox;

import app.account.ServiceReminder;
import app.account.UserAccount;
import app.adapter.SaleImagePagerAdapter;
import base.BaseFragment;
import app.brand.BrandLookup;
import app.config.BitmapLoadTask;
import app.config.ComponentIcons;
import app.config.ConfigClient;
import app.config.EquipmentCatalog;
import app.config.RegionList;
import app.config.UnitPreference;
import app.json.ServerApi;
import androidx.core.content.ContextCompat;
import app.net.ApiClient;
import app.net.CarSpecData;
import app.net.ImageAttachment;
import app.parser.ServerResponse;
import app.lorlavo.callbacks.SendMessageCallback;
import app.lorlavo.callbacks.ToggleCallback;
import app.lorlavo.callbacks.ValueComparator;
import app.lorlavo.task.MultiRequestTask;
import app.lorlavo.task.ServerAsyncTask;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import com.lorrinor.server.ServerException;

/**
 * Implements the pager, click and item-selected listeners itself, so the image pager, each
 * clickable view set up in onCreateView and the year spinner all call back into this one instance
 * and share its fields.
 */
public class LorlaVoInfoFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    public static final int DEFAULT_MODE = 0;

    /**
     * The vehicle being shown. It is set from the arguments in onCreate and read by nearly every
     * method here, each of which dereferences it without a null check.
     */
    public CarSpecData lorlaVo;
    public ViewPager viewPager;
    public SaleImagePagerAdapter imageAdapter;
    /**
     * Shows "current/total" for the image pager. It is set once in onCreateView and then updated
     * by onPageSelected.
     */
    public BadgeTextView pageIndicator;
    /**
     * Configured once in onCreateView. Its data is replaced in onItemSelected, or cleared there,
     * each time a year is chosen.
     */
    public CombinedChart chart;
    public BrandLookup brandFormatter;
    public UnitPreference unitSettings;
    /**
     * Created in onCreateView for the owner's region label and used again in onClick to build the
     * address passed to the map screen.
     */
    public RegionList addressFormatter;
    public IconButton favoriteButton;
    /**
     * Copied from carInfo.isEV() in onCreate. It chooses the energy titles in onCreateView and
     * onItemSelected, and the EV branch of convertForChart.
     */
    public boolean isElectric = false;
    /**
     * Read from the OnLineTalk argument. Together with summary.createdTime being 0, it decides
     * whether the online message button is enabled.
     */
    public boolean onlineTalk = true;
    /**
     * Groups thousands and drops the fraction. For example, 123456 becomes "123,456" in a locale
     * that uses commas.
     */
    public final DecimalFormat wholeNumberFormat = new DecimalFormat("###,###,###");
    /**
     * Keeps at most three fraction digits and drops trailing zeros. For example, 75.5 stays
     * "75.5", 2.0 becomes "2" and 1.23456 becomes "1.235".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#.###");

    /**
     * Packs the car and the online flag under the same keys that onCreate reads back, so the key
     * strings in both places must match.
     */
    public static Bundle newArguments(CarSpecData car, boolean onLine) {
        Bundle args = new Bundle();
        args.putParcelable("LorlaVoInfo", car);
        args.putBoolean("OnLineTalk", onLine);
        return args;
    }

    /**
     * Background request that sets or clears the favorite mark for one car id. The wanted state
     * arrives as the first argument passed to execute.
     */
    public static final class FavoriteTask extends ServerAsyncTask<Boolean, Integer> {
        public long carId = 0L;

        public FavoriteTask(Context owner, long carId) {
            super(owner);
            this.carId = carId;
        }

        /**
         * Reads only args[0], so execute must be given at least one non-null Boolean, or the array
         * access or unboxing throws.
         */
        @Override
        public final ServerResponse request(ApiClient api, Boolean[] args) throws ServerException {
            boolean favorite = args[0];
            return ServerApi.setFavorite(carId, api, favorite);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments from newArguments are required, because lorlaVo is dereferenced right
            // after this block.
            lorlaVo = args.getParcelable("LorlaVoInfo");
            onlineTalk = args.getBoolean("OnLineTalk");
        }
        isElectric = lorlaVo.carInfo.isEV();
        // Both helpers are built with the fragment's context, which is available because a
        // fragment is attached before onCreate runs.
        brandFormatter = new BrandLookup(getContext());
        unitSettings = new UnitPreference(getContext());
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;
        // Runs on every resume and installs the layout's own toolbar as the support action bar
        // with an up arrow. It relies on onCreateView having returned a view.
        activity.setSupportActionBar((Toolbar) getView().findViewById(R.id.custom_toolbar));
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Restore previous appbar state
        AppBarLayout appBar = getView().findViewById(R.id.appbar);
        // Applies the state recorded by onStop without animation, so returning to this screen
        // keeps the bar collapsed or expanded as it was left.
        appBar.setExpanded(appBarExpanded, false);
        // Hides the navigation activity's toolbar while this screen is visible. onStop shows it
        // again.
        NavigationActivity.setToolbarHidden(getActivity(), true, false);
    }

    /**
     * Starts true, so the first resume shows the app bar expanded. onStop overwrites it each time
     * the fragment stops.
     */
    public boolean appBarExpanded = true;

    @Override
    public final void onStop() {
        super.onStop();
        AppBarLayout appBar = getView().findViewById(R.id.appbar);
        // The bar counts as expanded when its bottom equals its height, meaning its top offset is
        // 0. For example, height 600 and bottom 600 give true, while bottom 400 after a 200-pixel
        // scroll gives false.
        appBarExpanded = appBar.getHeight() - appBar.getBottom() == 0;
        // Undoes the hiding done in onResume, so other screens get the activity toolbar back.
        NavigationActivity.setToolbarHidden(getActivity(), false, false);
    }

    // 绑定fragment一些原本xml中设置的事情
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole screen once from lorlaVo. After this, only the page counter, the chart,
        // the avatar and the favorite icon change.
        View view = inflater.inflate(R.layout.fm_lorlavo_info, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Without an activity, the bare inflated view is returned and the pager, chart, indicator
        // and other view fields stay unset.
        if (activity == null) return view;

        // Set image slides
        viewPager = view.findViewById(R.id.viewPaper);
        ArrayList<String> imageUrls = new ArrayList<>();
        // Each attachment contributes its file path, and the pager shows the images in list order.
        for (ImageAttachment image : lorlaVo.images) {
            imageUrls.add(image.getFilePath());
        }
        imageAdapter = new SaleImagePagerAdapter(activity, imageUrls);
        viewPager.setAdapter(imageAdapter);
        viewPager.addOnPageChangeListener(this);

        // Set image counter
        pageIndicator = view.findViewById(R.id.page_indicator);
        // An empty image list shows 0/0. Otherwise the counter starts on page 1 of the adapter's
        // count, so 4 images give "1/4".
        if (lorlaVo.images.size() == 0) {
            pageIndicator.setText("0/0");
        } else {
            pageIndicator.setText("1/" + imageAdapter.getCount());
        }

        // 当AppBar滑动到最下方时候改变其title
        final CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        // Switches the collapsing toolbar title as the app bar scrolls. isShow and scrollRange are
        // kept per listener instance.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public boolean isShow = true;
            public int scrollRange = -1;

            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total scroll range is read on the first callback and then cached.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 down to minus the range, so the sum is 0 only when
                // the bar is fully collapsed. For example, range 500 and offset -500 set the title
                // to "year model". Any other offset blanks the title with a single space once, and
                // isShow prevents repeated calls.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(lorlaVo.carInfo.year + " " + lorlaVo.carInfo.model);
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });

        // 原生广告
        TemplateView ad = view.findViewById(R.id.ad_temp);
        // The native ad is hidden for a signed-in account whose type is above 0, or when
        // isAdsExpired returns false. Only in the remaining case is a request sent, with the
        // loaded ad passed to the template view.
        UserAccount account = ConfigClient.instance.getUserInfo();
        if (account != null && account.accountType > 0) {
            ad.setVisibility(View.GONE);
        } else if (!ConfigClient.instance.isAdsExpired()) {
            ad.setVisibility(View.GONE);
        } else {
            AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                    .forNativeAd(ad::setNativeAd).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }

        // Text views
        // Title
        TextView title = view.findViewById(R.id.title);
        // The title is shown only when it is non-null and non-empty.
        if (lorlaVo.title == null || lorlaVo.title.isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(lorlaVo.title);
        }

        // Car model & position
        CarInfo model = lorlaVo.carInfo;
        TextView modelView = view.findViewById(R.id.brand);
        // The brand is stored as a code and turned into a display name by BrandLookup.
        modelView.setText(brandFormatter.getName(model.brand));
        modelView = view.findViewById(R.id.car_model);
        modelView.setText(model.year + " " + model.model);
        modelView = view.findViewById(R.id.car_variant);
        modelView.setText(model.variant);

        // Car price(for vehicle trade)
        TextView saleNumber = view.findViewById(R.id.price);
        // Both the number pattern and the divisor come from string resources and are read each
        // time the view is created.
        DecimalFormat numberFormatter = new DecimalFormat(getString(R.string.sale_number_pattern));
        double denominator = Double.valueOf(getString(R.string.sale_number_denominator));
        // The displayed price is the stored price divided by a denominator taken from string resources and
        // then formatted with a pattern from resources. For example, 1250000 / 10000 gives 125.
        // The denominator string must parse as a double, or Double.valueOf throws.
        double priceValue = lorlaVo.price / denominator;
        saleNumber.setText(numberFormatter.format(priceValue));

        // Vehicle review
        view.findViewById(R.id.vin_review_check).setVisibility(
                lorlaVo.reviewStatus == 3 ?
                        View.VISIBLE : View.GONE
        );
        // The review check mark above is shown only when reviewStatus is exactly 3. The review
        // row, however, opens the detail screen through onClick whatever the status.
        view.findViewById(R.id.vehicle_review).setOnClickListener(this);

        // Car odometer, plate/manufactureDate, owner/note
        TextView odometerLabel = view.findViewById(R.id.odometer_label);
        TextView odometerView = view.findViewById(R.id.odometer);
        // Distance unit 0 shows the stored odometer as kilometres. Any other unit converts
        // it to rounded miles.
        if (unitSettings.getDistanceUnit() == 0) {
            odometerView.setText(wholeNumberFormat.format(lorlaVo.odometer));
            odometerLabel.setText(R.string.odometer_hint_km);
        } else {
            odometerView.setText(wholeNumberFormat.format(Utility.kilometersToMilesRounded(lorlaVo.odometer)));
            odometerLabel.setText(R.string.odometer_hint_mile);
        }
        TextView plateView = view.findViewById(R.id.plate);
        plateView.setText(lorlaVo.plate);
        TextView manufactureView = view.findViewById(R.id.date_of_manufacture);
        // Only null shows the dash placeholder. An empty string is set as it is and shows blank.
        if (lorlaVo.manufactureDate != null) manufactureView.setText(lorlaVo.manufactureDate);
        else manufactureView.setText("---");

        TextView transmission = view.findViewById(R.id.transmission);
        // A type above 1 selects the car list, and anything else selects the motorcycle list.
        // transmission is a 1-based index into that list, so 0 or a value past the end throws.
        String[] transmissionTypes = model.type > 1 ? //MC or Vehicle?
                getResources().getStringArray(R.array.car_transmission) :
                getResources().getStringArray(R.array.motorcycle_transmission);
        transmission.setText(transmissionTypes[lorlaVo.transmission - 1]);

        TextView ridership = view.findViewById(R.id.ridership);
        // The ridership value is shown as a plain integer with no unit or formatting.
        ridership.setText(String.valueOf(lorlaVo.ridership));

        TextView colorView = view.findViewById(R.id.color);
        // Only positive colorId values index the colour array, so entry 0 is never shown.
        // Otherwise the color text is shown in its place.
        if (lorlaVo.colorId > 0) {
            final String[] colors = getResources().getStringArray(R.array.vehicle_color);
            colorView.setText(colors[lorlaVo.colorId]);
        } else colorView.setText(lorlaVo.color);

        // Car type, fuel type, displacement(capacity and unit)
        TextView fuelCapacityLabel = view.findViewById(R.id.car_fuelcapacity_label);
        TextView fuelCapacityUnit = view.findViewById(R.id.fuelcapacity);
        TextView modelType = view.findViewById(R.id.car_type);
        // The type and fuel codes are turned into display names by ComponentIcons.
        modelType.setText(ComponentIcons.getTypeName(model.type));
        TextView modelFuel = view.findViewById(R.id.car_fuel);
        modelFuel.setText(ComponentIcons.getFuelName(model.fuel));
        TextView modelDis = view.findViewById(R.id.car_displacement);
        TextView modelDisLabel = view.findViewById(R.id.car_displacement_label);
        // For an EV, the displacement row becomes range and the fuel capacity row becomes battery
        // capacity. displacement is then treated as a distance in km and fuelCapacity as kWh.
        if (model.isEV()) {
            modelDisLabel.setText(R.string.range);
            if (unitSettings.getDistanceUnit() == 0) {
                // Kilometres are rounded to a whole number, so 402.6 gives 403. Miles go through
                // kilometersToMiles unrounded, and the string resource formats them.
                modelDis.setText(getString(R.string.distance_km,
                        Math.round(model.displacement)));
            } else {
                modelDis.setText(getString(R.string.distance_mile,
                        Utility.kilometersToMiles(model.displacement)));
            }
            fuelCapacityLabel.setText(R.string.battery_capacity);
            fuelCapacityUnit.setText(new StringBuilder()
                    .append(decimalFormat.format(model.fuelCapacity)).append("kWh"));
        } else {
            modelDisLabel.setText(R.string.car_displacement);
            // Non-EV displacement is shown in cc with thousands grouping. For example, 1998 gives
            // "1,998cc".
            modelDis.setText(new StringBuilder()
                    .append(wholeNumberFormat.format(model.displacement)).append("cc"));

            fuelCapacityLabel.setText(R.string.car_fuel_capacity);
            StringBuilder fuelUnitText = new StringBuilder();
            // Volume unit 1 converts litres to US gallons and 2 to UK gallons. Every other value,
            // including 0, keeps litres through the default branch.
            switch (unitSettings.getVolumeUnit()) {
                default:
                    fuelUnitText.append(decimalFormat.format(model.fuelCapacity));
                    fuelUnitText.append(view.getContext().getString(R.string.liter));
                    break;
                case 1:
                    fuelUnitText.append(decimalFormat.format(Utility.gallonsUsFromLiters(model.fuelCapacity)));
                    fuelUnitText.append(view.getContext().getString(R.string.gallon_us));
                    break;
                case 2:
                    fuelUnitText.append(decimalFormat.format(Utility.gallonsUkFromLiters(model.fuelCapacity)));
                    fuelUnitText.append(view.getContext().getString(R.string.gallon_uk));
                    break;
            }
            fuelCapacityUnit.setText(fuelUnitText.toString());
        }

        // Car max horsepower
        TextView maxPowerView = view.findViewById(R.id.horsepower);
        // Horsepower uses the three-decimal format, so 150.0 shows as "150hp".
        maxPowerView.setText(new StringBuilder().append(decimalFormat.format(model.horsepower)).append("hp"));


        // Car equips
        LinearLayout equips = view.findViewById(R.id.equips);

        TextView equipTitle = view.findViewById(R.id.equip_title);
        // The count in the title is the number of tags on the car, not the number of catalog items
        // listed below it.
        equipTitle.setText(getString(R.string.num_of_equip, lorlaVo.tags.size()));

        Context context = view.getContext();
        new EquipmentCatalog(context);//Initiate Static map first
        int orange = ContextCompat.getColor(context, R.color.orange);
        int gray = ContextCompat.getColor(context, R.color.gray);
        // Groups are keyed by vehicle type. A type with no entry gets an empty list, so no
        // equipment tables are added.
        ArrayList<EquipmentCatalog.EquipmentGroup> equipGroups = EquipmentCatalog.equipmentsByCategory.get(model.type);
        for (EquipmentCatalog.EquipmentGroup group : equipGroups == null
                ? new ArrayList<EquipmentCatalog.EquipmentGroup>() : equipGroups) {
            // Inflated against the container only for layout parameters. Each table is attached by
            // hand at the end of the loop.
            View items = inflater.inflate(R.layout.list_item_equip_table, container, false);
            TextView equipType = items.findViewById(R.id.title);
            equipType.setText(group.name);
            LinearLayout table = items.findViewById(R.id.table);
            // Add rows, two items per row
            for (int i = 0; i < (group.items.size() + 1) / 2; i++) {
                View row = inflater.inflate(R.layout.list_item_equip_items, container, false);
                // Left
                int index = i * 2;
                if (index < group.items.size()) {
                    EquipmentCatalog.EquipmentItem itemL = group.items.get(index);
                    TextView left = row.findViewById(R.id.left);
                    // An item is marked installed when its id is in lorlaVo.tags. The title count
                    // above uses the size of the same list.
                    if (lorlaVo.tags.contains(itemL.id)) {
                        // The tick and cross marks are prefixed to the name, so installed and
                        // absent items differ in both symbol and colour.
                        left.setText("\u2713" + itemL.name);
                        left.setTextColor(orange); // Orange as installed
                    } else {
                        left.setText("\u2717" + itemL.name);
                        left.setTextColor(gray); // Gray as absent
                    }
                }
                // Right
                index = i * 2 + 1;
                if (index < group.items.size()) {
                    EquipmentCatalog.EquipmentItem itemR = group.items.get(index);
                    TextView right = row.findViewById(R.id.right);
                    if (lorlaVo.tags.contains(itemR.id)) {
                        right.setText("\u2713" + itemR.name);
                        right.setTextColor(orange); // Orange as installed
                    } else {
                        right.setText("\u2717" + itemR.name);
                        right.setTextColor(gray); // Gray as absent
                    }
                }
                // Add to table
                table.addView(row);
            }
            equips.addView(items);
        }

        // Car Feature
        TextView regionView = view.findViewById(R.id.feature);
        // The feature text is set as stored, with no formatting.
        regionView.setText(lorlaVo.feature);

        // Fuel records depend on method
        TextView label = view.findViewById(R.id.fuel_records_label);
        // The record label is chosen by the same isEV check used for the specs above, so EVs read
        // as charge records.
        if (model.isEV()) {
            label.setText(R.string.charge_records);
        } else {
            label.setText(R.string.fuel_records);
        }
        TextView value = view.findViewById(R.id.fuel_records);
        // Each summary count is written as a plain integer string into its own row.
        value.setText(String.valueOf(lorlaVo.pageSize));

        // Car summary(expense, maintenance, photos)
        value = view.findViewById(R.id.expense_records);
        value.setText(String.valueOf(lorlaVo.sortOrder));
        value = view.findViewById(R.id.maintenance_records);
        value.setText(String.valueOf(lorlaVo.pageIndex));
        value = view.findViewById(R.id.photo_records);
        value.setText(String.valueOf(lorlaVo.revision));

        // Get a list of years containing effective recording or current year
        List<Integer> recordYears = new ArrayList<>();
        // The years are the map's keys read by index and then reversed, so keys stored in
        // ascending order come out newest first in the spinner.
        for (int i = 0; i < lorlaVo.coordinatesBySet.size(); i++) {
            recordYears.add(lorlaVo.coordinatesBySet.keyAt(i));
        }
        Collections.reverse(recordYears);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // When the current year has no data it is put in front, so the spinner always has at least
        // one entry. Choosing that year then clears the chart in onItemSelected.
        if (!recordYears.contains(currentYear)) {
            recordYears.add(0, currentYear);
        }

        // Economy & Charts
        TextView economyInfoTitle = view.findViewById(R.id.fuel_economy_info_label);
        TextView economyTitle = view.findViewById(R.id.yearly_analytics_label);
        Spinner yearSpinner = view.findViewById(R.id.year_spinner);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, recordYears);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapter);
        // Registering here lets the spinner's first selection reach onItemSelected, which draws
        // the chart for the leading year.
        yearSpinner.setOnItemSelectedListener(this);

        chart = view.findViewById(R.id.chart);
        chart.setDescription(null); // 表格描述
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(true);
        chart.setDrawBarShadow(false);

        // Touch, drag and scale are all off, so the chart is display only.
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false); // 是否可以拖拽
        chart.setScaleEnabled(false);// 是否可以缩放

        // 图层绘制顺序
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE,
                CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        // 右侧y轴构造
        YAxis rightYAxis = chart.getAxisRight();
        // The right axis is hidden entirely. Every data set in onItemSelected depends on the left
        // axis.
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setDrawAxisLine(false);
        rightYAxis.setDrawLabels(false);
        rightYAxis.setDrawTitle(false);

        // 左侧y轴构造
        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setDrawGridLines(false);

        leftYAxis.setTextSize(12f);
        leftYAxis.setTitleColor(Color.BLACK);
        Resources res = getResources();
        // An EV uses the first energy efficiency title. Otherwise the economy type indexes the
        // unit titles and falls back to entry 0 when it is past the end; for example, type 9 with
        // 9 titles uses entry 0.
        if (isElectric) {
            economyInfoTitle.setText(R.string.charge_efficiency_info);
            economyTitle.setText(R.string.yearly_energy_analytics);
            leftYAxis.setTitle(res.getStringArray(R.array.energy_efficiency)[0]);
        } else {
            economyInfoTitle.setText(R.string.fuel_efficiency_info);
            economyTitle.setText(R.string.yearly_fuel_analytics);
            String[] economyUnits = res.getStringArray(R.array.fuel_efficiency_unit);
            int economyType = unitSettings.getFuelEconomyType();
            if (economyType < economyUnits.length) {
                leftYAxis.setTitle(economyUnits[economyType]);
            } else leftYAxis.setTitle(economyUnits[0]);
        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false); // 是否绘制网格线
        xAxis.setTitleSize(12f);
        xAxis.setTitleColor(Color.BLACK);
        xAxis.setTitle(getString(R.string.month));


        // Fuel Records info(Sum type)
        InfoBox avgEconomy = view.findViewById(R.id.avg_economy);
        // Each InfoBox is given the EV flag and its relevant unit setting before its show call
        // receives the value from lorlaVo.transform.
        avgEconomy.setEV(isElectric);
        avgEconomy.setEconomyType(unitSettings.getFuelEconomyType());
        avgEconomy.showEfficiency(lorlaVo.transform.economy);
        InfoBox monthConsumption = view.findViewById(R.id.this_month_consumption);
        monthConsumption.setEV(isElectric);
        monthConsumption.setVolumeUnit(unitSettings.getVolumeUnit());
        monthConsumption.showMonthConsumption(lorlaVo.transform.monthConsumption);
        InfoBox monthAvgCost = view.findViewById(R.id.this_month_avg_cost);
        monthAvgCost.setEV(isElectric);
        monthAvgCost.setDistanceUnit(unitSettings.getDistanceUnit());
        // Only this box has its title set in code, from a string resource.
        monthAvgCost.titleView.setText(monthAvgCost.getContext().getString(R.string.this_month_avg_cost));
        monthAvgCost.showAverageCost(lorlaVo.transform.monthAvgCost);
        InfoBox monthQuantity = view.findViewById(R.id.this_month_quantity);
        monthQuantity.setEV(isElectric);
        monthQuantity.setVolumeUnit(unitSettings.getVolumeUnit());
        monthQuantity.showMonthQuantity(lorlaVo.transform.monthQuantity);
        InfoBox totalQuantity = view.findViewById(R.id.total_quantity);
        totalQuantity.setEV(isElectric);
        totalQuantity.setVolumeUnit(unitSettings.getVolumeUnit());
        totalQuantity.showTotalQuantity(lorlaVo.transform.quantity);

        // Fuel Records info(Average type)
        InfoBox lastEconomy = view.findViewById(R.id.last_economy);
        lastEconomy.setEV(isElectric);
        lastEconomy.setEconomyType(unitSettings.getFuelEconomyType());
        lastEconomy.showLastEconomy(lorlaVo.transform.lastEconomy);
        InfoBox lastConsumption = view.findViewById(R.id.last_consumption);
        lastConsumption.setEV(isElectric);
        lastConsumption.setVolumeUnit(unitSettings.getVolumeUnit());
        lastConsumption.showLastConsumption(lorlaVo.transform.lastConsumption);
        InfoBox lastAvgCost = view.findViewById(R.id.last_avg_cost);
        lastAvgCost.setEV(isElectric);
        lastAvgCost.setDistanceUnit(unitSettings.getDistanceUnit());
        lastAvgCost.showLastAverageCost(lorlaVo.transform.lastAvgCost);

        // Component Lifetime
        LinearLayout parts = view.findViewById(R.id.components);

        // With no reminders, a placeholder row is shown. Otherwise each reminder gets its
        // remaining percentages computed, the list is sorted, and one row is added per reminder.
        if (lorlaVo.priceHistory.size() == 0) {
            View item = inflater.inflate(R.layout.list_item_no_any_component, container, false);
            item.setBackgroundResource(android.R.color.transparent);
            parts.addView(item);
        } else {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // Months are counted from year and month only, ignoring days. For example, a label in
            // year Y at month index 10, with the current date in year Y+1 at month index 1, gives
            // 12 + (1 − 10) = 3.
            Calendar current = Calendar.getInstance(), magicalDate = Calendar.getInstance();
            try {
                for (ServiceReminder part : lorlaVo.priceHistory) {
                    // A label that does not match yyyy-MM-dd HH:mm throws and jumps to the catch.
                    // The sort and both loops then stop, so no component rows are added at all.
                    magicalDate.setTime(dateFormatter.parse(part.label));
                    int months = (current.get(Calendar.YEAR) - magicalDate.get(Calendar.YEAR)) * 12 +
                            (current.get(Calendar.MONTH) - magicalDate.get(Calendar.MONTH));
                    // Kilometres driven since the reminder was recorded, taken against the car's
                    // current odometer.
                    int distance = lorlaVo.odometer - part.distanceKm;

                    // Each percentage is set only when its limit is above 0. For example, lifeTime
                    // 24 after 6 months gives (24 − 6) / 24 × 100 = 75. validDistance 10000 after
                    // 12000 km gives −20, so overdue parts go negative.
                    if (part.lifeTime > 0)
                        part.dateRemaining = (float) (part.lifeTime - months)
                                / part.lifeTime * 100f;
                    if (part.validDistance > 0)
                        part.odometerRemaining = (float) (part.validDistance - distance)
                                / part.validDistance * 100f;
                    // Every reminder is given the current distance unit, which its describe
                    // methods receive through the part itself.
                    part.unit = unitSettings.getDistanceUnit();// Warning the unit settings
                }
                // Sorting happens after the percentages are filled in, so ValueComparator can
                // order the rows by those values.
                Collections.sort(lorlaVo.priceHistory, new ValueComparator());
                for (ServiceReminder part : lorlaVo.priceHistory) {
                    // 获取item
                    View item = inflater.inflate(R.layout.list_item_component_life, container, false);
                    item.setBackgroundResource(android.R.color.transparent);
                    // The arrow icon is hidden on every row because these rows are not tappable
                    // here.
                    ImageView opIcon = item.findViewById(R.id.right_arrow); // 右箭头图标
                    opIcon.setVisibility(View.GONE); // 全都没有该图标

                    //获取视图
                    ImageView iconView = item.findViewById(R.id.icon);
                    TextView nameView = item.findViewById(R.id.name);
                    TextView maxView = item.findViewById(R.id.maxvalue);
                    TextView restView = item.findViewById(R.id.restvalue);
                    ProgressBar progress = item.findViewById(R.id.lifetime);

                    // 设置数据以显示
                    iconView.setImageResource(ComponentIcons.getItemIcon(part.property));
                    nameView.setText(part.name);
                    maxView.setText(part.describeNext(getContext()));
                    restView.setText(part.describeRemaining(getContext()));

                    // 获取剩余寿命
                    float remain = part.getLowestRemaining();

                    // 滚动条颜色
                    Drawable progressBar;
                    if (remain <= 0) {
                        progressBar = getResources().getDrawable(R.drawable.progress_horizontal_die);
                    } else if (remain < 15) {
                        progressBar = getResources().getDrawable(R.drawable.progress_horizontal_danger);
                    } else if (remain < 35) {
                        progressBar = getResources().getDrawable(R.drawable.progress_horizontal_warning);
                    } else {
                        progressBar = getResources().getDrawable(R.drawable.progress_horizontal_normal);
                    }
                    progress.setProgressDrawable(progressBar);

                    // Calculate current progress
                    {
                        // With only a date limit or only a distance limit, that percentage is
                        // shown alone. With both, the lower value is the primary progress and the
                        // other the secondary; for example, 40 by distance and 75 by date give 40
                        // over 75. The int cast truncates, so 75.9 shows as 75.
                        if (part.validDistance == 0) {
                            progress.setProgress((int) part.dateRemaining);
                            progress.setSecondaryProgress(0);
                        } else if (part.lifeTime == 0) {
                            progress.setProgress((int) part.odometerRemaining);
                            progress.setSecondaryProgress(0);
                        } else {
                            if (part.odometerRemaining < part.dateRemaining) {
                                progress.setProgress((int) part.odometerRemaining);
                                progress.setSecondaryProgress((int) part.dateRemaining);
                            } else {
                                progress.setProgress((int) part.dateRemaining);
                                progress.setSecondaryProgress((int) part.odometerRemaining);
                            }
                        }
                    }
                    // Requests a redraw so that the new drawable and progress values appear.
                    progress.postInvalidate();
                    parts.addView(item);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Sale summary(user info & counts)
        CarSpecData.Attachment user = lorlaVo.summary;
        TextView nickname = view.findViewById(R.id.nickname);
        nickname.setText(user.fileName);
        TextView levelView = view.findViewById(R.id.level);
        levelView.setText(String.valueOf(Utility.computeLevel(user.width)));
        TextView expText = view.findViewById(R.id.experience);
        expText.setText(String.valueOf(user.width));
        TextView reputationText = view.findViewById(R.id.reputation);
        reputationText.setText(String.valueOf(user.height));

        // Load user avatar from server
        if (user.mimeType != null) {
            // The same suffixed string is used as the cache key, the pending check and the load
            // key, so all three lookups agree.
            String avatar = user.mimeType + "?S=0";
            ImageView faceView = view.findViewById(R.id.avatar);
            Bitmap faceBitmap = BitmapLoadTask.getCachedBitmap(avatar);
            // A cached bitmap shows at once. Otherwise a load starts only if none is pending for
            // that key, and AvatarCallback sets the image later. If a load is already pending, no
            // listener is attached here.
            if (faceBitmap != null) {
                faceView.setImageBitmap(faceBitmap);
            } else if (!BitmapLoadTask.isPending(avatar)) {
                BitmapLoadTask task = BitmapLoadTask.getOrCreate(avatar);
                task.listener = new AvatarCallback(faceView);
                task.start();
            }
        }

        // Owner info & Contacts
        TextView ownerAddress = view.findViewById(R.id.sale_car_display_zone);
        // Region indices are stored 1-based and shifted to 0-based here. For example, itemCount 3
        // and status 5 read entries 2 and 4.
        addressFormatter = new RegionList(view.getContext(), getString(R.string.country));
        ownerAddress.setText(addressFormatter.getRegionLabel(
                lorlaVo.owner.itemCount - 1, lorlaVo.owner.status - 1));

        TextView ownerAddressNote = view.findViewById(R.id.sale_car_display_address);
        ownerAddressNote.setText(lorlaVo.owner.note);
        TextView map = view.findViewById(R.id.map);
        map.setOnClickListener(this);

        TextView contact = view.findViewById(R.id.contact);
        // Shows the owner's first line productName, followed by the title in parentheses. The same
        // productName is the number dialled by the call actions.
        contact.setText(new StringBuilder().append(lorlaVo.owner.firstLine().productName)
                .append(" (").append(lorlaVo.owner.title).append(")"));
        contact.setOnClickListener(this);

        FancyButton dialButton = view.findViewById(R.id.online_message);
        // Enabled only when onlineTalk is set and summary.createdTime is 0. onClick checks
        // createdTime again before sending anything.
        dialButton.setEnabled(onlineTalk && lorlaVo.summary.createdTime == 0);
        dialButton.setOnClickListener(this);

        FancyButton makeCall = view.findViewById(R.id.make_call);
        makeCall.setOnClickListener(this);


        // Favorites
        favoriteButton = view.findViewById(R.id.favorite);
        favoriteButton.setOnClickListener(this);
        // Draws the initial heart from lorlaVo.favorite now that favoriteButton has been found.
        updateFavoriteIcon();

        return view;
    }

    /**
     * Shows a filled heart tinted red when the car is a favorite, and an outlined heart tinted
     * dark gray otherwise. It reads only lorlaVo.favorite, so that flag must be updated before
     * this is called for the icon to change.
     */
    public final void updateFavoriteIcon() {
        Drawable heart;
        if (lorlaVo.favorite) {
            heart = ContextCompat.getDrawable(context, R.drawable.ic_favorite_white_24dp);
            favoriteButton.setColorFilter(Color.RED);
        } else {
            heart = ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_white_24dp);
            favoriteButton.setColorFilter(Color.DKGRAY);
        }
        favoriteButton.setImageDrawable(heart);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // cancelAll is static on BitmapLoadTask, so it is not limited to this screen's avatar
        // load.
        BitmapLoadTask.cancelAll();
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other screens before inflating this screen's menu, so entries are
        // not duplicated.
        menu.clear();
        inflater.inflate(R.menu.sale_car, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns false for every item, so the selection is passed on to other handlers.
        return false;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Positions are 0-based, so position 2 of 5 images shows "3/5".
        pageIndicator.setText(String.format("%s/%s", position + 1, imageAdapter.getCount()));
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2 with a granted first result dials. This repeats the dial that
        // onClick makes when the permission is already held.
        if (requestCode == 2 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utility.dialPhone(getContext(), lorlaVo.owner.firstLine().productName);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.map:
                // The owner's full address is formatted by the same RegionList built in
                // onCreateView and passed to the map screen under "Address".
                String address = addressFormatter.getAddress(lorlaVo.owner);
                Bundle data = new Bundle();
                data.putString("Address", address);
                NavigationActivity.navigateFromFragment(this, R.id.map, data);
                break;
            case R.id.make_call:
            case R.id.contact:
                // When requestCallPhonePermission returns true, the dial happens at once.
                // Otherwise dialling waits for onRequestPermissionsResult.
                if (Utility.requestCallPhonePermission(this)) {
                    Utility.dialPhone(getContext(), lorlaVo.owner.firstLine().productName);
                }
                break;
            case R.id.vehicle_review:
                // Opens the review detail screen using the car info id, not lorlaVo.carId.
                Bundle args = VehicleReviewDetailFragment.createArguments(lorlaVo.carInfo.id);
                NavigationActivity.navigateFromFragment(this, R.id.vehicle_review_detail, args);
                break;
            case R.id.favorite:
                UserAccount userInfo = ConfigClient.instance.getUserInfo();
                // A signed-out user gets a sign-in prompt and no request is sent.
                if (userInfo == null) {
                    Utility.showTextDialog(getContext(), getString(R.string.please_signin));
                } else {
                    FavoriteTask task = new FavoriteTask(getContext(), lorlaVo.carId);
                    // This asks the server for the opposite of the current favorite state.
                    // lorlaVo.favorite is not changed in this method.
                    task.execute(!lorlaVo.favorite);
                    task.callback = new ToggleCallback(this);
                }
                break;
            case R.id.online_message:
                // The sign-in check comes first, so a signed-out user sees the prompt even when
                // createdTime is nonzero.
                if (ConfigClient.instance.getUserInfo() == null) {
                    Utility.showTextDialog(getContext(), getString(R.string.please_signin));
                    break;
                }
                if (lorlaVo.summary.createdTime == 0) {
                    // 显示发起聊天窗口当前用户
                    MultiRequestTask task = new MultiRequestTask(context, 6);
                    task.callback = new SendMessageCallback(this);
                    task.execute(new Long[]{lorlaVo.carId}); //获取车辆货主的id
                }
                break;
        }
    }

    /**
     * Converts one stored economy value into the user's chosen unit for the chart. EV values
     * always go through convertFuelConsumption with type 0. Fuel values are switched on the
     * economy type, and 0 or any unlisted type is returned unchanged. For example, type 4 turns 10
     * into about 23.52.
     */
    public final double convertForChart(double original) {
        if (isElectric) {
            return Utility.convertFuelConsumption(original, 0);
        }
        double converted = original;
        switch (unitSettings.getFuelEconomyType()) {
            case 1:
                converted = Utility.litersFromUsGallons(original);
                break;
            case 2:
                converted = Utility.litersFromUkGallons(original);
                break;
            case 3:
                converted = Utility.kilometersToMiles(original); // Convert km to mile
                break;
            case 4:
                converted = original * 2.3521413803100586; // mpg (US) per km/L
                break;
            case 5:
                converted = original * 2.824794292449951; // mpg (UK) per km/L
                break;
            case 6:
                converted = Utility.kmPerLiterToLitersPer100Km(original);
                break;
            case 7:
                converted = Utility.kmPerLiterToUsGallonsPer100Miles(original);
                break;
            case 8:
                converted = Utility.kmPerLiterToUkGallonsPer100Miles(original);
                break;
        }
        return converted;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner adapter holds Integers, so the selected item unboxes straight to a year.
        int year = (int) parent.getSelectedItem();
        if (getContext() == null) return;
        ArrayList<CarSpecData.Coordinate3D> positions = lorlaVo.coordinatesBySet.get(year);
        // A year with no series, such as the current year added only to fill the spinner, clears
        // the chart instead of drawing empty sets.
        if (positions == null) {
            chart.clear();
            return;
        }

        Resources res = getContext().getResources();
        // The x labels come from the month names array, and an entry's index i selects its label.
        CombinedData data = new CombinedData(res.getStringArray(R.array.chart_month));

        ArrayList<BarEntry> bars = new ArrayList<>(); // 柱状
        ArrayList<Entry> lines = new ArrayList<>(); // Max曲线
        ArrayList<Entry> lowLines = new ArrayList<>(); // Min曲线
        for (int i = 0; i < positions.size(); i++) {
            CarSpecData.Coordinate3D coordinate = positions.get(i);
            // Months whose z is 0 are skipped, but entries keep their index i, so gaps stay at
            // their month position. For example, data in months 0 and 2 place points at x 0 and x
            // 2. z becomes the bar, x the max line and y the min line, each converted by
            // convertForChart.
            if (coordinate.z != 0d) { // 有有效记录
                bars.add(new BarEntry((float) convertForChart(coordinate.z), i));
                lines.add(new Entry((float) convertForChart(coordinate.x), i));
                lowLines.add(new Entry((float) convertForChart(coordinate.y), i));
            }
        }

        // The order is fixed: index 0 names the bars, 1 the max line and 2 the min line.
        String[] titles = isElectric ? new String[]{
                getString(R.string.avg_energy_efficiency),
                getString(R.string.max_energy_efficiency),
                getString(R.string.min_energy_efficiency),
        } : new String[]{
                getString(R.string.avg_fuel_efficiency),
                getString(R.string.max_fuel_economy),
                getString(R.string.min_fuel_economy),
        };

        // 柱状的构造
        BarDataSet barDataSet = new BarDataSet(bars, titles[0]);
        barDataSet.setColor(0xffffb366);
        barDataSet.setValueTextColor(Color.BLACK);
        barDataSet.setValueTextSize(10f);
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData bardata = new BarData();
        bardata.addDataSet(barDataSet);
        data.setData(bardata);

        // 最大值曲线构造
        LineDataSet lineDataSet = new LineDataSet(lines, titles[1]);
        lineDataSet.setColor(0xFFFF481A);
        lineDataSet.setLineWidth(2.5f);
        lineDataSet.setCircleColor(0xFFFF481A);
        lineDataSet.setCircleSize(5f);
        lineDataSet.setFillColor(0xFFFF481A);
        lineDataSet.setDrawCubic(true); //设置曲线为圆滑的线
        lineDataSet.setDrawValues(true);
        lineDataSet.setValueTextSize(10f);
        lineDataSet.setValueTextColor(0xFFFF481A);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setDrawValues(false);

        // Min number curve
        LineDataSet lineDataSet1 = new LineDataSet(lowLines, titles[2]);
        lineDataSet1.setColor(0xFF1AB7FF);
        lineDataSet1.setLineWidth(2.5f);
        lineDataSet1.setCircleColor(0xFF1AB7FF);
        lineDataSet1.setCircleSize(5f);
        lineDataSet1.setFillColor(0xFF1AB7FF);
        lineDataSet1.setDrawCubic(true); //设置曲线为圆滑的线
        lineDataSet1.setDrawValues(true);
        lineDataSet1.setValueTextSize(10f);
        lineDataSet1.setValueTextColor(0xFF1AB7FF);
        lineDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet1.setDrawValues(false);

        LineData linedata = new LineData();
        linedata.addDataSet(lineDataSet);
        linedata.addDataSet(lineDataSet1);
        data.setData(linedata);

        // 设置表格数据
        data.setHighlightEnabled(false);
        chart.setData(data);
        // Shows at most 12 x entries at once, one per month.
        chart.setVisibleXRangeMaximum(12);//X轴可见的数量
        // Animates the y values over 1000 ms, then invalidate forces the redraw.
        chart.animateY(1000);//Y轴的数据动画
        chart.invalidate();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    // Bitmap on loaded callback
    public final class AvatarCallback implements BitmapLoadTask.BitmapLoadListener {
        public final ImageView imageView;

        public AvatarCallback(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap bitmap) {
            Context c = getContext();
            if (c == null) return;
            if (bitmap == null) {
                imageView.setImageDrawable(c.getResources().getDrawable(R.drawable.user));
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

/*
 * Shows one vehicle model's review page: its specifications, a bar chart of how many cars reported
 * each efficiency level, a rating breakdown, the signed-in owner's own rating and a preview of
 * recent reviews. onCreate reads the car id from the arguments. onCreateView binds the views, sets
 * up the chart and an optional banner ad, then starts LoadDetailTask, whose deliverResult fills
 * every view from the parsed CarDetail and stores it in vehicle. Both click targets read that
 * stored detail: one opens the full review list, the other opens a RatingDialog holding the
 * owner's review. SubmitReviewTask posts a review and, on success, starts LoadDetailTask again so
 * the page is rebuilt from fresh server data.
 */
package com.lorrinor.fragments.vehicle;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.RatingBarChart;

import app.brand.BrandLookup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import com.lorrinor.server.ServerException;

import app.account.UserAccount;
import app.car.Review;
import app.car.VehicleReviewParcel;
import app.config.BitmapLoadTask;
import app.config.ComponentIcons;
import app.config.ConfigClient;
import app.config.UnitPreference;
import app.dialog.RatingDialog;
import app.json.RequestWriter;
import app.net.ApiClient;
import app.parser.CarDetailReader;
import app.parser.ServerResponse;
import app.parser.ReviewSubmitReader;
import app.lorlavo.task.ServerAsyncTask;
import app.vehicle.ui.ReviewValueFormatter;

import app.page.CarDetail;

import base.BaseFragment;

public class VehicleReviewDetailFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Ads are requested only when this is true and the user has no account info or has account
     * type 0.
     */
    public final boolean showAds = true;
    public AdView adView;
    public ProgressBar progressBar;

    public LinearLayout pageLayout;
    public LinearLayout reviewsBox;
    public LinearLayout previewLayout;

    public BrandLookup brandNameResolver;
    public TextView model; // brand and model name
    public TextView variant;

    public TextView carType;
    public TextView carFuel;

    public TextView displacementLabel;
    public TextView displacement;
    public TextView fuelCapacityLabel;
    public TextView fuelCapacity;
    public TextView horsepower;

    public TextView efficiencyStatisticsLabel;
    public ImageView brainIcon;
    public TextView avgEfficiencyLabel;
    public TextView avgEconomy;
    public TextView fuelUnit;
    public BarChart barChart;
    public TextView totalCars;
    public TextView avgRating;
    public TextView numOfReviews;
    public RatingBar ratingBar;
    public RatingBar ownerRatingBar;
    public LinearLayout ratingMyCarBox;
    public RatingBarChart ratingChart;

    public TextView allReviewsLink;

    /**
     * Gives up to three decimals with no trailing zeros, so 7.25 shows as "7.25" and 1500.0 shows
     * as "1500".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("0.###");
    /**
     * Gives no fractional digits and rounds the value, so 14.6 becomes "15"; it is used for the
     * chart's X labels.
     */
    public final DecimalFormat integerFormat = new DecimalFormat("#");

    /**
     * Holds the id of the car model to show; it stays 0 when the fragment has no arguments.
     */
    public int carInfoId = 0;

    /**
     * Set by LoadDetailTask.deliverResult on each successful load and read by onClick.
     */
    public CarDetail vehicle;

    /**
     * Packs the id under "CarInfoId", the same key onCreate reads back into carInfoId.
     */
    public static Bundle createArguments(int carInfoId) {
        Bundle result = new Bundle();
        result.putInt("CarInfoId", carInfoId);
        return result;
    }

    @Override
    public final void onClick(View v) {
        // One listener serves two targets, told apart by view id: the all-reviews link and the
        // rating-my-car box.
        switch (v.getId()) {
            case R.id.all_reviews:
                Bundle bundle = new Bundle();
                // Passes the loaded car's id to the full review list page under the same
                // "CarInfoId" key this fragment reads.
                bundle.putInt("CarInfoId", vehicle.carInfoId);
                NavigationActivity.navigateFromFragment(this, R.id.vehicle_all_review_page, bundle);
                break;
            case R.id.rating_my_car:
                // The tag lookup stops a second tap from stacking another dialog while one is
                // already showing.
                if (this.getChildFragmentManager().findFragmentByTag("RatingDialog") == null) {
                    CarDetail.CarDetailReview ownerReview = vehicle.ownerReview;
                    VehicleReviewParcel vehicleReviewParcel = new VehicleReviewParcel();
                    // The parcel's updatedAt field carries the car id here; SubmitReviewTask later
                    // sends that field as SubjectId.
                    vehicleReviewParcel.updatedAt = vehicle.carInfoId;
                    vehicleReviewParcel.id = ownerReview.rid;
                    vehicleReviewParcel.score = ownerReview.rating;
                    vehicleReviewParcel.text = ownerReview.comment;
                    RatingDialog dialog = new RatingDialog();
                    Bundle args = new Bundle();
                    args.putParcelable("Review", vehicleReviewParcel);
                    dialog.setArguments(args);
                    // The dialog reports rating changes back to this fragment through
                    // RatingChangeListener.
                    dialog.listener = new RatingChangeListener(this);
                    dialog.show(this.getChildFragmentManager(), "RatingDialog");
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            carInfoId = args.getInt("CarInfoId");
        }
        ConfigClient.instance.isAdsExpired();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_vehicle_review_detail, container, false);

        setTitleRes(R.string.page_vehicle_review);

        pageLayout = (LinearLayout) view.findViewById(R.id.page);
        reviewsBox = (LinearLayout) view.findViewById(R.id.reviewsbox);
        previewLayout = (LinearLayout) view.findViewById(R.id.preview);

        // Tapping this box routes through onClick to open the owner's rating dialog.
        LinearLayout allReviewsBox = (LinearLayout) view.findViewById(R.id.rating_my_car);
        allReviewsBox.setOnClickListener(this);

        brandNameResolver = new BrandLookup(getContext());
        model = (TextView) view.findViewById(R.id.model);
        variant = (TextView) view.findViewById(R.id.variant);

        carType = (TextView) view.findViewById(R.id.car_type);
        carFuel = (TextView) view.findViewById(R.id.car_fuel);

        displacementLabel = (TextView) view.findViewById(R.id.car_displacement_label);
        displacement = (TextView) view.findViewById(R.id.car_displacement);
        fuelCapacity = (TextView) view.findViewById(R.id.car_fuelcapacity);
        fuelCapacityLabel = (TextView) view.findViewById(R.id.car_fuelcapacity_label);
        horsepower = (TextView) view.findViewById(R.id.car_horsepower);

        efficiencyStatisticsLabel = (TextView) view.findViewById(R.id.efficiency_statistics_label);

        allReviewsLink = (TextView) view.findViewById(R.id.all_reviews);
        allReviewsLink.setOnClickListener(this);

        brainIcon = (ImageView) view.findViewById(R.id.brain_icon);
        avgEfficiencyLabel = (TextView) view.findViewById(R.id.avg_efficiency_label);
        avgEconomy = (TextView) view.findViewById(R.id.avg_economy);
        fuelUnit = (TextView) view.findViewById(R.id.fuel_unit);
        totalCars = (TextView) view.findViewById(R.id.total_cars);
        avgRating = (TextView) view.findViewById(R.id.avg_rating);
        numOfReviews = (TextView) view.findViewById(R.id.num_of_reviews);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ownerRatingBar = (RatingBar) view.findViewById(R.id.owner_ratingbar);
        ratingMyCarBox = (LinearLayout) view.findViewById(R.id.rating_my_car_box);
        ratingChart = (RatingBarChart) view.findViewById(R.id.rating_chart);

        // The chart is configured once here; each load in deliverResult only swaps in the data,
        // the description and the X-axis title.
        barChart = (BarChart) view.findViewById(R.id.chart);
        barChart.setDescriptionTextSize(12);
        barChart.setDescriptionColor(Color.GRAY);
        barChart.setGridBackgroundColor(Color.LTGRAY);
        barChart.setDrawGridBackground(true);
        barChart.setDrawBarShadow(false);

        Legend legend = barChart.getLegend();
        legend.setEnabled(false);

        barChart.setScaleEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(12);
        xAxis.setTitleSize(12);
        xAxis.setTitleColor(Color.BLACK);
        // Skipping zero labels gives every bucket its own X label.
        xAxis.setLabelsToSkip(0);

        // The right axis draws nothing, which leaves the left axis as the only count scale.
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawTitle(false);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextSize(12);
        leftAxis.setTitleSize(12);
        leftAxis.setTitle(getString(R.string.num_of_cars));
        leftAxis.setTitleColor(Color.BLACK);
        leftAxis.setTitle(getString(R.string.num_of_cars));
        // Counts start at zero, and AxisLabelFormatter blanks labels below one and drops
        // fractions.
        leftAxis.setAxisMinValue(0f);
        leftAxis.setValueFormatter(new AxisLabelFormatter());

        // The progress bar has to be bound before LoadDetailTask is created, because the task's
        // constructor makes it visible.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        UserAccount account = ConfigClient.instance.getUserInfo();
        // Ads are shown only to users with no account info or with account type 0.
        if ((account == null || account.accountType == 0) && showAds) {
            // If the view is built again, the earlier banner is destroyed before a new one
            // replaces it.
            if (adView != null) {
                adView.destroy();
            }
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest.Builder builder = new AdRequest.Builder();
            adView.loadAd(builder.build());
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.ad);
            layout.addView(adView);
        }

        // A fresh load starts each time the view is created, using the carInfoId read in onCreate.
        new LoadDetailTask(getContext()).execute(carInfoId);

        return view;
    }

    @Override
    public final void onDestroy() {
        // Pending avatar loads are cancelled through BitmapLoadTask and the banner is released
        // when the fragment is destroyed.
        BitmapLoadTask.cancelAll();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // The banner is paused here and resumed in onResume, so it follows the fragment's
        // lifecycle.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Fetches and renders the car detail. Constructing the task shows the progress bar, and
     * deliverResult hides it again on both success and failure.
     */
    public final class LoadDetailTask extends ServerAsyncTask<Integer, Integer> {

        public LoadDetailTask(Context context) {
            super(context);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final ServerResponse request(ApiClient client, Integer[] params) throws ServerException {
            // Only the first parameter is read, which is the car id.
            int carInfoId = params[0];
            // The user token is sent only when account info exists.
            boolean withToken = ConfigClient.instance.getUserInfo() != null;
            HttpURLConnection connection = null;
            try {
                connection = client.postForm("VehicleReview?M=Detail&Id=" + carInfoId, null, withToken);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                CarDetailReader reader = new CarDetailReader(stream);
                // The stream is closed as soon as the reader is built, so CarDetailReader must
                // finish reading inside its constructor.
                stream.close();
                return reader;
            } catch (IOException e) {
                // Any I/O failure, whether in connecting or in reading, becomes ServerException
                // code -10; the finally block disconnects in every case.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean result, ServerResponse response) {
            // The spinner is hidden before the result check, so a failed load does not leave it
            // showing; the page itself stays in its current state.
            progressBar.setVisibility(View.GONE);
            if (!result) {
                return;
            }

            pageLayout.setVisibility(View.VISIBLE);

            CarDetailReader reader = (CarDetailReader) response;
            // vehicle is stored before the activity check, so onClick has the detail even when
            // rendering stops early.
            vehicle = reader.detail;

            Activity activity = getActivity();
            // A detached fragment has no activity, and in that case every view update below is
            // skipped.
            if (activity == null) {
                return;
            }

            UnitPreference unitPreference = new UnitPreference(VehicleReviewDetailFragment.this.getContext());

            Utility.logFields(vehicle);

            String brandUpperText = brandNameResolver.getName(vehicle.brand);
            NavigationActivity.setTitleText(getActivity(), brandUpperText);

            model.setText(vehicle.brand + " " + vehicle.model);
            variant.setText("");

            brainIcon.setImageResource(ComponentIcons.getBrandLogo(vehicle.brand));

            carType.setText(ComponentIcons.getTypeName(vehicle.type));
            carFuel.setText(ComponentIcons.getFuelName(vehicle.fuel));

            Resources resources = VehicleReviewDetailFragment.this.getContext().getResources();

            int fuelEconomyUnit;
            String[] fuelEconomyUnitList;
            // fuel type 3 is an electric vehicle
            if (vehicle.fuel == 3) {
                // Electric cars always use the first entry of the energy efficiency list and
                // ignore the fuel economy preference.
                fuelEconomyUnit = 0;
                fuelEconomyUnitList = resources.getStringArray(R.array.energy_efficiency);

                displacementLabel.setText(R.string.range);
                // Distance unit 0 shows the range rounded to whole kilometres; any other value
                // converts it to miles.
                if (unitPreference.getDistanceUnit() == 0) {
                    displacement.setText(getString(R.string.distance_km, Math.round(vehicle.displacement)));
                } else {
                    displacement.setText(getString(R.string.distance_mile, Utility.kilometersToMiles(vehicle.displacement)));
                }
                fuelCapacityLabel.setText(R.string.battery_capacity);
                fuelCapacity.setText(app.util.Helpers.appendFormatted(decimalFormat, vehicle.capacity, new StringBuilder(), " kWh"));
                efficiencyStatisticsLabel.setText(R.string.ev_efficiency_statistics);

                avgEfficiencyLabel.setText(R.string.avg_energy_efficiency);
                if (vehicle.avgEconomy > 0) {
                    avgEconomy.setText(decimalFormat.format(vehicle.avgEconomy));
                } else {
                    avgEconomy.setText("---");
                }

            } else {
                // Other fuels use the user's economy type as an index into fuel_efficiency_unit;
                // it must be valid there, because fuelUnit reads that entry directly.
                fuelEconomyUnit = unitPreference.getFuelEconomyType();
                fuelEconomyUnitList = resources.getStringArray(R.array.fuel_efficiency_unit);

                displacementLabel.setText(R.string.car_displacement);
                // A displacement of 0 shows the "none" text instead of "0 cc".
                if (vehicle.displacement == 0) {
                    displacement.setText(R.string.none);
                } else {
                    displacement.setText(app.util.Helpers.appendFormatted(decimalFormat, vehicle.displacement, new StringBuilder(), " cc"));
                }
                fuelCapacityLabel.setText(R.string.car_fuel_capacity);

                int unitSystem = unitPreference.getVolumeUnit();
                // Volume unit 1 gives US gallons and 2 gives UK gallons; any other value, 0
                // included, falls to the default branch and shows litres.
                switch (unitSystem) {
                    default:
                        fuelCapacity.setText(decimalFormat.format(vehicle.capacity) + " " + getString(R.string.liter));
                        break;
                    case 1:
                        fuelCapacity.setText(decimalFormat.format(Utility.gallonsUsFromLiters(vehicle.capacity))
                                + " " + getString(R.string.gallon_us));
                        break;
                    case 2:
                        fuelCapacity.setText(decimalFormat.format(Utility.gallonsUkFromLiters(vehicle.capacity))
                                + " " + getString(R.string.gallon_uk));
                        break;
                }

                efficiencyStatisticsLabel.setText(R.string.vehicle_fuel_efficiency_statistics);

                avgEfficiencyLabel.setText(R.string.avg_fuel_efficiency);
                // Zero or negative averages show "---"; a positive average is converted from the
                // server value into the chosen economy unit.
                if (vehicle.avgEconomy > 0) {
                    double avgEconomy = Utility.convertFuelEconomy(vehicle.avgEconomy, fuelEconomyUnit);
                    VehicleReviewDetailFragment.this.avgEconomy.setText(decimalFormat.format(avgEconomy));
                } else {
                    VehicleReviewDetailFragment.this.avgEconomy.setText("---");
                }
            }

            // Both branches set the index and the list, so the unit label and the X-axis title
            // read the same entry.
            fuelUnit.setText(fuelEconomyUnitList[fuelEconomyUnit]);

            // A horsepower of 0 shows the "none" text instead of "0 hp".
            if (vehicle.horsepower == 0) {
                horsepower.setText(R.string.none);
            } else {
                horsepower.setText(app.util.Helpers.appendFormatted(decimalFormat, vehicle.horsepower, new StringBuilder(), " hp"));
            }

            barChart.getXAxis().setTitle(fuelEconomyUnitList[fuelEconomyUnit]);
            ArrayList<CarDetail.CarEconomy> economies = vehicle.economies;
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yVals = new ArrayList<>();
            int index = 0;
            int totalCars = 0;

            // Each economy bucket becomes one bar: its label is the converted bucket value rounded
            // to a whole number, its height is the car count, and its X index is its position in
            // the list. Electric buckets go through convertFuelConsumption, other fuels through
            // convertFuelEconomy.
            if (vehicle.fuel == 3) {
                for (int i = 0; i < economies.size(); i++) {
                    CarDetail.CarEconomy economy = economies.get(i);
                    index = i;
                    double xVal = Utility.convertFuelConsumption(economy.economy, fuelEconomyUnit);
                    xVals.add(integerFormat.format(xVal));
                    yVals.add(new BarEntry(economy.cars, index));
                    totalCars += economy.cars;
                }
            } else {
                for (int i = 0; i < economies.size(); i++) {
                    CarDetail.CarEconomy economy = economies.get(i);
                    index = i;
                    double xVal = Utility.convertFuelEconomy(economy.economy, fuelEconomyUnit);
                    xVals.add(integerFormat.format(xVal));
                    yVals.add(new BarEntry(economy.cars, index));
                    totalCars += economy.cars;
                }
            }

            // There is a single unlabelled data set, plotted against the left count axis.
            BarDataSet set1 = new BarDataSet(yVals, null);
            set1.setBarSpacePercent(35f);
            set1.setColor(0xFFFFB366);
            set1.setValueTextColor(Color.BLACK);
            set1.setValueTextSize(10f);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            // The numbers shown above the bars are formatted by ReviewValueFormatter.
            set1.setValueFormatter(new ReviewValueFormatter(VehicleReviewDetailFragment.this));

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(xVals, dataSets);
            data.setValueTextSize(10f);

            // An empty list gets a no-data message, and more than eight buckets get a scroll hint.
            if (economies.size() == 0) {
                barChart.setDescription(getString(R.string.no_cars_data));
            } else if (economies.size() > 8) {
                barChart.setDescription(getString(R.string.chart_scrollable));
            } else {
                barChart.setDescription(null);
            }
            barChart.setData(data);
            // Setting both the minimum and the maximum to 8 fixes the window at eight bars. With
            // 12 buckets, eight show and the other four are reached by scrolling, which is what
            // the scroll hint above refers to.
            barChart.setVisibleXRangeMaximum(8);
            barChart.setVisibleXRangeMinimum(8);
            barChart.animateY(1000);
            barChart.invalidate();

            // The local total shadows the field, so the TextView is reached through the
            // outer-class qualifier; a zero total shows "---".
            if (totalCars > 0) {
                VehicleReviewDetailFragment.this.totalCars.setText(String.valueOf(totalCars));
            } else {
                VehicleReviewDetailFragment.this.totalCars.setText("---");
            }

            // Copies the per-star counts into a plain int array for RatingBarChart.
            int[] ratingCounts = new int[vehicle.ratings.size()];
            for (int i = 0; i < ratingCounts.length; i++) {
                ratingCounts[i] = vehicle.ratings.get(i);
            }
            ratingChart.setRatings(ratingCounts);
            avgRating.setText(decimalFormat.format(vehicle.avgRating));

            numOfReviews.setText(String.valueOf(vehicle.reviewCount));
            ratingBar.setRating(vehicle.avgRating);

            CarDetail.CarDetailReview ownerReview = vehicle.ownerReview;

            // The owner box shows only when the server returned a review for this user.
            if (ownerReview == null) {
                ratingMyCarBox.setVisibility(View.GONE);
            } else {
                ratingMyCarBox.setVisibility(View.VISIBLE);
                ownerRatingBar.setRating(ownerReview.rating);
            }

            // Clears the old preview rows, so a reload after a submitted review does not append
            // duplicates.
            previewLayout.removeAllViews();

            if (vehicle.reviewers.size() > 0) {
                reviewsBox.setVisibility(View.VISIBLE);

                // The link shows only when there are more reviews than previewed rows; for
                // example, 12 reviews with 3 previewed shows the link.
                if (vehicle.reviewCount > vehicle.reviewers.size()) {
                    allReviewsLink.setVisibility(View.VISIBLE);
                } else {
                    allReviewsLink.setVisibility(View.GONE);
                }

                // Review times are parsed as UTC and shown again in the device zone, so 23:30 UTC
                // becomes 01:30 in a UTC+2 zone. If parsing fails, the time field keeps its layout
                // text.
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                dateFormat.setTimeZone(TimeZone.getDefault());

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (Review r : vehicle.reviewers) {
                    // Each row is inflated without being attached and is added to the preview only
                    // after it is filled.
                    View child = inflater.inflate(R.layout.list_item_review_comment, previewLayout, false);
                    ((TextView) child.findViewById(R.id.level)).setText("LV." + Utility.computeLevel(r.experience));
                    if (r.avatar != null) {
                        ImageView avatarImage = (ImageView) child.findViewById(R.id.avatar);
                        // A cached avatar is shown at once. Otherwise a load starts unless one is
                        // already pending for that URL, and its callback sets this row's image
                        // later.
                        Bitmap bitmap = BitmapLoadTask.getCachedBitmap(r.avatar);
                        if (bitmap != null) {
                            avatarImage.setImageBitmap(bitmap);
                        } else if (!BitmapLoadTask.isPending(r.avatar)) {
                            BitmapLoadTask task = BitmapLoadTask.getOrCreate(r.avatar);
                            task.listener = new AvatarImageCallback(avatarImage);
                            task.start();
                        }
                    }
                    ((TextView) child.findViewById(R.id.nickname)).setText(r.nickname);
                    ((RatingBar) child.findViewById(R.id.rating_bar)).setRating(r.rating);
                    TextView date = (TextView) child.findViewById(R.id.time);
                    try {
                        Date parsed = utcFormat.parse(r.time);
                        date.setText(dateFormat.format(parsed));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    ((TextView) child.findViewById(R.id.comment)).setText(r.comment);
                    previewLayout.addView(child);
                }
            } else {
                reviewsBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the owner's review, then reloads the whole page on success.
     */
    public final class SubmitReviewTask extends ServerAsyncTask<VehicleReviewParcel, Integer> {

        public SubmitReviewTask(Context context) {
            super(context);
        }

        @Override
        public final ServerResponse request(ApiClient client, VehicleReviewParcel[] params) throws ServerException {
            // Only the first parcel is used. The body is a "Put" object holding Id, SubjectId,
            // Rating and Comment.
            VehicleReviewParcel top = params[0];
            RequestWriter body = new RequestWriter();
            // errors while building the request body are ignored
            try {
                body.beginRequest();
                body.writer.name("Put");
                body.writer.beginObject();
                body.writer.name("Id").value(top.id);
                body.writer.name("SubjectId").value(top.updatedAt);
                body.writer.name("Rating").value(top.score);
                body.writer.name("Comment").value(top.text);
                body.writer.endObject();
                body.endRequest();
            } catch (UnsupportedEncodingException e) {
                e.getMessage();
            } catch (IOException e) {
                e.getMessage();
            }
            HttpURLConnection connection = null;
            try {
                // Review submission always sends the user token.
                connection = client.postJson("VehicleReview?M=Review", body, true);
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                ReviewSubmitReader reader = new ReviewSubmitReader(stream);
                stream.close();
                return reader;
            } catch (IOException e) {
                // I/O failures map to the same code -10 as detail loading, and the connection is
                // disconnected in finally.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean result, ServerResponse response) {
            progressBar.setVisibility(View.GONE);
            if (!result) {
                return;
            }

            // On success a new LoadDetailTask, which shows the spinner again, refreshes every
            // section with the live context.
            new LoadDetailTask(getLiveContext()).execute(carInfoId);
        }
    }

    /**
     * Sets one review row's avatar when its bitmap load finishes.
     */
    public final class AvatarImageCallback implements BitmapLoadTask.BitmapLoadListener {

        public final ImageView imageView;

        public AvatarImageCallback(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap bitmap) {
            Context context = VehicleReviewDetailFragment.this.getContext();
            // If the fragment is detached there is no context, so the result is dropped.
            if (context == null) {
                return;
            }
            // A null bitmap falls back to the default user drawable.
            if (bitmap == null) {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.user));
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

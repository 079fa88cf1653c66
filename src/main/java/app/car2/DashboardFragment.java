/*
 * Shows one car's dashboard as a RecyclerView list: a summary card, a fuel-price card for cars
 * whose locale is zh-TW, a fuel-economy card, and one card per service component, sorted by
 * remaining life. onCreate reads the car from the arguments and starts a MultiRequestTask; when
 * that task's dialog is dismissed, the list is refreshed. onCreateView builds the adapter and
 * calls updateCarProperty, which switches between the empty view and the list. The adapter's
 * rowTypes holds a negative constant for each fixed card and a non-negative reminders index for
 * each component row. onStart binds a SyncClient and onStop unbinds it.
 */
package app.car2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.InfoBox;

import app.account.ServiceReminder;
import base.BaseFragment;
import app.config.ComponentIcons;
import app.config.ConfigClient;
import app.database.CarDatabase;
import app.dialog.NumberKeypadDialog;
import app.model.Point3D;
import app.parser.StationPriceReader;
import app.lorlavo.task.MultiRequestTask;
import app.lorlavo.task.ServerAsyncTask;
import app.util.Helpers;
import app.viewholders.CarSummaryViewHolder;
import app.viewholders.FuelPriceViewHolder;
import app.viewholders.InfoBoxViewHolder;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class DashboardFragment extends BaseFragment {

    public final static int DEFAULT_VALUE = 0;
    public TextView emptyView;
    public RecyclerView recyclerView;
    public DashboardAdapter adapter;
    /**
     * The car being shown, or null when there is none. The inner view holders' click handlers read
     * this field directly.
     */
    public CarPropertyObject carProperty;
    /**
     * Created and bound in onStart and unbound in onStop, so onStop relies on onStart having run
     * first on this instance.
     */
    public SyncClient refreshService;

    /**
     * Kept so that a later onCreate on the same instance only starts a new task when the previous
     * one is absent or finished.
     */
    public MultiRequestTask loadTask;

    public DashboardFragment() {
        super();

    }

    /**
     * Must run only after onCreateView has assigned emptyView, recyclerView and adapter, because
     * it touches all three. A null car shows the empty view. Otherwise the adapter rebuilds its
     * rows from the database before it is told that its data changed.
     */
    public final void updateCarProperty(CarPropertyObject property) {
        this.carProperty = property;
        if (this.carProperty == null) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Reads the component table synchronously on the calling thread and rebuilds rowTypes,
            // so notifyDataSetChanged must follow it.
            adapter.loadComponents(this.carProperty);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // Reads the car stored under the "CarPropertyObject" key. With no arguments, the field
            // keeps its current value, which is null on a fresh instance.
            this.carProperty = (CarPropertyObject) args.getSerializable("CarPropertyObject");
        }

        // Skips starting a second task while one is still pending or running.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new MultiRequestTask(getActivity(), 7);
            loadTask.dialogHandler = new ServerAsyncTask.DialogHandler(){
                @Override
                public void onShow() {
                }

                @Override
                public void onDismiss() {
                    // The adapter is null if the dialog closes before onCreateView has run. In
                    // that case there is nothing to refresh yet.
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            };
            loadTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflate.inflate(R.layout.fm_dashboard, parent, false);
        // Without a context, the bare layout is returned and the view fields and adapter stay
        // unset, so updateCarProperty must not be called on this path.
        if (getContext() == null) return root;

        this.emptyView = root.findViewById(R.id.no_any_car);

        this.recyclerView = root.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        this.adapter = new DashboardAdapter(this.getContext());
        this.recyclerView.setAdapter(this.adapter);

        // Pushes the car that onCreate read from the arguments into the new views, which picks
        // either the empty view or the list.
        updateCarProperty(this.carProperty);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new client is made on every start, pairing each bind here with the unbind in onStop.
        refreshService = new SyncClient(getActivity());
        refreshService.bind(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshService.unbind();
    }

    /**
     * Holder for the TYPE_SPACE row appended after the component rows; it has nothing to bind.
     */
    public final class SpaceViewHolder extends RecyclerView.ViewHolder {

        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the TYPE_NO_COMPONENT row, used when the car has no components; it has nothing to
     * bind.
     */
    public final class NoComponentViewHolder extends RecyclerView.ViewHolder {

        public NoComponentViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for one service component row. onBindViewHolder fills reminder, and onClick needs it
     * to be set before the row can be clicked.
     */
    public final class ComponentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView icon;
        public final TextView name;
        public final TextView maxValue;
        public final TextView restValue;
        public final ProgressBar lifetime;
        public final View card;
        /**
         * Replaced on every bind according to the remaining-life threshold.
         */
        public Drawable progressDrawable = null;
        public ServiceReminder reminder;

        public ComponentViewHolder(View itemView) {
            super(itemView);

            // The whole row is the click target, so a tap anywhere on the card opens the component
            // history.
            itemView.setOnClickListener(this);
            this.card = itemView;

            this.icon = itemView.findViewById(R.id.icon);
            this.name = itemView.findViewById(R.id.name);
            this.maxValue = itemView.findViewById(R.id.maxvalue);
            this.restValue = itemView.findViewById(R.id.restvalue);
            this.lifetime = itemView.findViewById(R.id.lifetime);
        }

        /**
         * Opens the component history destination of the car manager graph. It passes the
         * fragment's car and the bound reminder's property, so the history screen knows which
         * component to show.
         */
        @Override
        public void onClick(View view) {
            FragmentActivity activity = getActivity();
            Bundle bundle = new Bundle();
            bundle.putSerializable("CarPropertyObject", carProperty);
            bundle.putInt("Property", reminder.property);
            NavigationActivity.startGraphWithDestination(activity, R.navigation.car_manager_graph, R.id.car_component_history, bundle);
        }
    }

    /**
     * Maps the current car to list rows. loadComponents must run before the list is shown, because
     * the bind code reads carProperty and reminders without null checks.
     */
    public final class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final Context context;
        public final LayoutInflater inflater;

        /**
         * One entry per list row, in display order. Negative values are the TYPE_ constants, and
         * non-negative values are positions in reminders.
         */
        public final ArrayList<Integer> rowTypes = new ArrayList<>();
        /**
         * The car's components as loaded from the database, sorted ascending by lowest remaining
         * percentage after the per-row values are computed.
         */
        public ArrayList<ServiceReminder> reminders;
        public CarPropertyObject carProperty;

        /**
         * The row constants are negative so that they never clash with component indices, which
         * start at 0.
         */
        private static final int TYPE_CAR_SPEC = -1;
        private static final int TYPE_CAR_FUEL = -2;
        private static final int TYPE_COMPONENT_TITLE = -3;
        private static final int TYPE_NO_COMPONENT = -4;
        private static final int TYPE_SPACE = -5;


        public DashboardAdapter(Context context) {
            super();
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Builds rows as car spec, optional fuel price, component title, then either one row per
         * component plus a space row or a single no-component row. Each component also gets its
         * date and distance remaining percentages and its distance unit here.
         */
        public void loadComponents(CarPropertyObject carProperty) {
            // load record data from db
            this.carProperty = carProperty;
            this.rowTypes.clear();
            this.rowTypes.add(TYPE_CAR_SPEC);
            // The fuel-price card is added only when the car's locale is exactly "zh-TW".
            if ("zh-TW".equals(carProperty.carInfo.locale)) {
                this.rowTypes.add(TYPE_CAR_FUEL);
            }
            this.rowTypes.add(TYPE_COMPONENT_TITLE);

            // The database is opened only for this one query and closed right after it.
            CarDatabase database = new CarDatabase(context);
            database.open();
            reminders = database.getComponents(carProperty.id);
            database.close();


            if (reminders.size() > 0) {
                // Each component's label is parsed as a yyyy-MM-dd purchase date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar today = Calendar.getInstance();
                Calendar buyDay = Calendar.getInstance();

                try {
                    int i = 0;
                    for (ServiceReminder component : reminders) {
                        // 該零件已使用日期
                        buyDay.setTime(sdf.parse(component.label));
                        // Elapsed months use only the year and month fields and ignore the day.
                        // Bought in November and checked in January of the next year gives years 1
                        // and months -10, which is 2 months.
                        int years = today.get(Calendar.YEAR) - buyDay.get(Calendar.YEAR);
                        int months = today.get(Calendar.MONTH) - buyDay.get(Calendar.MONTH);

                        // 目前車輛已使用 KM 數
                        int odometer = carProperty.odometer - component.distanceKm;

                        // determine the bar percent value
                        // validDate - boughtDate History Record
                        if (component.lifeTime > 0) {
                            // Casting to float avoids integer division. With lifeTime 24 and 6
                            // months used, the result is (24-6)/24*100 = 75. The value goes
                            // negative once the lifetime is exceeded, and it is left untouched
                            // when lifeTime is 0 or less.
                            component.dateRemaining = ((float) (component.lifeTime - (years * 12 + months)) / component.lifeTime) * 100;
                        }

                        // odometer - odometerBegin History Record
                        if (component.validDistance > 0) {
                            // The odometer value here is the distance driven since the component's
                            // recorded distance. With validDistance 10000 and 2500 driven, the
                            // result is 75. The value goes negative past the limit.
                            component.odometerRemaining = ((float) (component.validDistance - odometer) / component.validDistance) * 100;
                        }

                        component.unit = carProperty.getDistanceUnit();

                        // Row values run 0, 1, 2 in loading order. Since the sort below reorders
                        // reminders in place, row k still shows the k-th reminder in sorted order.
                        this.rowTypes.add(i++);
                    }

                    // The sort is ascending, so the component with the least life left is listed
                    // first.
                    Collections.sort(this.reminders, new ComponentLifeComparator());
                } catch (ParseException e) {
                    // Reached when a label does not parse. The loop stops there, so only the
                    // components before it get rows, and the sort is skipped. The space row is
                    // still appended.
                    e.printStackTrace();
                }

                rowTypes.add(TYPE_SPACE);
            } else {
                rowTypes.add(TYPE_NO_COMPONENT);
            }

        }

        /**
         * Returns the size of the dataset.
         *
         */
        @Override
        public int getItemCount() {
            return rowTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Component rows return their own index, so each component position is a separate view
            // type. onCreateViewHolder sends every non-negative type to the default branch.
            return rowTypes.get(position);
        }

        /**
         * A raw Comparator that casts both arguments to ServiceReminder.
         */
        public final class ComponentLifeComparator implements Comparator {

            public int compare(Object o1, Object o2) {
                ServiceReminder l1 = (ServiceReminder) o1;
                ServiceReminder l2 = (ServiceReminder) o2;

                Float f1 = l1.getLowestRemaining();
                Float f2 = l2.getLowestRemaining();

                // Compares the lowest remaining percentages: a value of 10 sorts before 60, and
                // equal values return 0.
                return f1 > f2 ? 1 : f1 < f2 ? -1 : 0;
            }
        }

        /**
         * Create new views (invoked by the layout manager)
         *
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            RecyclerView.ViewHolder viewHolder;
            View itemView;

            // The negative constants select the fixed layouts, and any other value falls to
            // default as a component row.
            switch (viewType) {
                case TYPE_CAR_SPEC:
                    itemView = inflater.inflate(R.layout.list_item_car_property, parent, false);

                    viewHolder = new CarSummaryViewHolder(itemView);

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag check stops repeated taps from opening a second keypad while
                            // one is already shown.
                            if (getChildFragmentManager().findFragmentByTag("NumberKeyPadDialog") != null) return;
                            NumberKeypadDialog dialog;
                            int defaultValue;

                            // Distance unit 1 means miles. The default value is the displayed
                            // reading, that is, the odometer minus odometerOffset, converted to
                            // rounded miles. In kilometres the same difference is used
                            // unconverted.
                            if (DashboardFragment.this.carProperty.getDistanceUnit() == 1) {
                                String hint = getString(R.string.odometer_hint_mile);
                                defaultValue = Utility.kilometersToMilesRounded(DashboardFragment.this.carProperty.odometer - DashboardFragment.this.carProperty.odometerOffset);
                                dialog = NumberKeypadDialog.newInstance(0, 0, hint);
                            } else {
                                String hint = getString(R.string.odometer_hint_km);
                                defaultValue = DashboardFragment.this.carProperty.odometer - DashboardFragment.this.carProperty.odometerOffset;
                                dialog = NumberKeypadDialog.newInstance(0, 0, hint);
                            }
                            dialog.setValue(defaultValue);
                            dialog.listener = new OdometerChangeListener(DashboardFragment.this);
                            // Shown under the same tag that the guard above looks for.
                            dialog.show(getChildFragmentManager(), "NumberKeyPadDialog");
                        }
                    });
                    break;
                case TYPE_CAR_FUEL:
                    itemView = inflater.inflate(R.layout.list_item_gas_price, parent, false);

                    viewHolder = new FuelPriceViewHolder(itemView);

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the gas price list destination.
                            NavigationActivity.startGraph(DashboardFragment.this.getActivity(), R.id.gas_price_list);
                        }
                    });
                    break;
                case TYPE_COMPONENT_TITLE:
                    // The component-title row uses the fuel layout with three info boxes. Tapping
                    // it opens fuel analytics.
                    itemView = inflater.inflate(R.layout.list_item_fuel, parent, false);

                    viewHolder = new InfoBoxViewHolder(itemView);

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SuppressLint("ResourceType")
                        public void onClick(View view) {
                            FragmentActivity activity = getActivity();
                            Bundle bundle = new Bundle();
                            // Inside the adapter, carProperty resolves to the adapter's own field
                            // set by loadComponents, not the fragment's. Both hold the same car
                            // after updateCarProperty.
                            bundle.putSerializable("CarPropertyObject", carProperty);
                            NavigationActivity.startGraphWithDestination(activity, R.navigation.car_manager_graph, R.id.car_fuel_analytics, bundle);
                        }
                    });
                    break;
                case TYPE_NO_COMPONENT:
                    itemView = inflater.inflate(R.layout.list_item_no_any_component, parent, false);

                    viewHolder = new NoComponentViewHolder(itemView);
                    break;
                case TYPE_SPACE:
                    itemView = inflater.inflate(R.layout.list_item_fab_space, parent, false);

                    viewHolder = new SpaceViewHolder(itemView);
                    break;
                // Any non-negative row value is a component index.
                default:
                    itemView = inflater.inflate(R.layout.list_item_component_life, parent, false);
                    viewHolder = new ComponentViewHolder(itemView);
            }

            return viewHolder;
        }

        /**
         * Replace the contents of a view (invoked by the layout manager)
         *
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Binding dispatches on the holder's class rather than on the row value. Only
            // component rows read rowTypes here.
            if (holder instanceof CarSummaryViewHolder) {
                CarSummaryViewHolder viewHolder = (CarSummaryViewHolder) holder;
                CarPropertyObject carInfo = carProperty;
                Context context = holder.itemView.getContext();
                if (context == null) return;

                // 顯示車牌
                if (carInfo.nickname == null) {
                    viewHolder.nickname.setText(carInfo.plate);
                } else {
                    viewHolder.nickname.setText(carInfo.nickname);
                }

                int carLogoResId = ComponentIcons.getBrandLogo(carInfo.carInfo.brand);
                viewHolder.icon.setImageResource(carLogoResId);

                // 顯示車主評分
                if (carInfo.carInfo.avgRating == 0) {
                    viewHolder.reviewScoreText.setVisibility(View.GONE);
                    viewHolder.ratingBar.setRating(0);
                } else {
                    viewHolder.reviewScoreText.setVisibility(View.VISIBLE);
                    // The score is shown with one decimal in the default locale, so 4.25 shows
                    // roughly as 4.3.
                    viewHolder.reviewScoreText.setText(String.format("%.1f", carInfo.carInfo.avgRating));
                    viewHolder.ratingBar.setRating(carInfo.carInfo.avgRating);
                }

                StringBuilder buffer = new StringBuilder();

                // 顯示里程數
                buffer.append(carInfo.getOdometer());
                // Unit 0 means kilometres, and any other value shows the mile suffix.
                if (carInfo.getDistanceUnit() == 0) {
                    buffer.append(context.getString(R.string.km));
                } else {
                    buffer.append(context.getString(R.string.mile));
                }
                // 顯示里程數
                viewHolder.odometerText.setText(buffer.toString());
                // 顯示車齡
                viewHolder.carAgeText.setText(carInfo.getAgeString(context));

                // 顯示保險到期日
                viewHolder.paiExpireText.setText(carInfo.getInsuranceExpireDate(context));
                // 顯示檢驗到期日
                if ("zh-TW".equals(carInfo.carInfo.locale)) {
                    viewHolder.inspectionRow.setVisibility(View.VISIBLE);
                    viewHolder.inspectionDateText.setText(carInfo.getInspectionDate(context));
                } else {
                    viewHolder.inspectionRow.setVisibility(View.INVISIBLE);
                }
            } else if (holder instanceof InfoBoxViewHolder) {
                InfoBoxViewHolder viewHolder = (InfoBoxViewHolder) holder;
                CarPropertyObject obj = carProperty;
                // 顯示平均燃油經濟與最近一次加油資訊
                Context context = holder.itemView.getContext();
                if (context == null) return;

                // The database is opened on every bind of this row to get the average economy and
                // the last fuel link.
                CarDatabase database = new CarDatabase(context);
                database.open();
                float avg = database.getAverageEconomy(obj.id);
                Point3D last = database.findLinkedFuel(obj.id);
                database.close();

                // Box 0 shows average efficiency, box 1 shows the last economy from last.z, and
                // box 2 shows the last consumption from last.y. With no last record, boxes 1 and 2
                // show 0.
                InfoBox[] boxes = viewHolder.infoBoxes;
                boxes[0].setEV(obj.carInfo.isEV());
                boxes[0].setEconomyType(obj.getFuelEconomyType());
                boxes[1].setEV(obj.carInfo.isEV());
                boxes[1].setEconomyType(obj.getFuelEconomyType());
                boxes[2].setEV(obj.carInfo.isEV());
                boxes[2].setVolumeUnit(obj.getVolumeUnit());

                boxes[0].showEfficiency(avg);

                if (last == null) {
                    boxes[1].showLastEconomy(0);
                    boxes[2].showLastConsumption(0);
                } else {
                    boxes[1].showLastEconomy(last.z);
                    boxes[2].showLastConsumption(last.y);
                }
            } else if (holder instanceof FuelPriceViewHolder) {
                FuelPriceViewHolder viewHolder = (FuelPriceViewHolder) holder;
                Context context = holder.itemView.getContext();
                if (context == null) return;

                // 加油站資訊
                ConfigClient config = ConfigClient.instance;
                // The id of the preferred station, matched against the station entries below.
                String gasStationName = config.getString("GasStationInfo");

                StationPriceReader.PriceRecord gasInfo = config.getGasPriceInfo();

                // With no price data or an empty station list, the else branch fills every field
                // with "---" and hides the change text.
                if (gasInfo != null && gasInfo.stations.size() != 0) {
                    // Falls back to the first station when no entry's id matches the configured
                    // GasStationInfo.
                    StationPriceReader.StationEntry stationEntry = gasInfo.stations.get(0);

                    // Takes the first entry whose id equals the configured one. A null configured
                    // id never matches, so the first station is kept.
                    for (StationPriceReader.StationEntry e : gasInfo.stations) {
                        if (e.id.equals(gasStationName)) {
                            stationEntry = e;
                            break;
                        }
                    }
                    viewHolder.todayPriceText.setText("今日油價：" + stationEntry.name);

                    // One decimal place, so a price of 31.46 shows as "31.5". A missing fuel type
                    // shows "---".
                    DecimalFormat fmt = new DecimalFormat("0.0");

                    // Price map values must be Doubles or absent; absent keys give null and the
                    // "---" text.
                    Double price98 = (Double) stationEntry.prices.get("Gas98");
                    // 無鉛 98
                    if (price98 != null)
                        viewHolder.gas98Text.setText(fmt.format(price98));
                    else
                        viewHolder.gas98Text.setText("---");

                    Double price95 = (Double) stationEntry.prices.get("Gas95");
                    // 無鉛 95
                    if (price95 != null)
                        viewHolder.gas95Text.setText(fmt.format(price95));
                    else
                        viewHolder.gas95Text.setText("---");

                    Double price92 = (Double) stationEntry.prices.get("Gas92");
                    // 無鉛 92
                    if (price92 != null)
                        viewHolder.gas92Text.setText(fmt.format(price92));
                    else
                        viewHolder.gas92Text.setText("---");

                    Double priceDie = (Double) stationEntry.prices.get("Diesel");
                    // 柴油
                    if (priceDie != null)
                        viewHolder.dieselText.setText(fmt.format(priceDie));
                    else
                        viewHolder.dieselText.setText("---");


                    viewHolder.priceChangeText.setVisibility(View.VISIBLE);

                    String textTemp;
                    double weekPrice = gasInfo.priceChange.gas;

                    // Zero shows the unchanged message. A positive change is shown in red as a
                    // rise. A negative change is shown in green as a fall with its sign removed,
                    // so -0.3 shows as 0.3.
                    if (weekPrice == 0) {
                        textTemp = "下週油價預測：汽油<b size='14px'><font color='#A85632'>不調整</font></b>";
                    } else {
                        if (weekPrice > 0) {
                            textTemp = "下週油價預測：汽油" + "<b size='14px'><font color='red'>" + "漲" + fmt.format(gasInfo.priceChange.gas) + "</font></b>元";
                        } else {
                            textTemp = "下週油價預測：汽油" + "<b size='14px'><font color='#009900'>" + "降" + fmt.format(-gasInfo.priceChange.gas) + "</font></b>元";
                        }
                    }

                    textTemp = Helpers.concatTwo(textTemp, "，柴油");

                    // The diesel change follows the same zero, positive and negative rules as
                    // gasoline, appended to the same text.
                    weekPrice = gasInfo.priceChange.diesel;
                    if (weekPrice == 0) {
                        textTemp = Helpers.concatTwo(textTemp, "<b size='14px'><font color='#A85632'>不調整</font></b>");
                    } else {

                        if (weekPrice > 0) {
                            textTemp += "<b size='14px'><font color='red'>" + "漲" + fmt.format(gasInfo.priceChange.diesel) + "</font></b>元。";
                        } else {
                            textTemp += "<b size='14px'><font color='#009900'>" + "降" + fmt.format(-gasInfo.priceChange.diesel) + "</font></b>元。";
                        }
                    }

                    // Html.fromHtml turns the bold and font tags into styled text, which is how
                    // the colours appear.
                    viewHolder.priceChangeText.setText(Html.fromHtml(textTemp));
                } else {
                    viewHolder.todayPriceText.setText("今日油價：---");
                    viewHolder.gas98Text.setText("---");
                    viewHolder.gas95Text.setText("---");
                    viewHolder.gas92Text.setText("---");
                    viewHolder.dieselText.setText("---");
                    // INVISIBLE keeps the row's height while the prices are unavailable.
                    viewHolder.priceChangeText.setVisibility(View.INVISIBLE);

                }
            } else if (holder instanceof ComponentViewHolder) {
                ComponentViewHolder viewHolder = (ComponentViewHolder) holder;
                // The row value is the position in reminders; see loadComponents.
                int valueIndex = rowTypes.get(position);
                ServiceReminder object = reminders.get(valueIndex);
                viewHolder.reminder = object;

                int iconResID = ComponentIcons.getItemIcon(object.property);
                viewHolder.icon.setImageResource(iconResID);

                viewHolder.name.setText(object.name);
                viewHolder.maxValue.setText(object.describeNext(getContext()));
                viewHolder.restValue.setText(object.describeRemaining(getContext()));

                // Thresholds: 0 or less uses the die bar, under 15 the danger bar, under 35 the
                // warning bar, and anything else the normal bar. For example, 20 gives the warning
                // bar.
                float remainPercent = object.getLowestRemaining();

                if (remainPercent <= 0) {
                    viewHolder.progressDrawable = getResources().getDrawable(R.drawable.progress_horizontal_die);
                } else if (remainPercent < 15.0f) {
                    viewHolder.progressDrawable = getResources().getDrawable(R.drawable.progress_horizontal_danger);
                } else if (remainPercent < 35.0f) {
                    viewHolder.progressDrawable = getResources().getDrawable(R.drawable.progress_horizontal_warning);
                } else {
                    viewHolder.progressDrawable = getResources().getDrawable(R.drawable.progress_horizontal_normal);
                }

                viewHolder.lifetime.setProgressDrawable(viewHolder.progressDrawable);

                // With no distance limit, only the date percentage is shown, and with no lifetime,
                // only the distance percentage. With both limits, the smaller value is the primary
                // progress and the larger is the secondary. For example, distance 40 and date 70
                // give progress 40 and secondary 70. The int casts drop the fractions.
                if (object.validDistance == 0) {
                    viewHolder.lifetime.setProgress((int) object.dateRemaining);
                    viewHolder.lifetime.setSecondaryProgress(0);
                } else if (object.lifeTime == 0){
                    viewHolder.lifetime.setProgress((int) object.odometerRemaining);
                    viewHolder.lifetime.setSecondaryProgress(0);
                } else {
                    if (object.odometerRemaining < object.dateRemaining) {
                        viewHolder.lifetime.setProgress((int) object.odometerRemaining);
                        viewHolder.lifetime.setSecondaryProgress((int) object.dateRemaining);
                    } else {
                        viewHolder.lifetime.setProgress((int) object.dateRemaining);
                        viewHolder.lifetime.setSecondaryProgress((int) object.odometerRemaining);
                    }
                }

                // Schedules a redraw so the new drawable and progress values appear.
                viewHolder.lifetime.postInvalidate();

                // 設定 card 圓角背景
                if (reminders.size() == 1) {
                    // only one item
                    viewHolder.card.setBackgroundResource(R.drawable.item_card_bg);
                } else if (valueIndex == 0) {
                    // is first item
                    viewHolder.card.setBackgroundResource(R.drawable.item_card_top_bg);
                } else {
                    // Backgrounds depend on the reminder's index. A single reminder gets the full
                    // card. With three reminders, index 0 took the top background above, 2 gets
                    // the bottom here, and 1 gets the middle.
                    if (reminders.size() - 1 == valueIndex) {
                        // is last item
                        viewHolder.card.setBackgroundResource(R.drawable.item_card_bottom_bg);
                    } else {
                        // is middle item
                        viewHolder.card.setBackgroundResource(R.drawable.item_card_middle_bg);
                    }
                }
            }

        }
    }
}

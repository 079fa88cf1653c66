/*
 * Shows the installation history of one component property for one car: a card for the latest
 * installation, then a title row and one row for each earlier installation. onCreate reads the car
 * and the property code from the arguments, onCreateView attaches a HistoryAdapter to the list,
 * and onStart queries the local database each time the fragment starts, computes remaining-life
 * percentages on the latest record and fills the adapter's currentRecord and pastRecords before
 * refreshing. The adapter builds every row from those two fields and colours the lifetime bar by
 * the lowest remaining percentage. Tapping the card or any row opens the maintenance form for that
 * record.
 */
package com.lorrinor.fragments.car;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.fragments.form.MaintenanceFragment;
import com.lorrinor.util.Utility;

import app.account.ServiceReminder;

import app.config.ComponentIcons;

import app.database.CarDatabase;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class CarComponentHistoryFragment extends Fragment {
    /**
     * Formats both distances and money with up to three decimals and no trailing zeros, e.g. 12.5
     * gives "12.5" and 3.14159 gives "3.142".
     */
    public final static DecimalFormat distanceFormat = new DecimalFormat("#.###");

    /**
     * Holder for position 0, the card for the latest installation.
     */
    public final class CurrentComponentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public final TextView name;
        public final TextView maxValue;
        public final TextView restValue;
        public final TextView cost;
        public final TextView rangeOdometerTitle;
        public final TextView rangeOdometer;
        public final TextView expiryDateTitle;
        public final TextView expiryDate;
        public final ProgressBar lifetimeBar;
        public final TextView specification;
        public final TableRow specificationRow;
        public final ImageView icon;
        /**
         * Set on every bind so that a click opens the form for the record currently shown.
         */
        public ServiceReminder record;

        /**
         * Drawable chosen during the last bind from the lowest remaining percentage.
         */
        public Drawable progressDrawable = null;

        public final View itemView;

        public CurrentComponentViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.itemView = itemView;
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            maxValue = itemView.findViewById(R.id.maxvalue);
            restValue = itemView.findViewById(R.id.restvalue);
            specification = itemView.findViewById(R.id.specification);
            rangeOdometerTitle = itemView.findViewById(R.id.range_odometer_title);
            rangeOdometer = itemView.findViewById(R.id.range_odometer);
            expiryDateTitle = itemView.findViewById(R.id.expiry_date_title);
            expiryDate = itemView.findViewById(R.id.expiry_date);
            lifetimeBar = itemView.findViewById(R.id.lifetime);
            specificationRow = itemView.findViewById(R.id.specificationRow);
            cost = itemView.findViewById(R.id.cost);
        }

        @Override
        public final void onClick(View view) {
            int defaultType = MaintenanceFragment.defaultType;
            // Opens the maintenance form with the car, the record's year value (which onStart
            // compares against CarFormNo) and 1.
            NavigationActivity.navigateFromFragment(
                    CarComponentHistoryFragment.this,
                    R.id.form_maintenance,
                    CarFormFragment.createArguments(carProperty, record.year, 1));
        }
    }

    /**
     * Holder for position 1; its text is fixed when the holder is created, so binding has nothing
     * to do for it.
     */
    public final class TitleViewHolder extends RecyclerView.ViewHolder {

        public TitleViewHolder(View itemView) {
            super(itemView);
            TextView title = itemView.findViewById(R.id.title);
            title.setText(R.string.install_record);
        }
    }

    /**
     * Holder for each earlier installation, from position 2 onward.
     */
    public final class RecordViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public final TextView date;
        public final TextView odometer;
        public final TextView item;
        public final TextView amount;
        public final TextView specification;
        public final TableRow specificationRow;
        public ServiceReminder record;

        public final View itemView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(this);
            specificationRow = itemView.findViewById(R.id.specificationRow);
            specification = itemView.findViewById(R.id.specification);
            date = itemView.findViewById(R.id.date);
            odometer = itemView.findViewById(R.id.odometer);
            amount = itemView.findViewById(R.id.amount);
            item = itemView.findViewById(R.id.item);

        }

        @Override
        public final void onClick(View view) {
            int defaultType = MaintenanceFragment.defaultType;
            // Same destination as the current card, built from this row's record.
            NavigationActivity.navigateFromFragment(
                    CarComponentHistoryFragment.this,
                    R.id.form_maintenance,
                    CarFormFragment.createArguments(carProperty, record.year, 1));
        }
    }

    /**
     * Rows are laid out by position: 0 is the current card, 1 is the title and position n from 2
     * on shows pastRecords[n - 2].
     */
    public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Null means no installation was found, so the list is empty; pastRecords is assigned only
         * when this is non-null.
         */
        public ServiceReminder currentRecord;
        public ArrayList<ServiceReminder> pastRecords;


        public final LayoutInflater inflater;

        /**
         * Needs an attached context, which holds when it is created from onCreateView.
         */
        public HistoryAdapter() {
            inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getItemCount() {
            // No current record gives 0 rows; three past records give 5 (card, title and three
            // rows); no past records give 1, so the title is shown only when there is something
            // under it.
            if (currentRecord == null) {
                return 0;
            } else {
                int size = pastRecords.size();
                if (size > 0) {
                    return size + 2;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public final int getItemViewType(int position) {
            // The type follows from the position alone, matching the fixed layout described on the
            // class.
            if (position == 0) {
                return 0;
            } else if (position == 1) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public final void onBindViewHolder(
                @NonNull RecyclerView.ViewHolder recyclerViewHolder, int i) {
            if (recyclerViewHolder instanceof CurrentComponentViewHolder) {
                CurrentComponentViewHolder holder = (CurrentComponentViewHolder) recyclerViewHolder;
                ServiceReminder reminder = currentRecord;
                holder.record = reminder;
                // A null specification hides its whole table row instead of leaving an empty
                // label.
                if (holder.record.specification == null) {
                    holder.specificationRow.setVisibility(View.GONE);
                } else {
                    holder.specificationRow.setVisibility(View.VISIBLE);
                    holder.specification.setText(holder.record.specification);
                }
                int iconRes = ComponentIcons.getItemIcon(reminder.property);
                holder.icon.setImageResource(iconRes);
                holder.name.setText(reminder.name);
                holder.maxValue.setText(reminder.describeNext(getContext()));
                holder.restValue.setText(reminder.describeRemaining(getContext()));

                // A validDistance of 0 means no distance limit, so the install odometer is shown
                // instead of a range.
                if (holder.record.validDistance == 0) {
                    holder.rangeOdometerTitle.setText(R.string.install_odometer);
                    holder.rangeOdometer.setText(reminder.formatDistance(getContext()));
                } else {
                    holder.rangeOdometerTitle.setText(R.string.range_odometer);
                    // Unit 0 shows kilometres directly, e.g. distanceKm 20000 and validDistance
                    // 5000 give 20000 to 25000; any other unit converts both ends to rounded
                    // miles.
                    holder.rangeOdometer.setText(
                            reminder.unit == 0 ?
                                    getContext().getString(R.string.odometer_range_value_km,
                                            reminder.distanceKm,
                                            reminder.distanceKm + reminder.validDistance) :
                                    getContext().getString(R.string.odometer_range_value_mile,
                                            Utility.kilometersToMilesRounded(reminder.distanceKm),
                                            Utility.kilometersToMilesRounded(reminder.distanceKm + reminder.validDistance)));
                }

                // A lifeTime of 0 means no time limit, so only the install date from label is
                // shown.
                if (holder.record.lifeTime == 0) {
                    holder.expiryDateTitle.setText(R.string.install_date);
                    holder.expiryDate.setText(reminder.label);
                } else {
                    holder.expiryDateTitle.setText(R.string.expiry_date);
                    // Expiry is the install date plus lifeTime months, minus one day, e.g. an
                    // install on the 15th with lifeTime 6 expires on the 14th six months later; if
                    // label cannot be parsed, the calendar keeps the current time.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        c.setTime(sdf.parse(reminder.label));
                    } catch (ParseException ignore) {
                    }
                    c.add(Calendar.MONTH, reminder.lifeTime);
                    c.add(Calendar.DATE, -1);
                    holder.expiryDate.setText(getContext().getString(
                            R.string.expiry_date_value,
                            reminder.label, sdf.format(c.getTime())));
                }

                // Cost is price times scale, e.g. 2.5 × 4 shows "10".
                double d = reminder.price * reminder.scale;
                holder.cost.setText(distanceFormat.format(d));

                // Thresholds on the lowest remaining percentage: 0 or less uses the die style,
                // under 15 danger, under 35 warning, otherwise normal; e.g. 20 selects warning.
                float p = reminder.getLowestRemaining();
                if (p <= 0f) {
                    holder.progressDrawable =
                            getResources().getDrawable(R.drawable.progress_horizontal_die);
                } else if (p < 15) {
                    holder.progressDrawable =
                            getResources().getDrawable(R.drawable.progress_horizontal_danger);
                } else if (p < 35) {
                    holder.progressDrawable =
                            getResources().getDrawable(R.drawable.progress_horizontal_warning);
                } else {
                    holder.progressDrawable =
                            getResources().getDrawable(R.drawable.progress_horizontal_normal);
                }
                holder.lifetimeBar.setProgressDrawable(holder.progressDrawable);
                // With only one limit set, the bar shows that percentage and clears the secondary
                // progress.
                if (reminder.validDistance == 0) {
                    holder.lifetimeBar.setProgress((int) reminder.dateRemaining);
                    holder.lifetimeBar.setSecondaryProgress(0);
                } else if (reminder.lifeTime == 0) {
                    holder.lifetimeBar.setProgress((int) reminder.odometerRemaining);
                    holder.lifetimeBar.setSecondaryProgress(0);
                } else {
                    // With both limits, the smaller percentage is primary and the larger is
                    // secondary, e.g. odometer 40 and date 70 give primary 40 and secondary 70.
                    if (reminder.odometerRemaining < reminder.dateRemaining) {

                        holder.lifetimeBar.setProgress((int) reminder.odometerRemaining);
                        holder.lifetimeBar.setSecondaryProgress((int) reminder.dateRemaining);

                    } else {

                        holder.lifetimeBar.setProgress((int) reminder.dateRemaining);
                        holder.lifetimeBar.setSecondaryProgress((int) reminder.odometerRemaining);
                    }
                }
                holder.lifetimeBar.postInvalidate();
            } else if (recyclerViewHolder instanceof RecordViewHolder) {
                RecordViewHolder holder = (RecordViewHolder) recyclerViewHolder;
                // Past records start at position 2, after the card and the title.
                ServiceReminder reminder = pastRecords.get(i - 2);
                Context context = getContext();
                holder.record = reminder;
                holder.date.setText(reminder.label);
                holder.odometer.setText(reminder.formatDistance(context));
                double d = reminder.price * reminder.scale;
                // This row shows the amount with a "$" prefix, while the current card's cost has
                // none.
                holder.amount.setText("$" + distanceFormat.format(d));
                holder.item.setText(reminder.name);
                if (holder.record.specification != null) {
                    holder.specificationRow.setVisibility(View.VISIBLE);
                    holder.specification.setText(reminder.specification);
                } else {
                    holder.specificationRow.setVisibility(View.GONE);
                }

                // The last row gets the bottom card background so that the group is visually
                // closed; every other row gets the middle background.
                if (pastRecords.size() - 1 == i - 2) {
                    holder.itemView.setBackgroundResource(
                            R.drawable.item_card_bottom_bg);
                } else {
                    holder.itemView.setBackgroundResource(
                            R.drawable.item_card_line_middle_bg);
                }
            }
        }

        @Override
        public final @NonNull RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            // View types 0 and 1 map to the card and the title; any other value produces a record
            // row.
            switch (viewType) {
                case 0:
                    return new CurrentComponentViewHolder(inflater.inflate(
                            R.layout.list_item_current_component, parent, false));
                case 1:
                    return new TitleViewHolder(inflater.inflate(
                            R.layout.list_item_card_title, parent, false));
                default:
                    return new RecordViewHolder(inflater.inflate(
                            R.layout.list_item_component_install_record, parent, false));
            }
        }
    }

    public HistoryAdapter adapter;
    public RecyclerView historyList;
    /**
     * Car whose history is shown; it is read from the "CarPropertyObject" argument.
     */
    public CarPropertyObject carProperty;
    /**
     * Component property code used to filter both queries; it is read from the "Property"
     * argument.
     */
    public int property;

    public CarComponentHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, carProperty stays null and property stays 0.
        Bundle args = getArguments();
        if (args != null) {
            carProperty = (CarPropertyObject) args.getSerializable("CarPropertyObject");
            property = args.getInt("Property");
        }
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fm_component_history, container, false);
        // The activity may be absent, so the title is set only when there is one.
        if (getActivity() != null)
            getActivity().setTitle(R.string.fm_component_history);

        historyList = view.findViewById(R.id.list);
        historyList.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new HistoryAdapter();
        historyList.setAdapter(adapter);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The database is opened and closed within each onStart, so returning from the maintenance
        // form reloads fresh data.
        CarDatabase database = new CarDatabase(getContext());
        database.open();
        // Latest installed component of this property
        Cursor cursor = database.db.rawQuery("SELECT CarComponent.UUID,CarComponent.CarFormNo,CarComponent.Name,CarComponent.Specification,CarComponent.Comment,CarComponent.Qty,CarComponent.UnitPrice,CarComponent.Property,CarComponent.ValidDistance,CarComponent.LifeTime,max(Odometer) as Odometer,strftime('%Y-%m-%d',datetime(Date,'localtime')) FROM CarComponent JOIN CarForm ON CarForm.No = CarComponent.CarFormNo WHERE CarForm.Remove=0 AND CarPropertyId = ? AND Property=? ORDER By Odometer DESC",
                new String[]{String.valueOf(carProperty.id), String.valueOf(property)});
        ServiceReminder current;
        // The query uses max() with no GROUP BY, so SQLite returns one row even when nothing
        // matches, with null columns; a null first column is treated as no installation.
        if (cursor.moveToNext() && !cursor.isNull(0)) {
            current = CarDatabase.readComponent(cursor);
        } else {
            current = null;
        }
        cursor.close();
        adapter.currentRecord = current;
        if (current != null) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar now = Calendar.getInstance();
            Calendar installed = Calendar.getInstance();
            try {
                // If label cannot be parsed, installed keeps the current time, which makes months
                // 0.
                installed.setTime(format.parse(adapter.currentRecord.label));
            } catch (ParseException ignore) {
            }
            // Months elapsed are counted from year and month fields only, ignoring days, e.g. an
            // install in March of last year with the current month January gives 12 + 0 - 2 = 10.
            int yearMonths = (now.get(Calendar.YEAR) - installed.get(Calendar.YEAR)) * 12;
            int months = now.get(Calendar.MONTH) + yearMonths - installed.get(Calendar.MONTH);
            ServiceReminder record = adapter.currentRecord;
            // Kilometres driven since installation: the car's current odometer minus the odometer
            // recorded at installation.
            int distance = carProperty.odometer - record.distanceKm;
            if (record.lifeTime > 0) {
                // Percentage of time left, e.g. lifeTime 12 with 3 months elapsed gives 75; it
                // goes negative once the time is exceeded.
                record.dateRemaining = (record.lifeTime - months) * 100.0F / record.lifeTime;
            }
            if (record.validDistance > 0) {
                // Percentage of distance left, e.g. validDistance 5000 with 1000 km driven gives
                // 80; it goes negative once the distance is exceeded.
                record.odometerRemaining = (record.validDistance - distance) * 100.0F / record.validDistance;
            }
            // Unit set on the record decides between the km and mile range in the card.
            record.unit = carProperty.getDistanceUnit();
            // Earlier installations, excluding the current one
            ArrayList<ServiceReminder> list = new ArrayList<>();
            // Excludes the form of the current record by comparing CarFormNo with its year value,
            // and groups by form so that each form gives one row, ordered from highest odometer
            // down.
            Cursor pastCursor = database.db.rawQuery("SELECT CarComponent.UUID,CarComponent.CarFormNo,CarComponent.Name,CarComponent.Specification,CarComponent.Comment,CarComponent.Qty,CarComponent.UnitPrice,CarComponent.Property,CarComponent.ValidDistance,CarComponent.LifeTime,CarForm.Odometer,strftime('%Y-%m-%d',datetime(Date,'localtime')) AS Date FROM CarForm JOIN CarComponent ON CarComponent.CarFormNo=CarForm.No WHERE Remove=0 AND CarPropertyId=? AND CarComponent.Property=? AND CarComponent.CarFormNo<>? GROUP BY CarForm.No ORDER BY Odometer DESC",
                    new String[]{String.valueOf(carProperty.id), String.valueOf(property),
                            String.valueOf(adapter.currentRecord.year)});
            while (pastCursor.moveToNext()) {
                list.add(CarDatabase.readComponent(pastCursor));
            }
            pastCursor.close();
            adapter.pastRecords = list;
            // Each past record gets the car's unit as well, for formatDistance in the rows.
            for (ServiceReminder past : list) {
                past.unit = carProperty.getDistanceUnit();
            }
        }
        database.close();
        Objects.toString(adapter.currentRecord);
        // Refreshes the whole list, since both the row count and every row may have changed.
        adapter.notifyDataSetChanged();
    }
}

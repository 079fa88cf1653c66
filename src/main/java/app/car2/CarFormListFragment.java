/*
 * Shows one car's records in a RecyclerView, filtered by a segmented control with all,
 * maintenance, fuel and expense buttons, and shows a count for each category on its button. The
 * fragment reads its car from the arguments. Both updateCarProperty and onCheckedChanged reset the
 * list by setting state on the inner adapter and calling refreshCount, which recounts matching
 * rows in SQLite and clears the page cache. The adapter reports that count plus one trailing
 * spacer row, and loads records lazily in pages of 50 through getFormPage, caching each record by
 * list position. Tapping a record opens its form screen through NavigationActivity.
 */
package app.car2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.widget.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;

import app.database.CarDatabase;
import app.model.CarItem;
import app.model.CarStatus;
import app.viewholders.BaseRecordViewHolder;
import app.viewholders.ElectricRecordViewHolder;
import app.viewholders.FuelRecordViewHolder;
import app.viewholders.SimpleRecordViewHolder;
import app.viewholders.TitleViewHolder;

public class CarFormListFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    public static final int FIRST_INDEX = 0;

    public RecyclerView list;
    public TextView emptyText;
    public LinearLayout listBox;
    public RadioButton allButton, maintenanceButton, fuelButton, expensesButton;

    /**
     * Car whose records are listed, or null for the empty state; the fragment's count query and
     * every adapter query read it.
     */
    public CarPropertyObject carProperty;
    public CarFormAdapter adapter;

    public LinearLayoutManager layoutManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null) {
            // Without arguments carProperty stays null, so the later updateCarProperty call shows
            // the empty text.
            carProperty = (CarPropertyObject)arguments.getSerializable("CarPropertyObject");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_car_form_list, container, false);

        listBox = (LinearLayout)v.findViewById(R.id.list_box);
        emptyText = (TextView)v.findViewById(R.id.no_any_car);

        allButton = (RadioButton) v.findViewById(R.id.all_list);
        maintenanceButton = (RadioButton) v.findViewById(R.id.maintenance);
        fuelButton = (RadioButton) v.findViewById(R.id.fuel);
        expensesButton = (RadioButton) v.findViewById(R.id.expenses);

        list = v.findViewById(R.id.list);
        layoutManager= new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);

        // The adapter constructor already calls refreshCount, so it queries the database for the
        // car set in onCreate.
        adapter = new CarFormAdapter(getContext());
        list.setAdapter(adapter);

        SegmentedGroup segmented = v.findViewById(R.id.segmented);
        segmented.setOnCheckedChangeListener(this);
        // The listener is attached first, so if this changes the selection, onCheckedChanged runs
        // and sets the adapter's formType to -1.
        segmented.check(R.id.all_list);

        // Must come after the views and adapter exist, because it writes to both.
        updateCarProperty(carProperty);

        return v;
    }

    /**
     * Switches the list to another car, or to the empty state for null. The scroll position resets
     * only when the car id changes, so refreshing the same car keeps it. Callers must invoke it
     * after onCreateView, since it touches the views and the adapter.
     */
    public final void updateCarProperty(CarPropertyObject property) {
        if(property == null) {
            // 切换车辆为空
            carProperty = null;
            emptyText.setVisibility(View.VISIBLE);
            listBox.setVisibility(View.GONE);
            return;
        }

        if(carProperty == null || carProperty.id != property.id) {
            // 不同车
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
        carProperty = property;

        // 设置加油机图标大小
        int dimen = (int)(24 * getContext().getResources().getDisplayMetrics().density);
        Drawable drawable;
        // Electric cars get a charging icon on the fuel filter in place of the fuel icon.
        if(carProperty.carInfo.isEV()) {
            drawable = getResources().getDrawable(R.drawable.radio_charge);
        } else {
            drawable = getResources().getDrawable(R.drawable.radio_fuel);
        }
        // setCompoundDrawables draws with these bounds, so the icon is 24 dp square, for example
        // 72 px at density 3.0.
        drawable.setBounds(0, 0, dimen, dimen);
        fuelButton.setCompoundDrawables(drawable, null, null, null);

        // Resets the adapter's count and cache for the new car and keeps the current filter.
        adapter.refreshCount();

        emptyText.setVisibility(View.GONE);
        listBox.setVisibility(View.VISIBLE);

        // 加载数量
        CarDatabase database = new CarDatabase(getContext());
        database.open();
        long carPropertyId = property.id;
        HashMap<Integer, Integer> typeCount = new HashMap<>();
        // Counts live records per category in one pass. Types 1 and 2 keep their value and every
        // other type folds into 0, which matches the adapter's formType codes. A category with no
        // rows returns no group at all.
        Cursor cursor = database.db.rawQuery(
                "SELECT" +
                        " CASE WHEN Type == 1 OR Type==2" +
                        " THEN Type ELSE 0 END AS FormType,COUNT(No)" +
                        " FROM CarForm" +
                        " WHERE Remove=0" +
                        " AND CarPropertyId = " + carPropertyId +
                        " GROUP BY FormType",
                null);
        // Maps category code to count; for example, rows (0,3) and (2,5) give expenses 3, fuel 5
        // and no maintenance entry.
        while(cursor.moveToNext()) {
            typeCount.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        database.close();

        int countAll = 0;

        // A missing key means zero records, so the button shows 0 and the category adds nothing to
        // the total.
        Integer countOther = typeCount.get(0);
        if(countOther == null) {
            expensesButton.setText("0");
        } else {
            countAll += countOther;
            expensesButton.setText(String.valueOf(countOther));
        }

        Integer countMaintenance = typeCount.get(1);
        if(countMaintenance == null) {
            maintenanceButton.setText("0");
        } else {
            countAll += countMaintenance;
            maintenanceButton.setText(String.valueOf(countMaintenance));
        }

        Integer countFuel = typeCount.get(2);
        if(countFuel == null) {
            fuelButton.setText("0");
        } else {
            countAll += countFuel;
            fuelButton.setText(String.valueOf(countFuel));
        }

        // The all count is the sum of the three groups, for example 3 + 0 + 5 = 8.
        allButton.setText(String.valueOf(countAll));
    }

    /**
     * Maps the segment to a formType code: 0 for expenses, 1 for maintenance and 2 for fuel. Any
     * other id, the all button included, leaves -1, which means unfiltered. It scrolls to the top
     * because positions from the previous filter mean nothing in the new one.
     */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        int categoryId = -1;
        switch (checkedId) {
            case R.id.expenses: {
                categoryId = 0;
                break;
            }
            case R.id.maintenance: {
                categoryId = 1;
                break;
            }
            case R.id.fuel: {
                categoryId = 2;
                break;
            }
        }
        layoutManager.scrollToPositionWithOffset(0, 0);
        adapter.formType = categoryId;
        adapter.refreshCount();
    }

    /**
     * Holder for the trailing spacer row; it carries no data, so onBindViewHolder matches none of
     * its branches for it.
     */
    public final class FabSpaceViewHolder extends RecyclerView.ViewHolder {

        public FabSpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Pages records out of SQLite on demand. formType is both the filter code (-1 all, 0 expenses,
     * 1 maintenance, 2 fuel) and the base view type. formCount is the number of matching rows as
     * fetched by refreshCount, which must run after any change to formType or the car.
     */
    public final class CarFormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BaseRecordViewHolder.RecordClickListener {

        /**
         * Copied from the car on each refreshCount; together with formType 2 it selects the
         * electric layout.
         */
        public boolean isEv = false;
        public int formCount = 0;
        // 保存 FORM 的缓存
        public final LruCache<Integer, CarStatus> pageCache = new LruCache<>(4 * 1024 * 1024);
        public final LayoutInflater inflater;
        public final Context context;
        public int formType;

        public CarFormAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            // Starts unfiltered, matching the all button.
            this.formType = -1;
            refreshCount();
        }

        public final void refreshCount() {
            // 刷新缓存
            pageCache.evictAll();

            if(carProperty != null) {
                // 重新查询总数
                CarDatabase database = new CarDatabase(context);
                database.open();
                long carPropertyId = carProperty.id;
                int type = formType;
                // Uses the same car and Remove conditions as getFormPage; the two queries must
                // stay in step or the count and the paged positions disagree.
                StringBuilder sql = new StringBuilder("SELECT COUNT(No) FROM CarForm WHERE Remove=0 AND CarPropertyId ="+carPropertyId);

                // -1 adds no clause, 1 or 2 adds an exact type match, and any other code selects
                // every type except 1 and 2.
                switch (type) {
                    case -1: {
                        // 显示全部
                        break;
                    }
                    case 2: {
                        // 只显示加油
                        sql.append(" AND Type=").append(type);
                        break;
                    }
                    case 1: {
                        // 只显示维护
                        sql.append(" AND Type=").append(type);
                        break;
                    }
                    default: {
                        // 不显示维护和加油
                        sql.append(" AND Type NOT IN(1,2)");
                        break;
                    }
                }
                Cursor cursor = database.db.rawQuery(sql.toString(), null);

                int formCount = 0;
                if(cursor.moveToNext()) {
                    formCount = cursor.getInt(0);
                }
                cursor.close();

                // The local count shadows the field inside this block, so it is copied across
                // here.
                this.formCount = formCount;
                database.close();

                // 更新是否是电动车
                isEv = carProperty.carInfo.isEV();
            } else {
                // Here formCount is the field, because the local exists only in the if block; the
                // list then holds just the spacer row.
                formCount = 0;
            }
            // 刷新 Adapter
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            // One extra position for the trailing spacer, so even an empty result has one item.
            return formCount + 1;
        }

        @Override
        public final int getItemViewType(int position) {
            // Position formCount is the spacer: with 8 records, positions 0 to 7 are records and 8
            // is the spacer. The negative codes -100 and -99 cannot clash with formType values -1
            // to 2.
            if(formCount == position) {
                // 最后一条信息
                return -100;
            } else if(isEv && formType == 2) {
                // EV
                return -99;
            } else {
                return formType;
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each record holder is bound to the record at its position, fetched through the page
            // cache.
            if(holder instanceof SimpleRecordViewHolder) {
                ((SimpleRecordViewHolder) holder).bind(carProperty, getFormPage(position));
            } else if(holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).bind(carProperty, getFormPage(position));
            } else if(holder instanceof FuelRecordViewHolder) {
                ((FuelRecordViewHolder) holder).bind(carProperty, getFormPage(position));
            } else if(holder instanceof ElectricRecordViewHolder) {
                ((ElectricRecordViewHolder) holder).bind(carProperty, getFormPage(position));
            }
        }

        /**
         * Type -1 uses the compact all-records layout and 2 the fuel layout; 0 and 1 fall through
         * to the titled layout at the end.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -100) {
                // Last item
                return new FabSpaceViewHolder(inflater.inflate(R.layout.list_item_fab_space, parent, false));
            }
            if (viewType == -99) {
                View v = inflater.inflate(R.layout.list_item_form_fuel_ev, parent, false);
                ElectricRecordViewHolder holder = new ElectricRecordViewHolder(v);
                // The adapter is each holder's click listener, so taps arrive at onRecordClick.
                holder.clickListener = this;
                return holder;
            }
            if (viewType == -1) {
                View v = inflater.inflate(R.layout.list_item_all_form, parent, false);
                SimpleRecordViewHolder holder = new SimpleRecordViewHolder(v);
                holder.clickListener = this;
                return holder;
            }
            if (viewType == 2) {
                View v = inflater.inflate(R.layout.list_item_form_fuel, parent, false);
                FuelRecordViewHolder holder = new FuelRecordViewHolder(v);
                holder.clickListener = this;
                return holder;
            }
            View v = inflater.inflate(R.layout.list_item_form_text, parent, false);
            TitleViewHolder holder = new TitleViewHolder(v);
            holder.clickListener = this;
            return holder;
        }

        /**
         * Opens the tapped record in its own form screen: type 1 maintenance, 2 fuel, any other
         * an expense.
         */
        @Override
        public final void onRecordClick(CarStatus status) {
            int destination;
            switch (status.level) {
                case 1: destination = R.id.form_maintenance; break;
                case 2: destination = R.id.form_fuel; break;
                default: destination = R.id.form_expense; break;
            }
            // kind carries the record's No column and level its Type column, as filled in by
            // getFormPage.
            NavigationActivity.launch(getActivity(), R.navigation.car_manager_graph, destination,
                    CarFormFragment.createArguments(carProperty, status.kind, status.level));
        }

        /**
         * Returns the record at a list position, loading the whole 50-row page that contains it on
         * a cache miss. It returns null when the query yields no row for that position.
         */
        public final CarStatus getFormPage(int requestFormIndex) {
            CarStatus lastPage = pageCache.get(requestFormIndex);
            if (lastPage != null) {
                // 此组已缓存
                return lastPage;
            }

            // Page number; for example, position 123 gives page 2.
            int pageStart = requestFormIndex / 50;

            CarDatabase database = new CarDatabase(context);
            database.open();
            StringBuilder sqlCondition = new StringBuilder();

            long carPropertyId = carProperty.id;
            int type = formType;

            // The first join gives Updated a non-null value only for forms with at least one
            // attachment where Uploaded = 0. The second gives HasError 1 only for forms with an
            // attachment whose StatusCode is above 0. Forms without such attachments get NULL in
            // those columns.
            sqlCondition.append("SELECT No,Id,CarPropertyId,Etag,CreateTime,UpdateTime,Date,Odometer,Amount,Type,Payment,Title,Comment,Location,LastModifiedUser,Remove,Dirty,Updated,HasError FROM CarForm LEFT JOIN(SELECT CarFormNo, CASE WHEN COUNT(Uploaded) > 0 THEN 0 ELSE 1 END AS Updated FROM CarFormAttachment WHERE  Uploaded = 0 GROUP BY  CarFormNo ) AS Attach ON Attach.CarFormNo = CarForm.No LEFT JOIN ( SELECT CarFormNo, CASE WHEN COUNT(StatusCode) > 0 THEN 1 ELSE 0 END AS HasError FROM CarFormAttachment WHERE  StatusCode > 0 GROUP BY  CarFormNo ) AS AttachError ON AttachError.CarFormNo = CarForm.No WHERE Remove=0 AND CarPropertyId=").append(carPropertyId);

            switch (type) {
                case -1: {
                    // 查询全部
                    break;
                }
                case 2: {
                    // 只查询加油
                    sqlCondition.append(" AND Type=").append(type);
                    break;
                }
                case 1: {
                    // 只查询维护
                    sqlCondition.append(" AND Type=").append(type);
                    break;
                }
                default: {
                    // 不查询加油,维护
                    sqlCondition.append(" AND Type NOT IN(1,2)");
                    break;
                }
            }

            // 本页第一条记录的位置
            int formOffset = pageStart * 50;
            // Page 2 becomes LIMIT 100,50, which is rows 100 to 149 in the list's sort order.
            sqlCondition.append(" ORDER BY Odometer DESC,Date DESC LIMIT ").append(formOffset).append(",50");

            ArrayList<CarStatus> forms = new ArrayList<>();
            Cursor cursor = database.db.rawQuery(sqlCondition.toString(), null);
            // Columns are read by their position in the SELECT list above, so the select and these
            // indexes must change together.
            while(cursor.moveToNext()) {
                CarStatus car = new CarStatus();
                car.kind = cursor.getInt(0);
                car.startTime = cursor.getLong(1);
                car.endTime = cursor.getLong(2);//车id
                car.place = cursor.getString(3);//eTag
                car.memo = cursor.getString(4);
                car.title = cursor.getString(5);
                car.timestamp = cursor.getString(6);
                car.score = cursor.getInt(7);//此时里程
                car.distance = cursor.getFloat(8);//金额
                car.level = cursor.getInt(9);//1为维修 2为加油
                car.count = cursor.getInt(10);//支付
                car.label = cursor.getString(11);
                car.category = cursor.getString(12);
                car.owner = cursor.getString(13);
                car.location = cursor.getString(14);
                car.reminderEnabled = cursor.getInt(15) == 1;
                car.notifyEnabled = cursor.getInt(16) == 1;
                // changed is true when some attachment has Uploaded = 0, and synced is true when
                // some attachment has a StatusCode above 0, as the two joins produce.
                car.changed = !cursor.isNull(17);
                car.synced = !cursor.isNull(18);
                forms.add(car);
            }
            cursor.close();

            // One extra query per record loads its attachments by the form's No, held in kind,
            // sorted by title.
            for (CarStatus car : forms) {

                Cursor cursor2 = database.db.rawQuery("SELECT * FROM CarFormAttachment WHERE CarFormNo=? ORDER BY Title ASC", new String[]{String.valueOf(car.kind)});
                while (cursor2.moveToNext()) {
                    CarItem item = new CarItem();
                    item.idKey = cursor2.getString(cursor2.getColumnIndex("UUID"));
                    item.size = cursor2.getInt(cursor2.getColumnIndex("Size"));
                    item.value = cursor2.getString(cursor2.getColumnIndex("MimeType"));
                    item.name = cursor2.getString(cursor2.getColumnIndex("Title"));
                    // Unlike the main query, these columns are looked up by name, so their order
                    // in the table does not matter.
                    item.enabled = cursor2.getInt(cursor2.getColumnIndex("Uploaded")) == 1;
                    item.order = cursor2.getInt(cursor2.getColumnIndex("StatusCode"));
                    car.addItem(item);
                }
                cursor2.close();
            }
            for (CarStatus car : forms) {
                // Records are stored at consecutive positions from the page start, so the other
                // positions on this page become cache hits.
                pageCache.put(formOffset++, car);
            }
            database.close();
            return pageCache.get(requestFormIndex);
        }
    }
}

/*
 * Drives a vehicle listing search screen: a type switch, a sort spinner and a filter panel of four
 * cascading spinners (brand, model, variant, year) feed a paged RecyclerView adapter. Choosing a
 * type loads brands, a brand loads models, a model loads variants and a variant loads years, each
 * through a ServerAsyncTask subclass that posts to a LorlaVo path and refills the next spinner
 * with an "all" entry in front. The picked ids live in fields shared by the listeners and tasks,
 * and only become a filter string when Search is pressed. Every sort change or search replaces the
 * list adapter, which fetches pages of 50 as its loading row is bound.
 */
package com.lorrinor.fragments.lorlaVo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.SegmentedGroup;

import app.config.BitmapLoadTask;
import app.config.ConfigClient;
import app.config.RegionList;
import app.config.UnitPreference;
import app.net.ApiClient;
import app.net.IdNameItem;
import app.net.IdNameValue;
import app.net.ListingSummary;
import app.net.ModelItem;
import app.parser.BrandListParser;
import app.parser.BrandModelListParser;
import app.parser.CarBriefListReader;
import app.parser.ServerResponse;
import app.parser.VariantListReader;
import app.parser.YearListReader;
import app.lorlavo.task.LorlaVoListTask;
import app.lorlavo.task.ServerAsyncTask;

import app.brand.BrandLookup;


import base.BaseFragment;

import holder.LoadingViewHolder;
import holder.NoStoreViewHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;

import com.lorrinor.server.ServerException;

/**
 * One instance listens to all five spinners, the three filter buttons and the type group, and
 * tells the sources apart by view id.
 */
public class LorlaVoInfoSearchFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Position the sort spinner is set to when the view is built.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Maps a type value to its radio button: index 1 scooter, 2 motorcycle, 3 car, and 0 also car;
     * onCreateView indexes it with type, so type must lie in 0..3.
     */
    public final int[] typeButtonIds = {R.id.car, R.id.scooter, R.id.motorcycle, R.id.car};

    public RecyclerView recyclerView;
    public FrameLayout filterBox;
    public Spinner brandSpinner;
    public Spinner modelSpinner;
    public Spinner variantSpinner;
    public Spinner yearSpinner;

    // 3 car, 2 motorcycle, 1 scooter
    public int type = 3;
    /**
     * Position picked in the sort spinner, handed to each new adapter.
     */
    public int sortOrder = 0;

    /**
     * Ids picked in the filter spinners, where 0 means "all" at that level; each level is zeroed
     * whenever a level above it changes.
     */
    public int brandId = 0;
    public int modelId = 0;
    public int variantId = 0;
    public int year = 0;

    /**
     * Leaves a single "all" entry and disables the spinner, so a lower level cannot be picked
     * until its list arrives and the matching task's deliverResult enables it again.
     */
    public final void resetSpinner(Spinner spinner) {
        String[] items = {getString(R.string.spinner_all)};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(spinner.getContext(), R.layout.simple_spinner_item_center, items);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setEnabled(false);
    }

    /**
     * Gives the display name shown in the brand spinner for each brand name from the server.
     */
    public BrandLookup brandNames;

    /**
     * Lists behind the filter spinners; spinner position p maps to list index p - 1 because
     * position 0 is the "all" entry. Each is replaced by its load task's deliverResult.
     */
    public ArrayList<IdNameItem> brands;
    /**
     * The latest brand load, kept so a type change can cancel it before starting another.
     */
    public BrandsLoadTask brandsTask;
    public ArrayList<ModelItem> models;
    public ArrayList<IdNameValue> variants;
    public ArrayList<Integer> years;

    @Override
    public boolean onBackPressed() {
        // Returns false after hiding an open filter panel and true when the panel was already
        // gone.
        if (filterBox.getVisibility() != View.GONE) {
            filterBox.setVisibility(View.GONE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Filter string sent with the list request, or null for none; built by the Search button and
     * cleared when a new brand list arrives.
     */
    public String filterQuery = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter: {
                filterBox.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.filter_cancel: {
                filterBox.setVisibility(View.GONE);
                break;
            }
            case R.id.filter_search: {
                // A level is written only when every level above it is set, e.g. brandId 5,
                // modelId 12, variantId 0, year 2018 gives "B:5,M:12"; the year is dropped because
                // no variant was chosen.
                StringBuilder sb = new StringBuilder();
                if (brandId > 0) {
                    sb.append('B');
                    sb.append(':');
                    sb.append(brandId);
                    if (modelId > 0) {
                        sb.append(',').append('M');
                        sb.append(':');
                        sb.append(modelId);
                        if (variantId > 0) {
                            sb.append(',').append('V');
                            sb.append(':');
                            sb.append(variantId);
                            if (year > 0) {
                                sb.append(',').append('Y');
                                sb.append(':');
                                sb.append(year);
                            }
                        }
                    }
                }
                filterQuery = sb.toString();
                // No brand means no filter, passed on as null rather than an empty string.
                if (filterQuery.isEmpty()) filterQuery = null;
                // A new adapter starts again from page 1 with the current type and sort order.
                recyclerView.setAdapter(new LorlaVoAdapter(context, type, sortOrder, filterQuery));
                filterBox.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt gives 0 when "Type" is absent, which typeButtonIds maps to the car
            // button.
            type = bundle.getInt("Type");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first leaves only the sale_car items in the menu.
        menu.clear();
        inflater.inflate(R.menu.sale_car, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View root = inflater.inflate(R.layout.fm_lorlavo_search, container, false);
        // The list comes first: the sort spinner's first selection, which may be reported at once,
        // puts the first adapter on it.
        recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        //get spinner view
        Spinner spinner = root.findViewById(R.id.sort_spinner);
        spinner.setOnItemSelectedListener(this);

        //set adapter on spinner
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.lorlavo_search_sort));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(DEFAULT_INDEX);

        final TextView filterButton = root.findViewById(R.id.filter);
        Utility.setRippleBackground(filterButton);
        filterButton.setOnClickListener(this);

        filterBox = root.findViewById(R.id.filter_box);
        Button searchButton = root.findViewById(R.id.filter_search);
        searchButton.setOnClickListener(this);
        Button cancelButton = root.findViewById(R.id.filter_cancel);
        cancelButton.setOnClickListener(this);

        SegmentedGroup group = root.findViewById(R.id.segmented);
        group.setOnCheckedChangeListener(this);
        // Checking the button for the current type hands off to onCheckedChanged, the only place
        // in this class that starts a brand load.
        int radioId = typeButtonIds[type];
        group.check(radioId);

        // BrandsLoadTask.deliverResult reads this to name each brand entry.
        brandNames = new BrandLookup(getContext());

        brandSpinner = root.findViewById(R.id.brand);
        brandSpinner.setOnItemSelectedListener(this);

        modelSpinner = root.findViewById(R.id.model);
        modelSpinner.setOnItemSelectedListener(this);

        variantSpinner = root.findViewById(R.id.variant);
        variantSpinner.setOnItemSelectedListener(this);

        yearSpinner = root.findViewById(R.id.yearly);
        yearSpinner.setOnItemSelectedListener(this);

        // All four start with only "all" and disabled; the brand spinner is enabled when
        // BrandsLoadTask delivers.
        resetSpinner(brandSpinner);
        resetSpinner(modelSpinner);
        resetSpinner(variantSpinner);
        resetSpinner(yearSpinner);

        return root;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Opening favorites needs a signed-in user; without one only a dialog is shown. Both paths
        // return false.
        if (item.getItemId() == R.id.action_favorite) {
            if (ConfigClient.instance.getUserInfo() == null) {
                Utility.showTextDialog(context, getString(R.string.please_signin));
            } else {
                NavigationActivity.navigateFromFragment(this, R.id.sale_favorite, null);
            }
            return false;
        }
        return false;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        int parentId = parent.getId();
        // The sort spinner rebuilds the list at once; the filter spinners only update ids and the
        // next spinner, and reach the list when Search is pressed.
        if (parentId == R.id.sort_spinner) {
            sortOrder = pos;
            recyclerView.setAdapter(new LorlaVoAdapter(context, type, pos, filterQuery));
        } else {
            // Position 0 is "all": that level and every level below it are zeroed, and the lower
            // spinners go back to "all" and disabled.
            if (pos == 0) {
                switch (parentId) {
                    case R.id.brand: {
                        resetSpinner(modelSpinner);
                        brandId = 0;
                        modelId = 0;
                        variantId = 0;
                        year = 0;
                        resetSpinner(variantSpinner);
                        resetSpinner(yearSpinner);
                        break;
                    }
                    case R.id.model: {
                        resetSpinner(variantSpinner);
                        modelId = 0;
                        variantId = 0;
                        year = 0;
                        resetSpinner(yearSpinner);
                        break;
                    }
                    case R.id.variant: {
                        variantId = 0;
                        year = 0;
                        resetSpinner(yearSpinner);
                        break;
                    }
                    case R.id.yearly: {
                        year = 0;
                        break;
                    }
                }
            } else {
                switch (parentId) {
                    case R.id.brand: {
                        // Spinner positions run one ahead of list indexes, so position 3 reads
                        // brands.get(2).
                        IdNameItem b = brands.get(pos - 1);
                        b.toString();
                        brandId = b.id;
                        modelId = 0;
                        variantId = 0;
                        year = 0;
                        // Lower ids are zeroed now; the model spinner is refilled when
                        // ModelsLoadTask delivers, and that request needs the current type as well
                        // as the brand.
                        new ModelsLoadTask(getContext()).execute(type, brandId);
                        break;
                    }
                    case R.id.model: {
                        // Picking a model zeroes variant and year and asks VariantsLoadTask for
                        // that model's variants.
                        ModelItem item = models.get(pos - 1);
                        item.toString();
                        modelId = item.id;
                        variantId = 0;
                        year = 0;
                        new VariantsLoadTask(getContext()).execute(modelId);
                        break;
                    }
                    case R.id.variant: {
                        IdNameValue item = variants.get(pos - 1);
                        item.toString();
                        variantId = item.id;
                        year = 0;
                        new YearsLoadTask(getContext()).execute(variantId);
                        break;
                    }
                    case R.id.yearly: {
                        // Year is the last level, so nothing further is loaded.
                        year = years.get(pos - 1);
                        break;
                    }
                    // Only the four filter spinners are expected here; any other view id at a
                    // non-zero position throws, while at position 0 it falls through silently.
                    default:
                        throw new IllegalStateException("Unexpected value: " + parentId);
                }
            }
        }
    }

    /**
     * Nothing to clear: ids change only through onItemSelected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Maps the checked button to the type code used in requests: car 3, motorcycle 2, scooter
        // 1, anything else 0.
        int carType;
        if (checkedId == R.id.car) {
            carType = 3;
        } else if (checkedId == R.id.motorcycle) {
            carType = 2;
        } else if (checkedId == R.id.scooter) {
            carType = 1;
        } else {
            carType = 0;
        }

        // The first call always loads brands; later calls reload only when the type actually
        // changes, cancelling the brand load still held.
        if (brandsTask == null) {
            brandsTask = new BrandsLoadTask(getContext());
            brandsTask.execute(carType);
        } else {
            if (carType != type) {
                brandsTask.cancel(true);
                brandsTask = new BrandsLoadTask(getContext());
                brandsTask.execute(carType);
            }
        }

        // type is updated after the comparison above so that it can detect a real change. The list
        // is not rebuilt here; the new type reaches it through the next adapter built by the sort
        // spinner or the Search button.
        type = carType;
    }


    /**
     * Fetches the brands for one type code (arr[0]). On success it refills the brand spinner and
     * zeroes every filter choice so that no id from an earlier list survives.
     */
    public final class BrandsLoadTask extends ServerAsyncTask<Integer, Integer> {


        public BrandsLoadTask(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(ApiClient apiClient, Integer[] arr) throws ServerException {
            HttpURLConnection connection = null;
            try {
                // The type code travels in the query string of the posted path.
                String path = "LorlaVo?M=Brands&Type=" + (int) arr[0];
                connection = apiClient.postForm(path, null, false);

                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                BrandListParser data = new BrandListParser(in);
                in.close();
                return data;
            } catch (IOException e) {
                // Any I/O failure while connecting or parsing is reported as a ServerException
                // with code -10.
                throw new ServerException(-10);
            } finally {
                // The connection is released whether parsing succeeded or failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public void deliverResult(boolean ok, ServerResponse data) {
            // On failure nothing changes: spinners and ids keep their earlier state.
            if (ok) {
                ArrayList<IdNameItem> bs = ((BrandListParser) data).brands;
                brands = bs;
                String[] items = new String[1 + brands.size()];
                items[0] = getString(R.string.spinner_all);
                int index = 1;
                for (IdNameItem item : brands) {
                    // Entry 0 is "all", so brand i lands at position i + 1, matching the pos - 1
                    // lookup in onItemSelected.
                    items[index++] = brandNames.getName(item.name);
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(LorlaVoInfoSearchFragment.this.context, R.layout.simple_spinner_item_center, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                brandSpinner.setAdapter(spinnerArrayAdapter);
                brandSpinner.setEnabled(true);
                brandId = 0;
                modelId = 0;
                variantId = 0;
                year = 0;
                // Clearing filterQuery affects only the next list built; the adapter already shown
                // keeps the filter it was created with.
                filterQuery = null;
                resetSpinner(yearSpinner);
                resetSpinner(modelSpinner);
                resetSpinner(variantSpinner);
            }
        }
    }

    /**
     * Fetches the models for a type and brand (arr[0], arr[1]) and fills the model spinner;
     * deliverResult leaves the other spinners untouched.
     */
    public final class ModelsLoadTask extends ServerAsyncTask<Integer, Integer> {

        public ModelsLoadTask(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(ApiClient apiClient, Integer[] arr) throws ServerException {
            HttpURLConnection connection = null;
            try {
                String path = "LorlaVo?M=Models&Type=" + (int) arr[0] + "&BrandId=" + (int) arr[1];
                connection = apiClient.postForm(path, null, false);

                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                BrandModelListParser data = new BrandModelListParser(in);
                in.close();
                return data;
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public void deliverResult(boolean ok, ServerResponse data) {
            if (ok) {
                // Unlike the brand task, this does not clear ids: onItemSelected already zeroed
                // the lower levels when the brand was picked.
                ArrayList<ModelItem> ms = ((BrandModelListParser) data).brandModels;
                models = ms;

                String[] items = new String[1 + models.size()];
                items[0] = getString(R.string.spinner_all);
                int index = 1;
                for (ModelItem item : models) {
                    items[index++] = item.name;
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getLiveContext(), R.layout.simple_spinner_item_center, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                modelSpinner.setAdapter(spinnerArrayAdapter);
                modelSpinner.setEnabled(true);
            }
        }
    }


    /**
     * Fetches the variants of one model id (arr[0]) and shows each variant's label in the variant
     * spinner.
     */
    public final class VariantsLoadTask extends ServerAsyncTask<Integer, Integer> {

        public VariantsLoadTask(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(ApiClient apiClient, Integer[] arr) throws ServerException {
            HttpURLConnection connection = null;
            try {
                String path = "LorlaVo?M=Variants&ModelId=" + (int) arr[0];
                connection = apiClient.postForm(path, null, false);

                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                VariantListReader data = new VariantListReader(in);
                in.close();
                return data;
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public void deliverResult(boolean ok, ServerResponse data) {
            if (ok) {
                ArrayList<IdNameValue> vs = ((VariantListReader) data).variants;
                variants = vs;

                String[] items = new String[1 + variants.size()];
                items[0] = getString(R.string.spinner_all);
                int index = 1;
                for (IdNameValue item : variants) {
                    items[index++] = item.label;
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getLiveContext(), R.layout.simple_spinner_item_center, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                variantSpinner.setAdapter(spinnerArrayAdapter);
                variantSpinner.setEnabled(true);
            }
        }
    }

    /**
     * Fetches the years for one variant id; unlike the other levels, the picked value is the year
     * itself, not an id.
     */
    public final class YearsLoadTask extends ServerAsyncTask<Integer, Integer> {

        public YearsLoadTask(Context context) {
            super(context);
        }

        @Override
        public ServerResponse request(ApiClient apiClient, Integer[] arr) throws ServerException {
            HttpURLConnection connection = null;
            try {
                String path = "LorlaVo?M=Years&VariantId=" + (int) arr[0];
                connection = apiClient.postForm(path, null, false);

                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                YearListReader data = new YearListReader(in);
                in.close();
                return data;
            } catch (IOException e) {
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public void deliverResult(boolean ok, ServerResponse data) {
            if (ok) {
                ArrayList<Integer> ys = ((YearListReader) data).years;
                years = ys;

                String[] items = new String[1 + years.size()];
                items[0] = getString(R.string.spinner_all);
                int index = 1;
                // Each year is shown as its decimal text.
                for (Integer item : years) {
                    items[index++] = String.valueOf(item);
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getLiveContext(), R.layout.simple_spinner_item_center, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                yearSpinner.setAdapter(spinnerArrayAdapter);
                yearSpinner.setEnabled(true);
            }
        }
    }

    /**
     * Pages through listings for one fixed type, sort and filter, so any change needs a new
     * instance. A trailing loading row triggers each page request when it is bound, and a single
     * message row replaces it when nothing was found.
     */
    public static final class LorlaVoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ServerAsyncTask.DialogHandler, ServerAsyncTask.ResultCallback, BitmapLoadTask.BitmapLoadListener {

        public final LayoutInflater inflater;
        public final ArrayList<ListingSummary> items;
        public final Context context;
        public final RegionList regions;

        /**
         * Stays true until a page reports no more or a request fails; while it is true, the list
         * ends with a loading row.
         */
        public boolean hasMore = true;
        public int unitType = 0;//0 km, 1mile
        /**
         * Listing numbers are divided by this before formatting. It comes from a string resource,
         * so a value that is not a number makes the constructor throw NumberFormatException.
         */
        public double divisor = 0;
        public final DecimalFormat decimalFormat;
        public final int type;
        public final int sort;
        public final String filter;

        /**
         * Reads the distance unit, number pattern and divisor once, so a later unit preference
         * change shows only in adapters built after it.
         */
        public LorlaVoAdapter(Context context, int type, int sort, String filter) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();
            this.context = context;
            regions = new RegionList(context);
            UnitPreference preference = new UnitPreference(context);
            unitType = preference.getDistanceUnit();
            decimalFormat = new DecimalFormat(context.getString(R.string.sale_number_pattern));
            divisor = Double.valueOf(context.getString(R.string.sale_number_denominator));
            this.type = type;
            this.sort = sort;
            this.filter = filter;
        }

        /**
         * A finished image load redraws all rows so that rebound rows call getCachedBitmap again;
         * a null bitmap changes nothing.
         */
        @Override
        public void onBitmapLoaded(String path, Bitmap bmp) {
            if (bmp != null) {
                notifyDataSetChanged();
            }
        }

        /**
         * Both dialog hooks are empty, so the list task's show and dismiss calls have no visible
         * effect through this adapter.
         */
        @Override
        public void onShow() {
        }

        @Override
        public void onDismiss() {
        }

        /**
         * Next page to request, starting at 1. listTask is non-null while a request is out, which
         * stops a rebinding of the loading row from sending a second one.
         */
        public int page = 1;
        public LorlaVoListTask listTask = null;

        @Override
        public void onResult(boolean ok, ServerResponse data) {
            if (ok) {
                CarBriefListReader cars = (CarBriefListReader) data;
                hasMore = cars.hasMore();
                items.addAll(cars.briefs);
                // Clearing the task lets the next binding of the loading row request the following
                // page.
                listTask = null;
                ++page;
            } else {
                // A failed page ends paging; listTask stays set, and with hasMore false there is
                // no loading row to bind anyway.
                hasMore = false;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // With 50 items and more to come the count is 51, the last row being the loading row;
            // with no items and nothing more, a single row holds the empty message.
            if (hasMore) {
                return items.size() + 1;
            } else {
                if (items.size() == 0) {
                    return 1;
                } else {
                    return items.size();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 50 items and hasMore, position 50 is the loading row (1); with no items and
            // nothing more, position 0 is the empty row (2); every other position is a listing
            // (0).
            if (hasMore && items.size() == position) {
                return 1;
            }
            if (items.size() == 0) {
                return 2;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof LoadingViewHolder) {
                // One request at a time, with a fixed page size of 50.
                if (listTask == null) {
                    listTask = new LorlaVoListTask(context, type, sort, filter);
                    listTask.dialogHandler = this;
                    listTask.callback = this;
                    listTask.execute(page, 50);
                }
            } else if (holder instanceof LorlaVoViewHolder) {
                ListingSummary item = items.get(position);
                StringBuilder sb = new StringBuilder();
                // Row text is three parts joined by '|': item.mileage through the date_for_year
                // format, the region at index item.views - 1, and a distance from item.year.
                sb.append(context.getString(R.string.date_for_year, item.mileage));
                sb.append('|');
                sb.append(regions.getCounty(item.views - 1));
                sb.append('|');
                // unitType 1 converts to miles first; any other value shows kilometres. If the
                // operands are integer types, dividing then multiplying by 1000 truncates to whole
                // thousands, e.g. 12345 becomes 12000, before the divisor is applied.
                if (unitType == 1) {
                    double miles = (Utility.kilometersToMilesRounded(item.year) / 1000) * 1000;
                    sb.append(decimalFormat.format(miles / divisor));
                    sb.append(context.getString(R.string.mile));
                } else {
                    double miles = (item.year / 1000) * 1000;
                    sb.append(decimalFormat.format(miles / divisor));
                    sb.append(context.getString(R.string.km));
                }
                // The price uses the same divisor and pattern as the distance.
                String priceStr = decimalFormat.format(item.price / divisor);
                Bitmap bmp = null;
                // item.brand serves as the image path. A missing bitmap starts a load unless one
                // is already pending for that path; meanwhile the row binds with null and is
                // refreshed through onBitmapLoaded.
                if (item.brand != null) {
                    bmp = BitmapLoadTask.getCachedBitmap(item.brand);
                    if (bmp == null && !BitmapLoadTask.isPending(item.brand)) {
                        BitmapLoadTask bitmapTask = new BitmapLoadTask(item.brand);
                        bitmapTask.listener = this;
                        bitmapTask.start();
                    }
                }
                ((LorlaVoViewHolder) holder).bind(item, sb.toString(), priceStr, bmp);
            } else if (holder instanceof NoStoreViewHolder) {
                ((NoStoreViewHolder) holder).textView.setText(R.string.no_vehicle_for_sale);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View types follow getItemViewType: 1 is the loading row, 2 the empty message,
            // anything else a listing.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.list_item_waiting, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.list_item_text, parent, false);
                return new NoStoreViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.list_item_forsale_car, parent, false);
                return new LorlaVoViewHolder(view);
            }
        }
    }
}

/*
 * Runs the car manager screen. It has a toolbar whose tap opens a drop-down car picker, a
 * three-tab pager (dashboard, list, chart) and a floating menu that adds fuel or charge,
 * maintenance and expense entries. The chosen car's id is kept in ConfigClient under
 * "CurrentCarId". refreshSelectedCar reloads that car from CarDatabase on every start and on sync
 * callbacks, then updates the title, the car list and the pager on a short delay. Picking a car in
 * the popup stores its id and passes the car to CarPagerAdapter.setCar. onCreateView must run
 * before any refresh, because the refresh uses the views and adapters that onCreateView assigns.
 */
package com.lorrinor.fragments.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lorrinor.Main;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.carSetting.CarSettingFragment;
import com.lorrinor.fragments.common.BottomViewMenuScrollDownBehavior;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.FloatingActionButton;
import com.lorrinor.widget.FloatingActionsMenu;

import app.account.UserAccount;
import app.car2.CarChartFragment;
import app.car2.CarFormListFragment;
import app.car2.DashboardFragment;
import app.config.ComponentIcons;
import app.config.ConfigClient;
import app.database.CarDatabase;

import java.util.ArrayList;

/**
 * Also serves as the floating menu's expand/collapse listener and as the click listener for the
 * mask and the three add buttons.
 */
public class CarFragment extends Fragment implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,View.OnClickListener {
    public final static int DEFAULT_POSITION=0;
    public Main mainActivity;
    public FrameLayout fabMask;
    public FloatingActionsMenu fabMenu;
    public FloatingActionButton addFuelFab;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ProgressBar progressBar;
    /**
     * Null while no car exists. It is restored from saved state in onCreate, but
     * refreshSelectedCar replaces it from the stored id on each start.
     */
    public CarPropertyObject selectedCar=null;
    /**
     * Built lazily inside refreshSelectedCar's posted block. It is reset to null when no car is
     * found, so the next refresh builds a fresh adapter and rewires the tabs.
     */
    public CarPagerAdapter pagerAdapter;
    public CarListAdapter carListAdapter;
    public PopupWindow carSelectPopup;
    /**
     * Created and bound in onCreate only when an activity is attached, and unbound in onDestroy.
     */
    public SyncClient changeWatcher;

    /**
     * Closes the popup first in every case. The list item is cast straight to CarPropertyObject,
     * as CarListAdapter.getItem returns one.
     */
    public final AdapterView.OnItemClickListener carItemClickListener =  (parent,view,position,id)->{
        Activity activity = getActivity();
        if(activity==null){
            return;
        }
        CarPropertyObject car = (CarPropertyObject) parent.getItemAtPosition(position);
        carSelectPopup.dismiss();
        // With no current car the picked one is always applied. Otherwise a tap on the car with
        // the same id only closes the popup and changes nothing.
        if(selectedCar==null){
            selectedCar = car;
        }else if(car.id==selectedCar.id){
            return;
        }
        selectedCar = car;
        // Storing the id makes the next refreshSelectedCar, for example on the next onStart, load
        // this same car.
        ConfigClient.instance.putLong(selectedCar.id, "CurrentCarId");
        // The title uses the nickname whenever it is non-null, even if empty, and falls back to
        // the plate only for null.
        if(selectedCar.nickname==null) {
            activity.setTitle(selectedCar.plate);
        }else{
            activity.setTitle(selectedCar.nickname);
        }
        pagerAdapter.setCar(selectedCar);
    };

    /**
     * Three outcomes. Under the limit it opens the add-car screen. At the limit with a non-zero
     * account type it shows a plain alert. With account type 0 it offers an upgrade, and
     * confirming checks the network before opening the purchase destination. Example: numOfCars 2,
     * maxCars 2, accountType 0 gives the upgrade offer. In that last branch nothing is shown if no
     * context is attached.
     */
    public void addCar(){
        UserAccount account = ConfigClient.instance.getUserInfo();
        if(account.numOfCars<account.maxCars) {
            startAddCarScrn();
        }else if(account.accountType!=0){
            Utility.showResourceDialog(R.string.alert_car_outnumber,getContext());
        }else if(getContext()!=null){
            Utility.showResourceDialogWithOptions(getContext(),R.string.alert_car_outnumber_if_upgrade, true,(d,i)->{
                if(!Utility.isNetworkAvailable(getContext())){
                    Utility.showResourceDialog(R.string.alert_no_connect,getContext());
                }else {
                    NavigationActivity.startGraph(getActivity(),R.id.purchase);
                }
            });
        }
    }

    /**
     * Confirming goes through addCar, so the car-count limit still applies before the add screen
     * opens.
     */
    public void showNoCarDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.alert_not_exist_car);
        builder.setPositiveButton(R.string.ok, (dialog, arg1) -> addCar());
        builder.setNegativeButton(R.string.cancel,null);
        builder.create().show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key "CarPropertyObject" must match the key read back in onCreate.
        outState.putSerializable("CarPropertyObject",selectedCar);
    }

    @Override
    public void onClick(View v) {
        // The storage permission check comes before every button, including the mask, so without
        // permission even collapsing through the mask shows the alert instead.
        if(!Utility.requestStoragePermissionForFragment(this)){
            Utility.showResourceDialog(R.string.need_store_permission, v.getContext());
            return;
        }
        switch(v.getId()){
            case R.id.fab_mask:
                fabMenu.collapse();
                break;
            case R.id.add_fuel:
                // Each add button falls back to the no-car dialog when the picker list is empty.
                // The menu is collapsed either way.
                if(carListAdapter.getCount()==0){
                    showNoCarDialog();
                }else {
                    // The expense type passed to CarFormFragment is 2 for fuel, 1 for maintenance
                    // and 0 for a general expense.
                    startExpenseScrn(R.id.form_fuel, 2);
                }
                fabMenu.collapse();
                break;
            case R.id.add_maintenance:
                if(carListAdapter.getCount()==0){
                    showNoCarDialog();
                }else {
                    startExpenseScrn(R.id.form_maintenance, 1);
                }
                fabMenu.collapse();
                break;
            case R.id.add_expense:
                if(carListAdapter.getCount()==0){
                    showNoCarDialog();
                }else {
                    startExpenseScrn(R.id.form_expense, 0);
                }
                fabMenu.collapse();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null) {
            // Restores the car saved in onSaveInstanceState.
            selectedCar = (CarPropertyObject)savedInstanceState.getSerializable("CarPropertyObject");
        }
        FragmentActivity activity = getActivity();
        if(activity!=null) {
            changeWatcher = new SyncClient(activity);
            // The callback reloads the car whenever the fragment is visible, whatever the success
            // value. While hidden it returns, and onStart refreshes later instead.
            changeWatcher.bind((boolean success) -> {
                if(!isVisible()){
                    return;
                }
                refreshSelectedCar();
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers onCreate running without an attached activity, where no watcher
        // was created.
        if(changeWatcher!=null) {
            changeWatcher.unbind();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fm_car, container, false);
        // Lets onCreateOptionsMenu and onOptionsItemSelected be called for this fragment.
        setHasOptionsMenu(true);
        Toolbar toolbar = fragmentView.findViewById(R.id.toolbar);
        viewPager = fragmentView.findViewById(R.id.viewPager);
        tabLayout = fragmentView.findViewById(R.id.tabs);
        progressBar = fragmentView.findViewById(R.id.progress_bar);

        fabMask = fragmentView.findViewById(R.id.fab_mask);
        fabMask.setOnClickListener(this);
        fabMenu = fragmentView.findViewById(R.id.fab_menu);
        // Kept hidden until refreshSelectedCar's posted block has loaded the cars and shows it.
        fabMenu.setVisibility(View.GONE);
        fabMenu.setOnFloatingActionsMenuUpdateListener(this);

        addFuelFab = fragmentView.findViewById(R.id.add_fuel);
        addFuelFab.setOnClickListener(this);
        fragmentView.findViewById(R.id.add_maintenance).setOnClickListener(this);
        fragmentView.findViewById(R.id.add_expense).setOnClickListener(this);

        // The toolbar, raised fab menu and nav visibility wiring apply only when the host is Main.
        // Other hosts leave mainActivity null.
        if(getActivity() instanceof Main){
            mainActivity = (Main)getActivity();
            mainActivity.setSupportActionBar(toolbar);
            UserAccount account = ConfigClient.instance.getUserInfo();
            boolean raiseFabMenu;
            // The menu is raised for any positive account type. Otherwise it is raised only while
            // isAdsExpired returns false.
            if(account!=null && account.accountType>0){
                raiseFabMenu = true;
            }else{
                raiseFabMenu = !ConfigClient.instance.isAdsExpired();
            }
            if(raiseFabMenu) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fabMenu.getLayoutParams();
                layoutParams.setBehavior(new BottomViewMenuScrollDownBehavior<>(mainActivity));
                // keep the menu above the banner
                int bannerHeight = mainActivity.getResources().getDimensionPixelSize(R.dimen.ad_view_banner_height);
                // Adds the banner height to the existing margin. For example, a 16 px margin and a
                // 50 px banner give 66 px.
                layoutParams.bottomMargin = layoutParams.bottomMargin + bannerHeight;
            }
            AppBarLayout appBarLayout = (AppBarLayout)fragmentView.findViewById(R.id.appbar);
            // An offset of 0 means the app bar is fully expanded, so the nav is hidden. Range plus
            // offset equal to 0 (say 168 and -168) means fully collapsed, so the nav is shown.
            // Offsets in between change nothing.
            appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset)-> {
                if (verticalOffset == 0)
                    mainActivity.setNavVisible(false);
                else if((appBarLayout1.getTotalScrollRange() + verticalOffset) == 0)
                    mainActivity.setNavVisible(true);
            });
        }else{
            mainActivity = null;
        }
        // Inflated with no parent, so layout params are set on it by hand just below.
        View popupView = inflater.inflate(R.layout.layout_listview, null);
        popupView.setFocusable(true);
        popupView.setFocusableInTouchMode(true);
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView listView = popupView.findViewById(R.id.list);
        // The adapter's constructor already reads every car from the database.
        carListAdapter = new CarListAdapter(getContext());
        listView.setAdapter(carListAdapter);
        listView.setOnItemClickListener(carItemClickListener);

        int popupWidth = (int)getActivity().getResources().getDimension(R.dimen.car_select_list_width);
        // The width comes from a dimension resource and the height wraps the list.
        carSelectPopup = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        carSelectPopup.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        carSelectPopup.setFocusable(true);
        // Being focusable and touchable outside lets a tap outside the popup or the back key
        // dismiss it.
        carSelectPopup.setOutsideTouchable(true);
        carSelectPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        // A tap on the bar opens the car list under it.
        toolbar.setOnClickListener(v -> carSelectPopup.showAsDropDown(toolbar));
        return fragmentView;
    }

    private void startAddCarScrn() {
        NavigationActivity.startGraph(getActivity(), R.id.add_car);
    }

    private void startExpenseScrn(int destinationId, int expenseType) {
        // The middle argument is always 0 here. Only the destination and expense type differ
        // between buttons.
        Bundle bundle = CarFormFragment.createArguments(selectedCar, 0, expenseType);
        NavigationActivity.launch(getActivity(), R.navigation.car_manager_graph, destinationId, bundle);
    }

    @Override
    public void onMenuExpanded() {
        // The mask shows only while the menu is open. A tap on it reaches onClick, which collapses
        // the menu, and onMenuCollapsed then hides the mask again.
        fabMask.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMenuCollapsed() {
        fabMask.setVisibility(View.GONE);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Reloading on every start picks up cars added, edited or deleted in the screens launched
        // from here.
        refreshSelectedCar();
    }

    public void refreshSelectedCar(){
        // Without user info it returns at once, so the progress bar stays up and the fab menu
        // stays hidden.
        if(ConfigClient.instance.getUserInfo()==null) {
            return;
        }
        CarDatabase db = new CarDatabase(getContext());
        db.open();
        long id = ConfigClient.instance.getLong("CurrentCarId");
        // Stored id non-zero: that car, or the first car if it no longer exists. Id zero: the
        // first car. Example: stored 42 has been deleted and the first car is 7, so 7 is loaded
        // and written back.
        if(id!=0) {
            selectedCar = db.getCarProperty(id);
            if(selectedCar ==null)
                selectedCar = db.getFirstCarProperty();
        }else{
            selectedCar = db.getFirstCarProperty();
        }
        if(selectedCar !=null)
            ConfigClient.instance.putLong(selectedCar.id,"CurrentCarId");
        else {
            // With no cars the stored id goes back to 0 and the pager adapter is dropped, so a new
            // one is built once a car exists.
            ConfigClient.instance.putLong(0,"CurrentCarId");
            pagerAdapter = null;
        }
        // The database is closed before the UI work, which only uses the loaded object.
        db.close();
        // The UI work is posted 50 ms later on the pager's queue. It returns if the fragment lost
        // its activity in the meantime.
        viewPager.postDelayed(()->{
            if(getActivity() == null)
                return;
            if(selectedCar!=null) {
                if (selectedCar.nickname == null) {
                    getActivity().setTitle(selectedCar.plate);
                } else {
                    getActivity().setTitle(selectedCar.nickname);
                }
            }else{
                pagerAdapter = null;
                getActivity().setTitle(R.string.page_car_manager);
            }
            // Reloads the popup list so it matches the database state just read.
            carListAdapter.refresh();
            // A new adapter is built on the first run or after the no-car case, and the tabs are
            // wired to it. Otherwise the existing adapter just receives the new car.
            if(pagerAdapter == null) {
                pagerAdapter = new CarPagerAdapter(getChildFragmentManager(), selectedCar);
                viewPager.setAdapter(pagerAdapter);
                // The page listener moves the tab indicator on swipes. setupWithViewPager takes
                // the tab labels from getPageTitle.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
            }else{
                pagerAdapter.setCar(selectedCar);
            }
            progressBar.setVisibility(View.GONE);
            // The add-form buttons, hidden in onCreateView, are shown once the cars are loaded.
            fabMenu.setVisibility(View.VISIBLE);
        },50);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items left by other fragments do not pile up with this one.
        menu.clear();
        inflater.inflate(R.menu.car_manager, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known items return true even when nothing happens because no car is selected. Unknown
        // ids return false so other handlers can take them.
        switch(item.getItemId()){
            case R.id.action_car_setting:
                if(selectedCar!=null) {
                    NavigationActivity.launch(getActivity(),R.navigation.car_manager_graph, R.id.car_setting, CarSettingFragment.createArguments(selectedCar));
                }
                return true;
            case R.id.action_add_car:
                addCar();
                return true;
            case R.id.action_car_info_link_manage: {
                if(selectedCar==null) {
                    return true;
                }
                // Only a car with status 0 may open the info-link screen. Any other status shows
                // an alert instead.
                if(selectedCar.status==0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CarProperty", selectedCar);
                    NavigationActivity.launch(getActivity(),R.navigation.car_manager_graph,R.id.car_info_link, bundle);
                }else{
                    Utility.showResourceDialog(R.string.alert_car_not_active_cant_share_link, getActivity());
                }
                return true;
            }
            case R.id.action_transfer_car:
                if(selectedCar==null) {
                    return true;
                }
                // Transfer follows the same status-0 rule as the info link, with its own alert.
                if(selectedCar.status==0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CarProperty", selectedCar);
                    NavigationActivity.launch(getActivity(),R.navigation.car_manager_graph, R.id.transfer_car, bundle);
                }else{
                    Utility.showResourceDialog(R.string.alert_car_not_active_cant_transfer,getActivity());
                }
                return true;
        }
        return false;
    }

    /**
     * Backs the car picker popup. It reloads every car from the database on construction and on
     * refresh, opening and closing the connection each time.
     */
    public final class CarListAdapter extends BaseAdapter {
        public final CarDatabase database;
        public final LayoutInflater inflater;
        public ArrayList<CarPropertyObject> cars;

        public CarListAdapter(Context context){
            database = new CarDatabase(context);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            refresh();
        }

        void refresh(){
            database.open();
            cars = database.getAllCarProperties();
            database.close();
            // Tells the popup's ListView to redraw with the reloaded list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports 0 while the list is null, and onClick relies on this count to tell that no
            // car exists.
            return cars==null?0:cars.size();
        }

        @Override
        public Object getItem(int position) {
            return cars.get(position);
        }

        @Override
        public long getItemId(int position) {
            return cars.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.list_item_mycar,parent,false);
            }
            CarPropertyObject obj = cars.get(position);
            ((ImageView)convertView.findViewById(R.id.icon)).setImageResource(ComponentIcons.getBrandLogo(obj.carInfo.brand));
            TextView nickname = convertView.findViewById(R.id.nickname);
            TextView plate = convertView.findViewById(R.id.plate);
            nickname.setText(obj.nickname);
            // Status 0 shows the plate alone. Any other status appends the vehicle_status entry at
            // that index, so status 2 shows the plate followed by entry 2.
            if(obj.status==0) {
                plate.setText(obj.plate);
            }else {
                // This getContext belongs to the enclosing fragment, not the adapter.
                String[] statusString = getContext().getResources().getStringArray(R.array.vehicle_status);
                plate.setText(obj.plate+statusString[obj.status]);
            }
            return convertView;
        }
    }

    /**
     * Supplies the three fixed tabs. Pages are cached in an array and each receives the current
     * car.
     */
    public final class CarPagerAdapter extends FragmentStatePagerAdapter{
        public final int[] titleResIds = {R.string.dashboard, R.string.list, R.string.chart};
        public Fragment[] fragments = new Fragment[3];
        public CarPropertyObject car;

        public CarPagerAdapter(FragmentManager fm, CarPropertyObject selectedCar){
            // With this behaviour only the page on screen reaches the resumed state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            setCar(selectedCar);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titleResIds[position]);
        }

        /**
         * Creates a page on first request and passes the current car under "CarPropertyObject".
         * Position 0 is the dashboard, 1 the list, and any other position the chart.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments[position];
            if(fragment==null) {
                switch (position) {
                    case 0:
                        fragment = new DashboardFragment();
                        break;
                    case 1:
                        fragment = new CarFormListFragment();
                        break;
                    default:
                        fragment = new CarChartFragment();
                        break;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("CarPropertyObject", car);
                fragment.setArguments(bundle);
                fragments[position] = fragment;
            }
            return fragment;
        }

        /**
         * Called for each live page by notifyDataSetChanged, and it hands the new car to that
         * page. The return value -1 equals PagerAdapter.POSITION_UNCHANGED, so the pages stay in
         * place rather than being rebuilt.
         */
        @Override
        public int getItemPosition(Object item) {
            if(item instanceof DashboardFragment){
                ((DashboardFragment)item).updateCarProperty(car);
            }else if(item instanceof CarFormListFragment){
                ((CarFormListFragment)item).updateCarProperty(car);
            }else if(item instanceof CarChartFragment){
                ((CarChartFragment)item).setCarProperty(car);
            }
            return -1;
        }

        /**
         * A null car is stored, but nothing is cleared, relabelled or notified. A non-null car
         * clears the page cache, so pages created later get the new car in their arguments.
         */
        public void setCar(CarPropertyObject selectedCar){
            car = selectedCar;
            if(car==null)
                return;
            fragments = new Fragment[3];
            // Electric cars show a charge icon and label on the fuel button, and all others show
            // the fuel ones.
            if(car.carInfo.isEV()){
                addFuelFab.setIcon(R.drawable.ic_charge_white_24pt);
                addFuelFab.setTitle(getString(R.string.add_charge));
            }else{
                addFuelFab.setIcon(R.drawable.ic_fuel_white_24dp);
                addFuelFab.setTitle(getString(R.string.add_fuel));
            }
            // Triggers getItemPosition for each live page, which pushes the new car into it.
            notifyDataSetChanged();
        }
    }
}

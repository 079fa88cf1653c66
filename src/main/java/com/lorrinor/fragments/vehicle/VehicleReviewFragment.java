/*
 * Loads vehicle review groups from the server and shows each group as a tab page, with user-review
 * groups and brand groups going to different child fragments. onCreateView sets up the toolbar for
 * the host activity type, registers the tab listener and starts a ReviewLoadTask. Its
 * deliverResult builds a ReviewPagerAdapter from the parsed groups and links the pager with the
 * tabs. The refresh menu item starts a new load, and onDestroyView releases the listener and the
 * task.
 */
package com.lorrinor.fragments.vehicle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lorrinor.Main;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import app.car.TypeInfo;
import app.car.VehicleReview;
import app.config.ConfigClient;
import app.net.ApiClient;
import app.parser.CarGroupListReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;
import app.vehicle.ui.VehicleBrandFragment;
import app.vehicle.ui.UserReviewListFragment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import com.lorrinor.server.ServerException;

import app.page.BrandPage;
import app.page.CarGroupWithItems;

import base.BaseFragment;

public class VehicleReviewFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

	public ViewPager viewPager;
	public TabLayout tabLayout;
	/** The latest load; cancelled with the view, so it never delivers to a gone fragment. */
	public ReviewLoadTask loadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called, which supplies the refresh item.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fm_vehicle_review, container, false);


		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
			// Under Main the fragment owns the toolbar and the app bar drives navigation
			// visibility; under NavigationActivity the host sets the title, so this app bar is
			// hidden.
			if (activity instanceof Main) {
				activity.setSupportActionBar(rootView.findViewById(R.id.toolbar));
				activity.setTitle(R.string.page_vehicle_review);
				appBarLayout.addOnOffsetChangedListener(new AppBarOffsetListener((Main) activity));
			} else if (activity instanceof NavigationActivity) {
				appBarLayout.setVisibility(View.GONE);
				NavigationActivity.setTitleRes(activity, R.string.page_vehicle_review);
			}
		}

		viewPager = rootView.findViewById(R.id.viewPager);
		tabLayout = rootView.findViewById(R.id.tabs);

		tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.addOnTabSelectedListener(this);

		loadTask = new ReviewLoadTask(getContext());
		loadTask.execute();
		
        return rootView;		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the registration made in onCreateView.
		tabLayout.removeOnTabSelectedListener(this);
		loadTask.cancel(true);
	}

	public final class ReviewLoadTask extends ServerAsyncTask<Boolean, Integer> {

		public ReviewLoadTask(Context context) {
			super(context);
		}

		@Override
		public ServerResponse request(ApiClient client, Boolean ... params) throws ServerException {
			// The flag is true whenever a user is signed in.
			boolean ownerOnly = ConfigClient.instance.getUserInfo() != null;
			HttpURLConnection connection = null;
			try {
				connection = client.postForm("VehicleReview", null, ownerOnly);
				BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
				CarGroupListReader reader = new CarGroupListReader(stream);
				stream.close();
				return reader;
			} catch (IOException e) {
				// Any read or connection failure is reported as a ServerException with code -10.
				throw new ServerException(-10);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public void deliverResult(boolean success, ServerResponse result) {
			// On failure the pager and tabs keep whatever adapter they already had.
			if (!success) {
				return;
			}

			// Every successful load, refreshes included, builds a new adapter that replaces the
			// previous pages.
			ReviewPagerAdapter adapter = new ReviewPagerAdapter(getChildFragmentManager(),
					((CarGroupListReader) result).groups);
			viewPager.setAdapter(adapter);

			viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
			// setupWithViewPager fills the tabs from the adapter's page titles.
			tabLayout.setupWithViewPager(viewPager);
		}

	}
	
	public static final class ReviewPagerAdapter extends FragmentStatePagerAdapter {

		public final ArrayList<TypeInfo> pages;

		public ReviewPagerAdapter(FragmentManager fm, ArrayList<TypeInfo> pages) {
			// Only the visible page is resumed; the others stay at most started.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.pages = pages;
		}

		@Override
		public int getCount() {
			// A null list yields no pages instead of a crash.
			return pages == null ? 0 : pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pages.get(position).name;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			TypeInfo p = pages.get(position);
			if (p.type < 0) { // type < 0 indicates user review
				// Negative types are cast to CarGroupWithItems and their reviews are passed to the
				// list fragment under UserVehicleInfoList.
				ArrayList<VehicleReview> reviews = ((CarGroupWithItems) p).items;
				f = new UserReviewListFragment();
				Bundle b = new Bundle();
				b.putSerializable("UserVehicleInfoList", reviews);
				f.setArguments(b);
			} else {
				// Every other type must be a BrandPage, or this cast throws.
				BrandPage brand = (BrandPage) p;
				f = new VehicleBrandFragment();
				Bundle b = new Bundle();
				b.putSerializable("VehicleBrandPage", brand);
				f.setArguments(b);
			}
			return f;
		}




	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		if (viewPager != null) {
			viewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added by the host or other fragments so only this menu shows.
		menu.clear();
		inflater.inflate(R.menu.vehicle_review, menu);
	}


	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// Starts a fresh load whose result rebuilds the pager adapter.
			loadTask = new ReviewLoadTask(getContext());
			loadTask.execute();
			return true;
		}

		// Unhandled items return false so other handlers can process them.
		return false;
	}
}

/*
 * Hosts the forum screen: a tab strip over a ViewPager of up to three pages, plus a floating
 * action menu for a new topic or a draft. The user read from ConfigClient when the view is built
 * decides whether only the first page exists and whether posting is allowed. Tabs and pager are
 * kept in step through listeners in both directions. The selected page decides whether the options
 * menu shows. The refresh item reloads whichever page is current, either by rebuilding its adapter
 * or by starting a new load task of its own kind.
 */
package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.account.UserAccount;
import app.config.ConfigClient;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lorrinor.Main;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.common.BottomViewMenuScrollDownBehavior;
import com.lorrinor.fragments.forum.ForumTopicPostFragment;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.FloatingActionButton;
import com.lorrinor.widget.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.Objects;

public class ForumTabsFragment extends Fragment implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, View.OnClickListener, TabLayout.OnTabSelectedListener {

    /**
     * Shown while the action menu is expanded and hidden when it collapses, so a tap on it reaches
     * onClick and collapses the menu.
     */
    public FrameLayout fabMask;
    public FloatingActionsMenu fabMenu;
    public TabsPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    public Main mainActivity;
    /**
     * Null means no user info was available when the view was built. That limits the pager to one
     * page and blocks both post actions.
     */
    public UserAccount user = null;

    public ForumTabsFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onClick(View v) {
        // Collapses the menu on every click, including a tap on the mask, before any action is
        // taken.
        fabMenu.collapse();

        int id = v.getId();
        switch (id) {
            case R.id.add_forum_topic:
                // Both post actions apply the same checks in order: signed in, then a level of at
                // least 1 computed from experience, then network. The first check that fails shows
                // its message and stops.
                if (this.user == null) {
                    Utility.showTextDialog(getContext(), getString(R.string.please_signin));
                    return;
                } else if (Utility.computeLevel(this.user.experience) < 1) {
                    Utility.showTextDialog(getContext(), getString(R.string.alert_not_enough_level_post));
                    return;
                }

                // Verify network
                if (!Utility.isNetworkAvailable(getContext())) {
                    Utility.showResourceDialog(R.string.alert_no_connect, getContext());
                    return;
                }

                // Opens the forum navigation graph with a destination id of 0 and no arguments.
                NavigationActivity.launch(getActivity(), R.navigation.forum_graph, 0, null);
                break;
            case R.id.edit_forum_draft:
                if (this.user == null) {
                    Utility.showTextDialog(getContext(), getString(R.string.please_signin));
                    return;
                } else if (Utility.computeLevel(this.user.experience) < 1) {
                    Utility.showTextDialog(getContext(), getString(R.string.alert_not_enough_level_post));
                    return;
                }

                // Verify network
                if (!Utility.isNetworkAvailable(getContext())) {
                    Utility.showResourceDialog(R.string.alert_no_connect, getContext());
                    return;
                }

                final Bundle args = new Bundle();
                // Opens the topic post screen with Draft set to true, whereas the third tab
                // creates the same fragment with Draft set to false.
                args.putBoolean("Draft", true);
                NavigationActivity.launch(getActivity(), R.navigation.forum_graph, R.id.forum_topic_post, args);
                break;
            case R.id.fab_mask:
                // A tap on the mask needs nothing beyond the collapse above.
                break;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared first, so only the forum menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.forum, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user must be read before the pager adapter is created, since getCount depends on it.
        this.user = ConfigClient.instance.getUserInfo();
        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fm_forum, container, false);

        this.fabMask = rootView.findViewById(R.id.fab_mask);
        this.fabMask.setOnClickListener(this);
        this.fabMenu = rootView.findViewById(R.id.fab_menu);
        this.fabMenu.setOnFloatingActionsMenuUpdateListener(this);

        FloatingActionButton editFab = rootView.findViewById(R.id.edit_forum_draft);
        editFab.setOnClickListener(this);
        FloatingActionButton addFab = rootView.findViewById(R.id.add_forum_topic);
        addFab.setOnClickListener(this);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        // The toolbar, ad spacing and app bar listener are set up only when the host activity is
        // Main.
        this.mainActivity = getActivity() instanceof Main ? (Main) getActivity() : null;
        if (this.mainActivity != null) {
            mainActivity.setSupportActionBar(toolbar);
            mainActivity.setTitle(R.string.page_forum);

            // adsExpired is false for an account with a positive type and otherwise comes from the
            // config. When it is false, the action menu gets the scroll-down behavior and its
            // bottom margin grows by the banner height, for example from 16 px plus 50 px to 66
            // px.
            boolean adsExpired = true;
            UserAccount currentUser = ConfigClient.instance.getUserInfo();
            if (currentUser != null && currentUser.accountType > 0) {
                adsExpired = false;
            } else {
                adsExpired = ConfigClient.instance.isAdsExpired();
            }

            if (!adsExpired) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fabMenu.getLayoutParams();
                params.setBehavior(new BottomViewMenuScrollDownBehavior<>(mainActivity));

                int height = this.mainActivity.getResources().getDimensionPixelSize(R.dimen.ad_view_banner_height);
                params.bottomMargin += height;
            }

            AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                    // Offset 0 means the app bar is fully expanded. An offset equal to minus the
                    // total scroll range, for example -168 with a range of 168, means fully
                    // collapsed. Offsets in between leave the navigation visibility unchanged.
                    if (offset == 0) {
                        // the Toolbar is expanded
                        mainActivity.setNavVisible(false);
                    } else if ((offset + appBarLayout.getTotalScrollRange()) == 0) {
                        // the Toolbar is collapsed
                        mainActivity.setNavVisible(true);
                    }
                }
            });
        }

        // Set up the ViewPager with the sections adapter.
        this.viewPager = rootView.findViewById(R.id.viewPager);
        this.viewPager.clearOnPageChangeListeners();

        this.tabLayout = rootView.findViewById(R.id.tabs);

        this.pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);

        // Moves the tab indicator when pages are swiped. Tab taps drive the pager through
        // onTabSelected.
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // The options menu is offered only on pages 0 and 2. Page 1 shows no menu.
                if (position == 0 || position == 2) {
                    ForumTabsFragment.this.setHasOptionsMenu(true);
                } else {
                    ForumTabsFragment.this.setHasOptionsMenu(false);
                }
            }
        });
        this.tabLayout.setupWithViewPager(this.viewPager);
        // The tab listener is added after setupWithViewPager and removed again in onDestroyView.
        this.tabLayout.addOnTabSelectedListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        this.tabLayout.removeOnTabSelectedListener(this);
    }

    @Override
    public void onMenuCollapsed() {
        this.fabMask.setVisibility(View.GONE);
    }

    @Override
    public void onMenuExpanded() {
        this.fabMask.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // pages holds the fragment that getItem last created for the index. Each page type
                // is refreshed in its own way.
                int currentPageIndex = this.viewPager.getCurrentItem();
                Fragment topicFragment = this.pagerAdapter.pages[currentPageIndex];
                Objects.toString(topicFragment);
                if (topicFragment instanceof ForumTopicListFragment) {
                    ForumTopicListFragment f = (ForumTopicListFragment) topicFragment;
                    f.adapter = f.new TopicListAdapter();
                    f.topicList.setAdapter(f.adapter);
                } else if (topicFragment instanceof BookmarkListFragment) {
                    BookmarkListFragment f = (BookmarkListFragment) topicFragment;
                    // A new task is needed because a task object is executed only once here.
                    f.loadTask = f.new BookmarkLoadTask(f.getContext());
                    f.loadTask.execute();
                } else if (topicFragment instanceof ForumTopicPostFragment) {
                    ForumTopicPostFragment f = (ForumTopicPostFragment) topicFragment;
                    ForumTopicPostFragment.TopicListTask loadTask = f.new TopicListTask(f.getContext());
                    loadTask.dialogHandler = new ProgressVisibilityListener(f);
                    loadTask.execute();
                }
                break;
            default:
                // Unhandled items return false so that other handlers can still process them.
                return false;
        }

        return true;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (this.viewPager != null) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the tabs.
     */
    public final class TabsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The order must match the positions in getItem: latest, bookmarks, posted.
         */
        public final int[] titleResIds = {
                R.string.forum_latest,
                R.string.forum_collect,
                R.string.forum_posted
        };

        /**
         * Filled by getItem so that the refresh item can reach the fragment behind the current
         * page.
         */
        public final Fragment pages[] = new Fragment[titleResIds.length];

        public TabsPagerAdapter(FragmentManager fm) {
            // Uses the user-visible-hint behavior for the pages.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = ForumTopicListFragment.newInstance();
                    break;
                case 1:
                    fragment = new BookmarkListFragment();
                    break;
                case 2:
                    fragment = new ForumTopicPostFragment();
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("Draft", false);
                    fragment.setArguments(arguments);
                    break;
                default:
                    // Any other position falls back to the same latest-topics list as position 0.
                    fragment = ForumTopicListFragment.newInstance();
                    break;
            }

            pages[position] = fragment;
            return fragment;
        }

        @Override
        public final int getCount() {
            int size;
            // A user gives 3 pages. Otherwise only the first page, the latest topics list, is
            // shown.
            if (ForumTabsFragment.this.user != null) {
                size = titleResIds.length;
            } else {
                size = 1;
            }

            return size;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            int resId = this.titleResIds[position];
            return getString(resId);
        }
    }
}

/*
 * Hosts one navigation graph per launch. The static launch helpers put the graph id, a start
 * destination and optional start arguments into the extras "Graphic", "StartDestination" and
 * "Bundle", and onCreate reads them back to inflate and install the graph. The static navigation
 * helpers do several things: they resolve a controller from a fragment or from an activity's
 * primary navigation fragment, they apply slide animations, and they finish the activity instead
 * of navigating up when the current destination is the start destination. The title and toolbar
 * helpers act only on a NavigationActivity. Back presses and the home button let a BaseFragment
 * consume the press first.
 */
package com.lorrinor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;

import androidx.navigation.NavAction;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;

import base.BaseFragment;

import com.lorrinor.R;

import java.util.List;

public class NavigationActivity extends AppCompatActivity {
    /**
     * Always opens car_manager_graph, with no start arguments.
     */
    public static void startGraph(Activity context, int startDestination) {
        launch(context, R.navigation.car_manager_graph, startDestination, null);
    }

    public static void startGraphWithDestination(Activity context, int graphId,
                                                 int destinationId, Bundle args) {
        launch(context, graphId, destinationId, args);
    }

    /**
     * The extra keys written here must match the ones onCreate reads. A null args leaves "Bundle"
     * unset, so the graph starts with null arguments.
     */
    public static void launch(Activity context, int graphId, int startDestination, Bundle args) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("Graphic", graphId);
        intent.putExtra("StartDestination", startDestination);
        if (args != null) intent.putExtra("Bundle", args);
        context.startActivity(intent);
    }

    /**
     * Does nothing unless the context is an AppCompatActivity. The primary navigation fragment is
     * the starting point for finding the NavController.
     */
    public static void navigateFromContext(Context context, int fragmentId, Bundle args) {
        if (context instanceof AppCompatActivity) {
            Fragment current_fragment = ((AppCompatActivity) context).getSupportFragmentManager().getPrimaryNavigationFragment();
            navigateFromFragment(current_fragment, fragmentId, args);
        }
    }

    /**
     * fragmentId may be an action id defined on the current destination or a plain destination id.
     * Either way, navigation goes to the resolved destination with this method's slide animations:
     * in from the right going forward, reversed on pop.
     */
    public static void navigateFromFragment(Fragment current_fragment, int fragmentId, Bundle args) {
        NavController navController = NavHostFragment.findNavController(current_fragment);
        NavOptions navOptions = new NavOptions.Builder().setLaunchSingleTop(false).setPopUpTo(-1, false)
                .setEnterAnim(R.anim.slide_in_right).setExitAnim(R.anim.slide_out_left)
                .setPopEnterAnim(R.anim.slide_in_left).setPopExitAnim(R.anim.slide_out_right).build();

        NavDestination currentNode;
        NavBackStackEntry lastEntry = navController.getCurrentBackStackEntry();

        // With an empty back stack the graph itself acts as the current node, so actions declared
        // on the graph are still found.
        if (lastEntry == null) {
            currentNode = navController.getGraph();
        } else {
            currentNode = lastEntry.getDestination();
        }
        if (currentNode == null) {
            throw new IllegalStateException("no current navigation node");
        }

        int destId;
        Bundle combinedArgs = null;
        // An action supplies both the real destination and default arguments. Without one,
        // fragmentId is taken as the destination id directly.
        NavAction navAction = currentNode.getAction(fragmentId);
        if (navAction != null) {
            destId = navAction.getDestinationId();
            Bundle navActionArgs = navAction.getDefaultArguments();
            if (navActionArgs != null) {
                combinedArgs = new Bundle();
                combinedArgs.putAll(navActionArgs);
            }
        } else {
            destId = fragmentId;
        }
        // Caller args are put after the action defaults, so a shared key takes the caller's value.
        // For example, defaults {mode=1} plus args {mode=2} gives {mode=2}. combinedArgs stays
        // null only when neither source has arguments.
        if (args != null) {
            if (combinedArgs == null) {
                combinedArgs = new Bundle();
            }
            combinedArgs.putAll(args);
        }

        // A destination id of 0 is rejected before any lookup. It arises from an action without a
        // destination, or from fragmentId 0.
        boolean hasDest = destId != 0;

        if (!hasDest) {
            throw new IllegalArgumentException("Destination id == 0 can only be used"
                    + " in conjunction with a valid navOptions.popUpTo"
                    .toString());
        }

        // The error text differs by whether fragmentId matched an action on the current node.
        // The lookup is the graph itself, or the graph holding the current node.
        NavGraph graph = navController.getGraph();
        NavDestination node;
        // Navigating to the root graph's own id resolves to the graph, because findNode on a child
        // graph would not return the root.
        if (graph.getId() == destId) {
            node = graph;
        } else {
            // The lookup starts from the graph that contains the current node, or from the current
            // node itself when it is a graph.
            NavGraph currentGraph = currentNode instanceof NavGraph
                    ? (NavGraph) currentNode : currentNode.getParent();
            node = currentGraph.findNode(destId);
        }
        if (node == null) {
            // getDisplayName turns the ids into resource names so the exception text is readable.
            final Context context1 = current_fragment.requireContext();
            String from = getDisplayName(context1, destId);
            if (navAction != null) {
                int toId = fragmentId;
                final String to = getDisplayName(context1, toId);
                throw new IllegalArgumentException("Navigation destination "
                        + from
                        + " referenced from action "
                        + to +
                        " cannot be found from the current destination "
                        + currentNode);
            } else {
                throw new IllegalArgumentException("Navigation action/destination "
                        + from +
                        " cannot be found from the " +
                        "current destination "
                        + currentNode);
            }
        }
        // Only the resolved destination id is passed, so only the options built above apply, not
        // any options attached to the action.
        navController.navigate(node.getId(), combinedArgs, navOptions);
    }

    /**
     * The resource name of an id, or the number itself when it is not a resource.
     */
    public static String getDisplayName(Context context, int id) {
        try {
            return context.getResources().getResourceName(id);
        } catch (Resources.NotFoundException e) {
            return Integer.toString(id);
        }
    }

    /**
     * Reads the activity's own navController field, so this works only after onCreate has run. At
     * the start destination the activity is finished rather than calling navigateUp.
     */
    public static void navigateUp(Context context) {
        if (context instanceof NavigationActivity) {
            NavController navController = ((NavigationActivity) context).navController;
            if (navController.getGraph().getStartDestination()
                    == navController.getCurrentDestination().getId()) {
                ((NavigationActivity) context).finish();
            } else {
                navController.navigateUp();
            }
        }
    }

    /**
     * Same rule as navigateUp, but usable in any activity, because the controller is found through
     * the fragment. A detached fragment with no activity makes the start-destination case do
     * nothing.
     */
    public static void navigateUpFromFragment(Fragment fragment) {
        NavController navController = NavHostFragment.findNavController(fragment);
        if (navController.getGraph().getStartDestination()
                == navController.getCurrentDestination().getId()) {
            if (fragment.getActivity() != null) {
                fragment.getActivity().finish();
            }
        } else {
            navController.navigateUp();
        }
    }

    /**
     * Ignored unless the activity is a NavigationActivity with an action bar.
     */
    public static void setTitleRes(FragmentActivity activity, int resId) {
        if (activity instanceof NavigationActivity) {
            ActionBar actionBar = ((NavigationActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(resId);
            }
        }
    }

    /**
     * Same conditions as setTitleRes, but takes literal text.
     */
    public static void setTitleText(FragmentActivity activity, String title) {
        if (activity instanceof NavigationActivity) {
            ActionBar actionBar = ((NavigationActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Without a transition the change is immediate. Showing re-registers the toolbar as the
     * support action bar and restores the up button, as onCreate does. With a transition, hiding
     * slides the toolbar up by its own height over 150 ms and only then sets GONE.
     */
    public static void setToolbarHidden(FragmentActivity activity, boolean hidden, boolean transition) {
        if (activity instanceof NavigationActivity) {
            NavigationActivity navigationActivity = (NavigationActivity) activity;
            if (!transition) {
                if (hidden) {
                    navigationActivity.toolbar.setVisibility(View.GONE);
                } else {
                    navigationActivity.toolbar.setVisibility(View.VISIBLE);
                    navigationActivity.setSupportActionBar(navigationActivity.toolbar);
                    ActionBar actionBar = navigationActivity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);
                    }
                }
            } else if (hidden) {
                // For a toolbar 56 px tall this is -56, which moves it fully above its top edge.
                int offsetY = -navigationActivity.toolbar.getHeight();
                navigationActivity.toolbar.animate()
                        .translationY(offsetY)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Once slid out, the toolbar gives up its space.
                                navigationActivity.toolbar.setVisibility(View.GONE);
                            }
                        });
            } else {
                // Shown again in the same way as the non-animated case, then slid from its current
                // offset back to 0 over 150 ms.
                navigationActivity.setSupportActionBar(navigationActivity.toolbar);
                ActionBar actionBar = navigationActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
                navigationActivity.toolbar.setVisibility(View.VISIBLE);
                navigationActivity.toolbar.animate()
                        .translationY(0)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                navigationActivity.toolbar.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }
    }

    /**
     * Assigned in onCreate. They are public so the static helpers can read them, and they are null
     * before onCreate.
     */
    public NavController navController;
    public NavHostFragment navHostFragment;
    public Toolbar toolbar;

    /**
     * Passes every result to each fragment in the nav host's child manager, so the fragment that
     * started the request receives it.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragmentList = navHostFragment.getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Expects the nav host to hold at least one fragment, since get(0) throws otherwise. A
     * BaseFragment that returns false consumes the press.
     */
    @Override
    public final void onBackPressed() {
        Fragment fragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
        if (fragment instanceof BaseFragment) {
            if (!((BaseFragment) fragment).onBackPressed()) {
                return;
            }
        }
        // Back at the start destination falls through to the default behaviour, which leaves the
        // activity. Anywhere else it pops one level in the graph.
        if (navController.getGraph().getStartDestination()
                == navController.getCurrentDestination().getId()) {
            super.onBackPressed();
        } else {
            navController.navigateUp();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_fragment);

        final Window window = getWindow();
        // Status bar colouring takes effect only with system-bar background drawing on and the
        // translucent status flag off.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        Intent intent = getIntent();
        // An optional "Title" extra overrides the action bar title.
        String title = intent.getStringExtra("Title");
        if (title != null && actionBar != null) {
            actionBar.setTitle(title);
        }
        // The layout must contain a NavHostFragment with id nav_host, otherwise the cast or
        // getNavController fails.
        navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host);
        navController = navHostFragment.getNavController();
        NavGraph navGraph;
        // A missing "Graphic" extra reads as 0, and then no graph is set here.
        int graphId = intent.getIntExtra("Graphic", 0);
        if (graphId != 0) {
            navGraph = navController.getNavInflater().inflate(graphId);
            int startDestination = intent.getIntExtra("StartDestination", 0);
            // 0 keeps the start destination declared in the graph. Any other id replaces it before
            // the graph is installed.
            if (startDestination != 0) {
                navGraph.setStartDestination(startDestination);
            }
            // The "Bundle" extra, or null, becomes the start destination's arguments.
            navController.setGraph(navGraph, intent.getBundleExtra("Bundle"));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so a BaseFragment can veto it just
        // like a hardware back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

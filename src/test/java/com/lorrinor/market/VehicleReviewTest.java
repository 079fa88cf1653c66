/*
 * Walks the vehicle review screens through NavigationActivity under Robolectric against a fresh
 * stub server, with a new account signed up before each test. The first test steps from a brand
 * page through a model and a variant to the variant's detail, rates it twice and opens all its
 * reviews. The second test shows that a rating without a comment is refused, then posts six
 * reviews straight to the server and reloads the detail to check that only five are previewed and
 * the link to all reviews appears. The third test holds the review list's load until the screen is
 * destroyed. The helpers clickRow, openRatingDialog and rate share the same steps: open the
 * dialog, fill it, submit, then idle.
 */
package com.lorrinor.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorrinor.Dart.current;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.Dart;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.fragments.vehicle.VehicleAllReviewsPageFragment;
import com.lorrinor.fragments.vehicle.VehicleReviewDetailFragment;
import com.lorrinor.fragments.vehicle.VehicleReviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import app.adapter.ReviewAdapter;
import app.config.ConfigClient;
import app.dialog.RatingDialog;
import app.json.RequestWriter;
import app.net.ApiClient;
import stubserver.StubServer;

/** The review catalogue (brand → model → variant → detail), rating a variant, all reviews and their link. */
@RunWith(RobolectricTestRunner.class)
public class VehicleReviewTest {
    private StubServer server;
    private Context context;

    @Before
    public void signUp() throws Exception {
        // The server starts before the sign-up because the sign-up is a request through ApiClient.
        server = Dart.startServer();
        context = RuntimeEnvironment.getApplication();
        ConfigClient.instance.putUserInfo(new ApiClient(context).signUp("Ann", "ann@x.example", "pass1").getUserInfo());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rateAVariantSeeItInAllReviewsAndRateAgain() {
        // The brand page of the catalogue (Route VehicleModelTableView: car brand 1, "Auster").
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.vehicle_model_page);
        // Type, BrandId and Brand are the arguments the brand page reads; the intent passes them
        // in its Bundle extra.
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("Type", 1);
        args.putInt("BrandId", 1);
        args.putString("Brand", "Auster");
        intent.putExtra("Bundle", args);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(1500);

        // Each clickRow lays out the current screen's list and clicks row 0, so the first click
        // opens the model and the second opens its first variant.
        clickRow(activity, 0);      // model "Pico"
        clickRow(activity, 0);      // its first variant
        VehicleReviewDetailFragment detail = (VehicleReviewDetailFragment) current(activity);
        // The variant starts with no reviews, so the counts below come only from this user.
        assertEquals(0, detail.vehicle.reviewCount);

        rate(detail, 4, "Smooth and thrifty");
        assertEquals(1, detail.vehicle.reviewCount);
        assertEquals(4f, detail.vehicle.avgRating, 0.001f);
        // ratings is indexed by stars minus one, so a 4-star review is counted at index 3.
        assertEquals(Integer.valueOf(1), detail.vehicle.ratings.get(3));
        // The rating box stays visible after rating, so the same user can rate again.
        assertEquals(View.VISIBLE, detail.ratingMyCarBox.getVisibility());
        assertTrue(Dart.texts(activity).contains("Smooth and thrifty"));

        // A second rating by the same user replaces the first.
        rate(detail, 2, "Brakes squeak");
        // The count stays at 1 and the average moves from 4 to 2: the 4-star slot at index 3 drops
        // to 0, and the 2-star slot at index 1 becomes 1.
        assertEquals(1, detail.vehicle.reviewCount);
        assertEquals(2f, detail.vehicle.avgRating, 0.001f);
        assertEquals(Integer.valueOf(0), detail.vehicle.ratings.get(3));
        assertEquals(Integer.valueOf(1), detail.vehicle.ratings.get(1));

        // All reviews of that variant.
        android.os.Bundle all = new android.os.Bundle();
        // The all-reviews page is reached by its carInfoId, taken from the variant that is loaded.
        all.putInt("CarInfoId", detail.vehicle.carInfoId);
        NavigationActivity.navigateFromFragment(detail, R.id.vehicle_all_review_page, all);
        Dart.idle(1500);
        VehicleAllReviewsPageFragment page = (VehicleAllReviewsPageFragment) current(activity);
        ReviewAdapter adapter = (ReviewAdapter) page.reviewList.getAdapter();
        assertEquals(1, adapter.getItemCount());
        // Only the replacing review is listed, with its comment and its 2 stars.
        assertEquals("Brakes squeak", adapter.reviews.get(0).comment);
        assertEquals(2, adapter.reviews.get(0).rating);
    }

    @Test
    public void aRatingWithoutCommentIsRefusedAndMoreThanFiveReviewsShowTheAllReviewsLink() throws Exception {
        // The screen opens straight on the detail of variant 101 through the fragment's own
        // argument builder.
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.vehicle_review_detail)
                .putExtra("Bundle", VehicleReviewDetailFragment.createArguments(101));
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        Dart.idle(1500);
        VehicleReviewDetailFragment detail = (VehicleReviewDetailFragment) current(activity);
        // An ownerReview rating of 0 means this user has not rated variant 101 yet.
        assertEquals(0, detail.vehicle.ownerReview.rating);
        RatingDialog dialog = openRatingDialog(detail);
        // Only the stars are set and the comment is left empty, so submitting should be refused.
        dialog.ratingBar.setRating(5);
        dialog.getView().findViewById(R.id.ok).performClick();
        Dart.idle(1500);

        // The refusal is read from the latest AlertDialog, whose message must be the
        // please_input_rating_comment string; no review is stored.
        assertEquals(context.getString(R.string.please_input_rating_comment),
                org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                        .getMessage().toString());
        assertEquals(0, detail.vehicle.reviewCount);

        // Six reviewers: the page previews five and links to all reviews.
        for (int i = 0; i < 6; i++) {
            // Each review is posted right after a fresh sign-up, so the six come from six
            // accounts; the first test shows that one user's second rating replaces the first.
            new ApiClient(context).signUp("R" + i, "r" + i + "@x.example", "pass1");
            RequestWriter put = new RequestWriter();
            put.beginRequest();
            put.writer.name("Put").beginObject().name("SubjectId").value(101).name("Rating").value(3).name("Comment").value("Fine").endObject();
            put.endRequest();
            // The response body is opened and closed so the request completes before the next
            // sign-up.
            new ApiClient(context).postJson("VehicleReview?M=Review", put, false).getInputStream().close();
        }
        // The reviews went to the server directly, so the detail is loaded again by hand for
        // variant 101.
        detail.new LoadDetailTask(context).execute(101);
        Dart.idle(1500);
        assertEquals(6, detail.vehicle.reviewCount);
        // Six reviews are counted but only five reviewers are previewed, which is when
        // allReviewsLink is shown.
        assertEquals(5, detail.vehicle.reviewers.size());
        assertEquals(View.VISIBLE, detail.allReviewsLink.getVisibility());
    }

    @Test
    public void leavingTheReviewsBeforeTheyLoadDropsTheLoad() {
        Intent intent = new Intent(context, NavigationActivity.class)
                .putExtra("Graphic", R.navigation.car_manager_graph).putExtra("StartDestination", R.id.vehicle_review);
        // The load is held back until the screen is gone.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask execution is added to held instead of being run, so the review list's
        // load cannot finish while the screen is alive.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        assertTrue(current(controller.get()) instanceof VehicleReviewFragment);
        // The activity is destroyed with the load still pending.
        controller.pause().stop().destroy();
        // There is no assertion after this point: the test passes only if running the held load,
        // and idling after it, against the destroyed screen throws nothing.
        held.forEach(Runnable::run);
        Dart.idle(500);
    }

    private static RatingDialog openRatingDialog(VehicleReviewDetailFragment detail) {
        detail.getView().findViewById(R.id.rating_my_car).performClick();
        Dart.idle(300);
        // Here the dialog is looked up in the detail's child fragment manager, which is where this
        // screen shows it.
        return (RatingDialog) detail.getChildFragmentManager().findFragmentByTag("RatingDialog");
    }

    private static void rate(VehicleReviewDetailFragment detail, int stars, String comment) {
        RatingDialog dialog = openRatingDialog(detail);
        ((RatingBar) dialog.getView().findViewById(R.id.ratingbar)).setRating(stars);
        ((TextView) dialog.getView().findViewById(R.id.comment)).setText(comment);
        dialog.getView().findViewById(R.id.ok).performClick();
        // The longer idle covers the submit and the detail's reload, which the assertions after
        // rate depend on.
        Dart.idle(3000);
    }

    private static void clickRow(NavigationActivity activity, int position) {
        RecyclerView list = current(activity).getView().findViewById(R.id.recycler_view);
        list.measure(0, 0);
        // A single measure and layout at 1000 by 2000 is enough to create the view holder of the
        // clicked row.
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Dart.idle(1500);
    }
}

/*
 * Builds a store detail screen from a DetailedRecord passed in the arguments. The screen has an
 * image pager with a page counter, a collapsing toolbar that shows the title only when fully
 * collapsed, service badges, contact, region and rating summaries, the signed-in user's own
 * review, other users' reviews and a view-all link. onClick routes taps to navigation, dialing,
 * messaging, the map or a RatingDialog. SubmitReviewTask posts a review and, on success, writes it
 * into storeInfo.owner and rebinds the own-review area through bindMyReview. The app bar's
 * expanded state is saved in onStop and restored in onResume.
 */
package com.lorrinor.fragments.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.BadgeTextView;
import com.lorrinor.widget.RatingBarChart;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import mehdi.sakout.fancybuttons.FancyButton;

import com.lorrinor.server.ServerException;

import app.account.UserAccount;
import app.config.BitmapLoadTask;
import app.config.ComponentIcons;
import app.config.ConfigClient;
import app.config.PostContentRunnable;
import app.config.RegionList;
import app.car.Review;
import app.car.VehicleReviewParcel;
import app.dialog.RatingDialog;
import app.json.ServerApi;
import androidx.core.content.ContextCompat;
import app.net.ApiClient;
import app.net.DetailedRecord;
import app.net.ImageAttachment;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;
import app.store.ContactStoreInfoTask;
import app.store.StoreInfoCallback;

import base.BaseFragment;

import app.adapter.AvatarLoader;
import app.adapter.SaleImagePagerAdapter;

public class StoreInfoFragment extends BaseFragment
        implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    public static final int defaultValue = 0;

    public DetailedRecord storeInfo;
    /**
     * Read from "OnLineTalk"; the message button is enabled only when this is true and
     * storeInfo.name is non-null.
     */
    public boolean onlineTalk;

    /**
     * Pixel sizes for tag badges; they are 0 until onCreate converts 2.5 dp for the current screen
     * density.
     */
    public int badgeMargin;
    public int badgePadding;

    public ViewPager viewPager;
    public SaleImagePagerAdapter pagerAdapter;
    public BadgeTextView pageIndicator;
    public FlexboxLayout badgeLayout;

    /**
     * Starts true so the first onResume shows the bar expanded; onStop updates it before the
     * fragment is resumed again.
     */
    public boolean appBarExpanded;

    public StoreInfoFragment() {
        this.badgeMargin = 0;
        this.badgePadding = 0;
        this.appBarExpanded = true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.storeInfo = args.getParcelable("StoreInfo");
            this.onlineTalk = args.getBoolean("OnLineTalk");
        }

        badgeMargin = Utility.dpToPx(context, 2.5f);
        badgePadding = Utility.dpToPx(context, 2.5f);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_store_info, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Without an activity the inflated layout is returned with nothing bound.
        if (activity == null) return view;

        pageIndicator = view.findViewById(R.id.page_indicator);
        viewPager = view.findViewById(R.id.viewPaper);

        // One pager page per attachment, in the record's order.
        ArrayList<String> filePaths = new ArrayList<>();
        for (ImageAttachment entry : storeInfo.entries) {
            filePaths.add(entry.getFilePath());
        }

        pagerAdapter = new SaleImagePagerAdapter(activity, filePaths);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // With no images the counter reads "0/0". For rank 5 only, a placeholder logo is picked by
        // testing tag ids in the listed order, so the first match wins and no match gives the
        // generic drawable. Other ranks keep the adapter's default placeholder.
        if (storeInfo.entries.size() == 0) {
            pageIndicator.setText("0/0");
            if (storeInfo.rank == 5) {
                if (storeInfo.tagIds.contains(15801))
                    pagerAdapter.placeholder = R.mipmap.cpc_logo;
                else if (storeInfo.tagIds.contains(15802))
                    pagerAdapter.placeholder = R.mipmap.fpc_logo;
                else if (storeInfo.tagIds.contains(15803))
                    pagerAdapter.placeholder = R.mipmap.npc_logo;
                else if (storeInfo.tagIds.contains(15804))
                    pagerAdapter.placeholder = R.mipmap.ftc_logo;
                else if (storeInfo.tagIds.contains(15805))
                    pagerAdapter.placeholder = R.mipmap.smile_logo;
                else if (storeInfo.tagIds.contains(15806))
                    pagerAdapter.placeholder = R.mipmap.taisugar_logo;
                else
                    pagerAdapter.placeholder = R.drawable.ic_gas;
            }
        } else {
            // The counter starts on page one, e.g. 3 attachments give "1/3"; onPageSelected
            // updates it later.
            pageIndicator.setText("1/" + pagerAdapter.getCount());
        }

        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        final CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // State kept per listener: whether the full title is showing, and the cached scroll
            // range.
            private boolean titleVisible = true;
            private int totalScrollRange = -1;

            @Override
            public final void onOffsetChanged(AppBarLayout applayout, int vertical) {
                // The total scroll range is read on the first callback only and reused for the
                // life of the listener.
                if (totalScrollRange == -1) {
                    totalScrollRange = applayout.getTotalScrollRange();
                }
                // The offset is 0 when expanded and minus the range when fully collapsed, so a sum
                // of 0 means collapsed. With range 300, offset -300 gives 0 and shows the title;
                // offset -120 gives 180 and blanks it.
                int currentScrollRange = totalScrollRange + vertical;
                if (currentScrollRange == 0) {
                    collapsingToolbar.setTitle(storeInfo.description);
                    titleVisible = true;
                } else if (titleVisible) {
                    collapsingToolbar.setTitle(" ");
                    titleVisible = false;
                }
            }
        });

        TextView name = view.findViewById(R.id.name);
        name.setText(storeInfo.description);

        TextView branch = view.findViewById(R.id.branch);
        String branchText = storeInfo.address;
        // A null address hides the branch row entirely.
        if (branchText != null) {
            branch.setText(branchText);
            branch.setVisibility(View.VISIBLE);
        } else {
            branch.setVisibility(View.GONE);
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(storeInfo.phone);

        badgeLayout = view.findViewById(R.id.badge_layout);
        // Cleared first so a recreated view does not stack a second set of badges.
        badgeLayout.removeAllViews();

        // Tag names are looked up per rank; a rank with no table falls back to an empty map, so no
        // badges are added.
        SparseArray<String> tags = ComponentIcons.serviceNames.get(storeInfo.rank);
        Objects.toString(tags);
        if (tags == null) {
            tags = new SparseArray<>();
        }

        for (int tag : storeInfo.tagIds) {
            String text = tags.get(tag);
            // Tag ids with no name for this rank get no badge.
            if (text == null) continue;

            int color = ContextCompat.getColor(context, R.color.gray);

            BadgeTextView tagView = new BadgeTextView(view.getContext(), null, R.attr.badgeStyle);
            tagView.setText(text);
            tagView.setBadgeColor(color);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    view.getContext().getResources().getDimension(R.dimen.default_text_size));
            tagView.setPadding(badgePadding, 0, badgePadding, 0);

            // Each badge gets the 2.5 dp margin on all four sides and the 2.5 dp padding left and
            // right.
            LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin);
            tagView.setLayoutParams(layoutParams);

            badgeLayout.addView(tagView);
        }

        if (storeInfo.token != null) {
            TextView introduction = view.findViewById(R.id.introduction);
            // The introduction is filled by PostContentRunnable 20 ms after posting, and only when
            // the record has a token; otherwise the view is left as inflated.
            introduction.postDelayed(new PostContentRunnable(
                    getContext(), introduction, storeInfo.token), 20);
        }

        FancyButton makeCall = view.findViewById(R.id.make_call);
        makeCall.setOnClickListener(this);

        FancyButton message = view.findViewById(R.id.online_message);
        message.setOnClickListener(this);
        // storeInfo.name is also the value later handed to ContactStoreInfoTask, so the button
        // stays disabled without it.
        message.setEnabled(storeInfo.name != null && onlineTalk);

        TextView map = view.findViewById(R.id.map);
        map.setOnClickListener(this);

        TextView contact = view.findViewById(R.id.contact);
        contact.setOnClickListener(this);

        // Only the first option is used; its label is shown here and is the number dialed in
        // onClick. With no options the text is empty.
        DetailedRecord.RecordOption option = storeInfo.options.size() == 0 ?
                null : storeInfo.options.get(0);
        contact.setText(option != null ? option.label : "");

        Context context = getContext();
        // count selects the region list, and score and level are 1-based indices into it, e.g.
        // score 3 and level 2 call getRegionLabel(2, 1).
        RegionList regions = RegionList.getByCode(storeInfo.count, context);

        TextView zone = view.findViewById(R.id.zone);
        zone.setText(regions.getRegionLabel(storeInfo.score - 1, storeInfo.level - 1));

        TextView address = view.findViewById(R.id.address);
        address.setText(storeInfo.label);

        // Up to three decimals with trailing zeros dropped: 4.0 shows "4", 4.5 shows "4.5",
        // 4.12345 shows "4.123".
        DecimalFormat df = new DecimalFormat("0.###");
        TextView avgRating = view.findViewById(R.id.avg_rating);
        avgRating.setText(df.format(storeInfo.rating));

        RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        ratingBar.setRating((float) storeInfo.rating);

        TextView numOfReviews = view.findViewById(R.id.num_of_reviews);
        // kind is the total review count, and it is compared below with how many reviews this
        // screen shows.
        numOfReviews.setText(String.valueOf(storeInfo.kind));

        RatingBarChart chart = view.findViewById(R.id.rating_chart);
        chart.setRatings(storeInfo.counts);

        LayoutInflater inflater2 = LayoutInflater.from(getContext());
        //  My Review
        int numOfReviewsShown = 0;

        // The user's own review counts as one shown review; bindMyReview then decides which box is
        // visible.
        if (storeInfo.owner != null) numOfReviewsShown++;
        bindMyReview(inflater2, view);

        //  Review Comments
        LinearLayout reviewBox = view.findViewById(R.id.other_user_review_box);
        // images holds the other users' reviews, each bound without an edit button.
        for (Review review : storeInfo.images) {
            View reviewView = inflater2.inflate(
                    R.layout.list_item_review_comment, reviewBox, false);
            reviewBox.addView(reviewView);
            bindReviewView(reviewView, review, false);
        }

        numOfReviewsShown += storeInfo.images.size();

        //  View All Button
        LinearLayout viewAllBox = view.findViewById(R.id.view_all_reviews_box);
        TextView viewAllReviews = view.findViewById(R.id.view_all_reviews);
        // The view-all link appears only when the total exceeds what is on screen. For example,
        // kind 12 against one own review plus 5 others (6 shown) shows it; kind 6 hides it.
        if (storeInfo.kind > numOfReviewsShown) {
            viewAllBox.setVisibility(View.VISIBLE);
            viewAllReviews.setOnClickListener(this);
        } else {
            viewAllBox.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;

        // The fragment's own toolbar becomes the action bar on each resume, and the activity's
        // toolbar is hidden below.
        Toolbar toolbar = getView().findViewById(R.id.custom_toolbar);
        activity.setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);

        AppBarLayout appBarLayout = getView().findViewById(R.id.appbar);
        // Restores the expanded or collapsed state saved in onStop, without animation.
        appBarLayout.setExpanded(appBarExpanded, false);

        NavigationActivity.setToolbarHidden(getActivity(), true, false);
    }

    @Override
    public final void onStop() {
        super.onStop();

        AppBarLayout appBarLayout = getView().findViewById(R.id.appbar);
        // The bar's bottom equals its height only when its top is at 0, so only a fully expanded
        // bar is stored as expanded. A partly scrolled bar is restored collapsed.
        appBarExpanded = appBarLayout.getHeight() - appBarLayout.getBottom() == 0;

        // Shows the activity toolbar again, the counterpart of hiding it in onResume.
        NavigationActivity.setToolbarHidden(getActivity(), false, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final void onPageSelected(int i) {
        // Pages are zero-based, so the second page shows "2/N".
        pageIndicator.setText(i + 1 + "/" + pagerAdapter.getCount());
    }

    @Override
    public final void onPageScrollStateChanged(int state) {}

    @Override
    public final void onPageScrolled(int arg0, float arg1, int arg2) {}

    /**
     * Called from onCreateView and again after a successful submission. It shows either the user's
     * own review with an edit button or the write-review prompt.
     */
    public final void bindMyReview(LayoutInflater inflater, View view) {
        LinearLayout userReviewBox = view.findViewById(R.id.user_review_box);
        FrameLayout myReview = view.findViewById(R.id.my_review);
        // Clearing first makes a rebind replace the own review instead of adding a second one.
        myReview.removeAllViews();

        if (storeInfo.owner != null) {
            userReviewBox.setVisibility(View.GONE);
            myReview.setVisibility(View.VISIBLE);

            Review review = storeInfo.owner;
            View myReviewView = inflater.inflate(R.layout.list_item_review_comment, myReview, false);
            myReview.addView(myReviewView);

            bindReviewView(myReviewView, review, true);
        } else {
            userReviewBox.setVisibility(View.VISIBLE);
            // The write-review listener is attached only when there is no own review yet.
            view.findViewById(R.id.write_review).setOnClickListener(this);
            myReview.setVisibility(View.GONE);
        }
    }

    /**
     * showButton is true only for the user's own review; its edit button opens the same rating
     * dialog as write-review.
     */
    public final void bindReviewView(View view, Review review, boolean showButton) {
        TextView getEditButton = view.findViewById(R.id.edit_review);
        if (showButton) {
            getEditButton.setVisibility(View.VISIBLE);
            getEditButton.setOnClickListener(this);
        } else {
            getEditButton.setVisibility(View.GONE);
        }

        ImageView avatarImage = view.findViewById(R.id.avatar);
        if (review.avatar != null) {
            // A cached avatar is set directly; otherwise AvatarLoader fetches it into the view.
            // With no avatar the image keeps its layout default.
            Bitmap bitmap = BitmapLoadTask.getCachedBitmap(review.avatar);
            if (bitmap == null) {
                new AvatarLoader(review.avatar, avatarImage).load();
            } else {
                avatarImage.setImageBitmap(bitmap);
            }
        }

        TextView level = view.findViewById(R.id.level);
        level.setText("LV." + Utility.computeLevel(review.experience));

        TextView nickname = view.findViewById(R.id.nickname);
        nickname.setText(review.nickname);

        RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        ratingBar.setRating(review.rating);

        TextView time = view.findViewById(R.id.time);
        time.setText(Utility.normalizeDate(review.time));

        TextView comment = view.findViewById(R.id.comment);
        comment.setText(review.comment);

        CardView replyBox = view.findViewById(R.id.reply_box);
        // The reply card is shown only when the store has replied, with the reply time formatted
        // into the store_reply string.
        if (review.reply != null) {
            replyBox.setVisibility(View.VISIBLE);

            TextView replyTime = view.findViewById(R.id.reply_time);
            replyTime.setText(getString(R.string.store_reply,
                    Utility.normalizeDate(review.replyTime)));

            TextView reply = view.findViewById(R.id.reply);
            reply.setText(review.reply);
        } else {
            replyBox.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_all_reviews: {
                Bundle args = new Bundle();
                args.putParcelable("StoreInfo", storeInfo);

                NavigationActivity.navigateFromFragment(
                        this, R.id.store_all_review, args);
                break;
            }
            case R.id.contact:
            case R.id.make_call: {
                // Dialing happens only when the permission check returns true, and only if the
                // record has a first option to dial.
                if (Utility.requestCallPhonePermission(this)) {
                    DetailedRecord.RecordOption option = storeInfo.options.size() == 0 ?
                            null : storeInfo.options.get(0);
                    if (option != null) Utility.dialPhone(getContext(), option.label);
                }
                break;
            }
            case R.id.online_message: {
                // Messaging needs a signed-in user; otherwise a sign-in prompt is shown and no
                // task starts.
                if (ConfigClient.instance.getUserInfo() == null) {
                    Utility.showTextDialog(getContext(), getString(R.string.please_signin));
                } else {
                    ContactStoreInfoTask task = new ContactStoreInfoTask(context, storeInfo.name);
                    task.callback = new StoreInfoCallback(this);
                    task.execute();
                }
                break;
            }
            case R.id.map: {
                Context context = getContext();
                // The map address is built from the same 1-based region indices as the zone label,
                // plus the street label, and passed as "Address".
                RegionList regions = RegionList.getByCode(storeInfo.count, context);
                String address = regions.getCityLabel(
                        storeInfo.score - 1, storeInfo.level - 1, storeInfo.label);

                Bundle args = new Bundle();
                args.putString("Address", address);

                NavigationActivity.navigateFromFragment(this, R.id.map, args);
                break;
            }
            case R.id.write_review:
            case R.id.edit_review: {
                // Signed-out users get the sign-in prompt and no dialog.
                if (ConfigClient.instance.getUserInfo() == null) {
                    Utility.showTextDialog(getContext(), getString(R.string.please_signin));
                    break;
                }

                FragmentManager manager = getFragmentManager();
                // Returning here has the same effect as break, since nothing follows the switch.
                if (manager == null) return;

                VehicleReviewParcel review = new VehicleReviewParcel();
                // updatedAt carries the store's recordId. When an own review exists, its id,
                // rating and text prefill the parcel so the dialog edits it instead of starting a
                // new one.
                review.updatedAt = storeInfo.recordId;
                if (storeInfo.owner != null) {
                    review.id = storeInfo.owner.rid;
                    review.score = storeInfo.owner.rating;
                    review.text = storeInfo.owner.comment;
                }

                RatingDialog dialog = new RatingDialog();

                Bundle args = new Bundle();
                args.putParcelable("Review", review);

                dialog.setArguments(args);
                dialog.listener = new StoreInfoClickListener(this);
                dialog.show(manager, "RatingDialog");
                break;
            }
        }
    }

    /**
     * Sends one review to the server. On success it updates the local record and rebinds the
     * own-review area instead of reloading the store.
     */
    public final class SubmitReviewTask extends ServerAsyncTask<Void, Integer> {

        public final VehicleReviewParcel review;

        public SubmitReviewTask(Context context, VehicleReviewParcel review) {
            super(context);

            this.review = review;
        }

        @Override
        public final ServerResponse request(ApiClient client, Void[] voids) throws ServerException {
            VehicleReviewParcel review = this.review;

            HttpURLConnection connection = null;
            try {
                ServerApi api = new ServerApi();
                // The parcel is written into a ServerApi JSON body and posted to
                // "StoreInfo?M=Review".
                api.writeRating(review);

                connection = client.postJson("StoreInfo?M=Review", api, false);

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                ServerResponse reader = new ServerResponse(inputStream);
                // The stream is closed right after the reader is built, so ServerResponse must
                // read the body in its constructor.
                inputStream.close();

                return reader;
            } catch (IOException e) {
                // I/O errors become ServerException with code -10; the connection is still closed
                // in finally.
                throw new ServerException(-10);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public final void deliverResult(boolean success, ServerResponse result) {
            if (!success) return;

            StoreInfoFragment fragment = StoreInfoFragment.this;
            View view = fragment.getView();
            // If the fragment no longer has a view, the result is dropped and storeInfo is left
            // unchanged.
            if (view == null) return;

            if (storeInfo.owner == null) {
                // For a first review, the owner entry is created from the signed-in account's
                // avatar, nickname, experience and uuid.
                storeInfo.owner = new Review();

                UserAccount account = ConfigClient.instance.getUserInfo();
                storeInfo.owner.avatar = account.avatar;
                storeInfo.owner.nickname = account.nickname;
                storeInfo.owner.experience = account.experience;
                storeInfo.owner.uuid = account.uuid;
            }

            Review currentReview = storeInfo.owner;
            // The rating and text come from the submitted parcel, and the time is the current
            // moment formatted with utcDateFormat.
            currentReview.rating = review.score;
            currentReview.comment = review.text;
            currentReview.time = Utility.utcDateFormat.format(new Date());

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Rebinding swaps the write-review prompt for the newly saved review with its edit
            // button.
            bindMyReview(inflater, view);
        }
    }
}

/*
 * A row of the store list that finds its views once and fetches the store's detail when tapped.
 * onClick starts a StoreInfoTask for the bound record's recordId with this holder as callback.
 * onResult then opens the store_info page, passing the parsed business under "StoreInfo" with
 * "OnLineTalk" set to true. Whoever binds the row must set record; until then taps do nothing.
 */
package storeholder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import java.lang.ref.WeakReference;

import app.lorlavo.task.ServerAsyncTask;
import app.net.BaseRecord;
import app.parser.BusinessDetailReader;
import app.parser.ServerResponse;
import app.store.StoreInfoTask;

/**
 * One store row of the store list. A tap fetches the store's detail and opens its page.
 */
public class StoreItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        ServerAsyncTask.ResultCallback {
    /**
     * Held weakly so a pending request does not keep the context alive; onResult opens nothing
     * once the context is gone.
     */
    public final WeakReference<Context> contextRef;
    public final ImageView logoImage;
    public final TextView nameText;
    public final ImageView promotionIcon;
    public final RatingBar ratingBar;
    public final TextView reviewCountText;
    public final TextView distanceText;
    public final TextView addressText;
    public final TextView descriptionText;
    public final LinearLayout badgeLayout;
    public final int badgeMargin;
    public final int badgePadding;
    public BaseRecord record;

    public StoreItemViewHolder(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        contextRef = new WeakReference<>(context);
        logoImage = itemView.findViewById(R.id.logo);
        nameText = itemView.findViewById(R.id.name);
        promotionIcon = itemView.findViewById(R.id.promotion_icon);
        ratingBar = itemView.findViewById(R.id.ratingbar);
        reviewCountText = itemView.findViewById(R.id.review_count);
        distanceText = itemView.findViewById(R.id.distance);
        addressText = itemView.findViewById(R.id.address);
        descriptionText = itemView.findViewById(R.id.description);
        badgeLayout = itemView.findViewById(R.id.badge_layout);
        // Both are 2.5dp, converted to pixels once per holder through Utility.dpToPx.
        badgeMargin = Utility.dpToPx(context, 2.5f);
        badgePadding = Utility.dpToPx(context, 2.5f);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (record == null) {
            return;
        }
        StoreInfoTask task = new StoreInfoTask(view.getContext());
        // The callback is set before execute so the answer comes back to onResult.
        task.callback = this;
        task.execute(record.recordId);
    }

    @Override
    public void onResult(boolean success, ServerResponse response) {
        Context context = contextRef.get();
        if (!success || context == null) {
            return;
        }
        Bundle args = new Bundle();
        // The cast relies on a successful StoreInfoTask answer being a BusinessDetailReader; a
        // failed request has already returned above, so nothing is opened.
        args.putParcelable("StoreInfo", ((BusinessDetailReader) response).business);
        args.putBoolean("OnLineTalk", true);
        NavigationActivity.navigateFromContext(context, R.id.store_info, args);
    }
}

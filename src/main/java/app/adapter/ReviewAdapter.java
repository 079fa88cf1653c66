/*
 * Binds Review records to recycled rows, converting the times through a UTC parser and a
 * device-zone formatter. Avatars come from the shared bitmap cache when present; otherwise a
 * BitmapLoadTask is started with an AvatarListener. The row's tag holds the URL the row currently
 * wants, and the listener compares it before setting the image.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import app.car.Review;
import app.config.BitmapLoadTask;

/**
 * The rows of an "all reviews" page (a store's or a vehicle's): avatar, nickname, level, rating,
 * time, comment and the reply, if any. Times come in UTC and are shown in the device's zone.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewHolder> {
    public final Context context;
    public final ArrayList<Review> reviews;
    /**
     * Parses in UTC, set in the constructor; localFormat keeps the device's default zone, so a
     * time parsed here is shifted by the device's offset, two hours later in a UTC+2 zone.
     */
    public final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public final SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ReviewAdapter(Context context, ArrayList<Review> reviews) {
        this.context = context;
        this.reviews = reviews;
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Null gives an empty string, and text that does not match the pattern is shown unchanged.
     */
    public final String localTime(String utc) {
        if (utc == null) {
            return "";
        }
        try {
            return localFormat.format(utcFormat.parse(utc));
        } catch (ParseException e) {
            return utc;
        }
    }

    @Override
    public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReviewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_review_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(ReviewHolder holder, int position) {
        Review r = reviews.get(position);
        holder.nickname.setText(r.nickname);
        // The level is computed from the reviewer's experience and shown after an "LV." prefix.
        holder.level.setText("LV." + Utility.computeLevel(r.experience));
        holder.ratingBar.setRating(r.rating);
        holder.time.setText(localTime(r.time));
        holder.comment.setText(r.comment);
        // The edit control in the shared row layout is always hidden in this list.
        holder.editReview.setVisibility(View.GONE);
        // A null or empty reply hides the whole reply box, so a recycled row never shows another
        // review's reply.
        if (r.reply == null || r.reply.isEmpty()) {
            holder.replyBox.setVisibility(View.GONE);
        } else {
            holder.replyBox.setVisibility(View.VISIBLE);
            holder.reply.setText(r.reply);
            holder.replyTime.setText(localTime(r.replyTime));
        }
        // A recycled row is first reset to the default image, and the tag is set to this review's
        // URL, or null when it has none.
        holder.avatar.setImageResource(R.drawable.user);
        holder.avatar.setTag(r.avatar);
        if (r.avatar != null) {
            Bitmap bitmap = BitmapLoadTask.getCachedBitmap(r.avatar);
            if (bitmap != null) {
                holder.avatar.setImageBitmap(bitmap);
            } else if (!BitmapLoadTask.isPending(r.avatar)) {
                BitmapLoadTask task = BitmapLoadTask.getOrCreate(r.avatar);
                task.listener = new AvatarListener(holder.avatar);
                task.start();
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return reviews == null ? 0 : reviews.size();
    }

    public static final class ReviewHolder extends RecyclerView.ViewHolder {
        public final ImageView avatar;
        public final TextView nickname;
        public final TextView level;
        public final RatingBar ratingBar;
        public final TextView time;
        public final TextView editReview;
        public final TextView comment;
        public final View replyBox;
        public final TextView replyTime;
        public final TextView reply;

        public ReviewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            nickname = itemView.findViewById(R.id.nickname);
            level = itemView.findViewById(R.id.level);
            ratingBar = itemView.findViewById(R.id.rating_bar);
            time = itemView.findViewById(R.id.time);
            editReview = itemView.findViewById(R.id.edit_review);
            comment = itemView.findViewById(R.id.comment);
            replyBox = itemView.findViewById(R.id.reply_box);
            replyTime = itemView.findViewById(R.id.reply_time);
            reply = itemView.findViewById(R.id.reply);
        }
    }

    /** Puts a downloaded avatar into its row; a failed download keeps the default image. */
    public static final class AvatarListener implements BitmapLoadTask.BitmapLoadListener {
        public final ImageView imageView;

        public AvatarListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            // The tag check drops a bitmap that arrives after the row was rebound to another
            // review, and a null bitmap keeps the default image.
            if (bitmap != null && url != null && url.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

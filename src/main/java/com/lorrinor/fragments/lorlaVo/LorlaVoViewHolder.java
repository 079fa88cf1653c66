/*
 * Binds a ListingSummary into the row's views and turns taps into navigation. A row tap starts a
 * LorlaVoInfoLoader for the listing's timestamp with this holder as its callback. onResult then
 * opens the sale_car_info destination with the loaded CarSpecData. As RecyclerView reuses the
 * holder for other rows, car always holds the listing last bound.
 */
package com.lorrinor.fragments.lorlaVo;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;

import app.lorlavo.callbacks.LorlaVoInfoLoader;
import app.lorlavo.task.ServerAsyncTask;
import app.net.CarSpecData;
import app.net.ListingSummary;
import app.parser.SaleCarDetailReader;
import app.parser.ServerResponse;

/**
 * One car-for-sale row: cover photo, spec, year|county|odometer line, price and view count. A tap
 * loads the listing and opens its page; the favourite icon calls removeFavorite, which does
 * nothing here (the favourites list overrides it).
 */
public class LorlaVoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        ServerAsyncTask.ResultCallback {
    public final ImageView image;
    public final TextView title;
    public final TextView info;
    public final TextView price;
    public final TextView count;
    public final ImageView favorite;
    /**
     * Null until the first bind; onClick ignores taps until then.
     */
    public ListingSummary car;

    public LorlaVoViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        title = itemView.findViewById(R.id.title);
        info = itemView.findViewById(R.id.info);
        price = itemView.findViewById(R.id.price);
        count = itemView.findViewById(R.id.count);
        favorite = itemView.findViewById(R.id.favorite);
        // The row and the favourite icon share this listener; onClick tells them apart by the
        // tapped view.
        itemView.setOnClickListener(this);
        favorite.setOnClickListener(this);
    }

    public void bind(ListingSummary car, String infoText, String priceText, Bitmap cover) {
        this.car = car;
        title.setText(car.title);
        info.setText(infoText);
        price.setText(priceText);
        count.setText(car.formatCount());
        // A null cover shows the placeholder icon centred rather than cropped.
        if (cover != null) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(cover);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(R.drawable.ic_image_black_24dp);
        }
    }

    /** Called when the favourite icon is tapped. */
    public void removeFavorite() {
    }

    @Override
    public void onClick(View view) {
        if (car == null) {
            return;
        }
        // The icon is checked first so that its tap does not also open the listing.
        if (view == favorite) {
            removeFavorite();
            return;
        }
        // Loads the full listing keyed by its timestamp; the answer comes back to onResult below.
        LorlaVoInfoLoader loader = new LorlaVoInfoLoader(view.getContext(), false);
        loader.callback = this;
        loader.execute(car.timestamp);
    }

    @Override
    public void onResult(boolean success, ServerResponse response) {
        // A failed load opens nothing.
        if (!success) {
            return;
        }
        // The loader answers with a SaleCarDetailReader, whose car goes to
        // LorlaVoInfoFragment.newArguments with true, navigated from the row's own context.
        CarSpecData data = ((SaleCarDetailReader) response).car;
        NavigationActivity.navigateFromContext(itemView.getContext(), R.id.sale_car_info,
                LorlaVoInfoFragment.newArguments(data, true));
    }
}

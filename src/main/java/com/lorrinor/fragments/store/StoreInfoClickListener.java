/*
 * Receives a review submitted from a rating dialog and starts the store info fragment's inner
 * SubmitReviewTask, using the fragment's context, to send it.
 */
package com.lorrinor.fragments.store;

import androidx.annotation.NonNull;

import app.dialog.RatingDialog;
import app.car.VehicleReviewParcel;

public final class StoreInfoClickListener implements RatingDialog.OnReviewSubmitListener {

    public final StoreInfoFragment fragment;

    public StoreInfoClickListener(StoreInfoFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReviewSubmitted(@NonNull VehicleReviewParcel review) {
        fragment.new SubmitReviewTask(fragment.getContext(), review).execute();
    }
}

/*
 * Applies a submitted review to the fragment's cached owner review, updates the shown rating, then
 * sends the review to the server through the fragment's submit task.
 */
package com.lorrinor.fragments.vehicle;

import app.car.VehicleReviewParcel;
import app.dialog.RatingDialog;
import app.page.CarDetail;

public final class RatingChangeListener implements RatingDialog.OnReviewSubmitListener {

	public final VehicleReviewDetailFragment fragment;

	public RatingChangeListener(VehicleReviewDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReviewSubmitted(VehicleReviewParcel setup) {
		VehicleReviewDetailFragment fragment = this.fragment;
		// Mutated in place, so the fragment's vehicle already holds the edit before the submit
		// task starts.
		CarDetail.CarDetailReview r = fragment.vehicle.ownerReview;
		r.comment = setup.text;
		r.rating = setup.score;

		fragment.ownerRatingBar.setRating(r.rating);
		fragment.new SubmitReviewTask(fragment.getContext())
				.execute(setup);
	}
}

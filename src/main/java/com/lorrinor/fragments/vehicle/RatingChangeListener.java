package com.lorrinor.fragments.vehicle;

import app.car.VehicleReviewParcel;
import app.dialog.RatingDialog;
import model.VehicleDetail;

public final class RatingChangeListener implements RatingDialog.OnReviewSubmitListener {

	public final VehicleReviewDetailFragment fragment;

	public RatingChangeListener(VehicleReviewDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReviewSubmitted(VehicleReviewParcel setup) {
		VehicleReviewDetailFragment fragment = this.fragment;
		// The submitted text and score are written into the loaded review and the owner rating bar
		// is updated before the submit task runs. vehicle.review must be non-null.
		VehicleDetail.CarDetailReview r = fragment.vehicle.review;
		r.text = setup.text;
		r.score = setup.score;

		fragment.ownerRatingBar.setRating(r.score);
		fragment.new ReviewSubmitTask(fragment.getContext())
				.execute(setup);
	}
}

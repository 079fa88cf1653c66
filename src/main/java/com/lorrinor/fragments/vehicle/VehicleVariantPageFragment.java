/*
 * Shows the variants of one vehicle model with their ratings, review counts and average
 * efficiency, plus a banner ad for some users. onCreate reads the model from the arguments, and
 * onCreateView starts a VariantLoadTask with the model id. Its deliverResult installs a
 * VariantAdapter whose VariantViewHolder rows format each variant. Tapping a row opens the review
 * detail screen for that variant. The ad view is paused, resumed and destroyed along with the
 * fragment.
 */
package com.lorrinor.fragments.vehicle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import app.account.UserAccount;
import app.car.ModelReviewSummary;
import app.car.VehicleSummary;
import app.config.ConfigClient;
import app.config.UnitPreference;
import app.net.ApiClient;
import app.parser.CarSummaryListReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import com.lorrinor.server.ServerException;

public class VehicleVariantPageFragment extends Fragment {

	public VehicleSummary modelInfo;
	public RecyclerView recyclerView;
	public AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// modelInfo stays null without arguments, and onCreateView dereferences it, so callers
			// must supply a VehicleSummary under VehicleModelInfo.
			modelInfo = (VehicleSummary) b.getSerializable("VehicleModelInfo");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle sis) {
		View rootView = inflater.inflate(R.layout.fm_vehicle_variant_page, parent, false);

		((TextView) rootView.findViewById(R.id.model)).setText(modelInfo.name);

		recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		new VariantLoadTask(getContext()).execute(modelInfo.id);

		ConfigClient config = ConfigClient.instance;
		UserAccount ua = config.getUserInfo();
		// Ads appear only for a guest or an account of type 0, and only when isAdsExpired returns
		// true.
		boolean showAd = (ua == null || ua.accountType == 0) && config.isAdsExpired();
		// An ad view left from an earlier view creation is destroyed before a new one may be made.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (showAd) {
			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
			((LinearLayout) rootView.findViewById(R.id.ad)).addView(adView);
		}

		return rootView;
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The ad view is destroyed with the fragment rather than its view; onCreateView also
		// destroys any leftover one.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Suppresses the lint warning on an inner task class that keeps a reference to its outer
	 * fragment.
	 */
	@SuppressLint("StaticFieldLeak")
	public final class VariantLoadTask extends ServerAsyncTask<Integer, Integer> {

		public VariantLoadTask(Context context) {
			super(context);
		}

		@Override
		public ServerResponse request(ApiClient client, Integer ... params) throws ServerException {
			// Expects the model id as the first parameter; a call without one throws here.
			int modelId = params[0];
			HttpURLConnection connection = null;
			try {
				// The model id goes into the query string of the post; for example, id 42 requests
				// VehicleReview?M=Variants&ModelId=42.
				connection = client.postForm("VehicleReview?M=Variants&ModelId=" + modelId, null, false);
				BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
				CarSummaryListReader reader = new CarSummaryListReader(stream);
				stream.close();
				return reader;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public void deliverResult(boolean success, ServerResponse result) {
			// On failure no adapter is set and the list stays empty.
			if (!success) {
				return;
			}

			ArrayList<ModelReviewSummary> variants = ((CarSummaryListReader) result).summaries;
			recyclerView.setAdapter(new VariantAdapter(variants));

		}
	}

	public final class VariantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public final ArrayList<ModelReviewSummary> variants;

		public VariantAdapter(ArrayList<ModelReviewSummary> variants) {
			this.variants = variants;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_variant_review,
					parent, false);
			return new VariantViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((VariantViewHolder) holder).bind(variants.get(position));
		}

		@Override
		public int getItemCount() {
			return variants == null ? 0 : variants.size();
		}
	}

	public static final class VariantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final TextView modelText;
		public final TextView reviewsText;
		public final TextView economyText;
		public final TextView unitText;
		public final TextView avgLabel;
		public final RatingBar ratingBar;
		/**
		 * #.### prints up to three decimals and drops trailing zeros, so 12.5 shows as 12.5 and
		 * 7.12345 as 7.123.
		 */
		public final DecimalFormat decimalFormat = new DecimalFormat("#.###");
		public ModelReviewSummary variant;

		/**
		 * Shared by all holders: the first holder built fills them while fuelUnit is null, and
		 * later holders reuse them.
		 */
		public static String fuelUnit;
		public static String energyUnit;
		public static int unitIndex;

		public VariantViewHolder(View v) {
			super(v);
			v.setOnClickListener(this);

			modelText = (TextView) v.findViewById(R.id.model);
			reviewsText = (TextView) v.findViewById(R.id.reviews);
			economyText = (TextView) v.findViewById(R.id.economy);
			avgLabel = (TextView) v.findViewById(R.id.avg_efficiency_label);
			ratingBar = (RatingBar) v.findViewById(R.id.ratingbar);
			unitText = (TextView) v.findViewById(R.id.unit);

			if (fuelUnit == null) {
				// The chosen unit index picks the fuel unit label here and selects the conversion
				// later in bind.
				unitIndex = new UnitPreference(v.getContext()).getFuelEconomyType();
				final Resources r = v.getContext().getResources();
				fuelUnit = r.getStringArray(R.array.fuel_efficiency_unit)[unitIndex];
				// The energy unit always uses the first entry of its array.
				energyUnit = r.getStringArray(R.array.energy_efficiency)[0];
			}
		}

		void bind(ModelReviewSummary variant) {
			this.variant = variant;

			String name = variant.name;
			modelText.setText(name);
			ratingBar.setRating(variant.averageRating);
			// num_of_reviews is a format string that takes the review count.
			reviewsText.setText(itemView.getResources().getString(R.string.num_of_reviews, variant.reviewCount));

			int fuelCount = variant.fuelCount;

			NumberFormat nf = decimalFormat;
			TextView avgLabel = this.avgLabel;
			TextView unitText = this.unitText;
			TextView economyText = this.economyText;
			// 3 shows energy efficiency instead of fuel efficiency
			if (fuelCount == 3) {
				avgLabel.setText(R.string.avg_energy_efficiency);
				unitText.setText(energyUnit);
				// A rating of zero or less means no data and shows three dashes.
				if (variant.energyRating > 0) {
					economyText.setText(nf.format(variant.energyRating));
				} else {
					economyText.setText("---");
				}
			} else {
				avgLabel.setText(R.string.avg_fuel_efficiency);
				unitText.setText(fuelUnit);
				if (variant.energyRating > 0) {
					// For any other fuel count the stored rating is converted into the user's
					// chosen unit before formatting.
					economyText.setText(nf.format(Utility.convertFuelEconomy(variant.energyRating, unitIndex)));
				} else {
					economyText.setText("---");
				}
			}
		}

		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			// Opens the review detail for the variant most recently bound to this row.
			Bundle b = VehicleReviewDetailFragment.createArguments(variant.id);
			NavigationActivity.navigateFromContext(context, R.id.vehicle_review_detail, b);
		}
	}
}

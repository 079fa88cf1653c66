/*
 * Lists subscription plans from the billing inventory and runs the upgrade purchase. onCreate
 * reads the user and sets up IabHelper. On success it queries three subscription SKUs and one
 * one-time product. productListener turns the answer into four PlanItems, a free plan then three
 * paid ones, and installs the adapter. Tapping upgrade on a verified account runs PurchaseTask,
 * which asks the server for the current subscription and launches billing only if none exists.
 * When the purchase finishes, UpgradeTask sends it to the server, stores the returned user info
 * and shows a success dialog that navigates up. onDestroy disposes the billing helper.
 */
package com.lorrinor.fragments.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.iap.IabHelper;
import com.lorrinor.util.Utility;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import app.net.ApiClient;

import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

import app.billing.Inventory;

import app.parser.SubscriptionInfoParser;
import app.parser.UserInfoParser;
import app.parser.ServerResponse;

import app.account.UserAccount;

import app.config.ConfigClient;

import app.billing.BillingResult;
import app.billing.Purchase;
import app.billing.ProductDetails;

public class SubscriptionFragment extends Fragment {

	public static final class UpgradeTask extends ServerAsyncTask<Purchase,Integer> {

		public UpgradeTask(Context context) {
			super(context);
		}

		@Override
		public ServerResponse request(ApiClient client, @NonNull Purchase[] purchases)
			throws ServerException {
			// Sends only the first purchase to the server.
			return client.putSubscription(purchases[0]);
		}

		@Override
		public void deliverResult(boolean isOKCode, @NonNull ServerResponse reader) {
			// On a failed answer neither the user info nor the success dialog is touched.
			if (!isOKCode) {
				return;
			}
			// The cast relies on putSubscription returning a UserInfoParser.
			UserInfoParser parser = (UserInfoParser) reader;
			ConfigClient.instance.putUserInfo(parser.getUserInfo());

			// Confirming the success dialog navigates up from the current screen.
			Utility.showResourceDialogWithOptions(getLiveContext(), R.string
				.account_upgrade_successed, false, new DialogInterface
				.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NavigationActivity.navigateUp(getLiveContext());
				}
			});
		}
	}

	/**
	 * Also serves as the listener for the billing flow it launches, so the same plan reaches
	 * onPurchaseFinished.
	 */
	public static final class PurchaseTask extends ServerAsyncTask<Void, Integer> implements IabHelper.PurchaseFinishedListener {

		public final PlanItem plan;

		public PurchaseTask(FragmentActivity activity, PlanItem plan) {
			super(activity);
			this.plan = plan;
		}

		@Override
		public ServerResponse request(ApiClient client, @NonNull Void[] voids)
			throws ServerException {
			// Checks the account's current subscription before any purchase is started.
			return client.getSubscriptionInfo();
		}

		@Override
		public void deliverResult(boolean isOKCode, @NonNull ServerResponse reader) {
			if (!isOKCode) {
				return;
			}

			SubscriptionInfoParser parser = (SubscriptionInfoParser) reader;
			// Any non-zero type is treated as already subscribed; the user is told so and no
			// billing flow starts.
			if (parser.type != 0) {
				Utility.showResourceDialog(R.string.already_subscription, getLiveContext());
				return;
			}
			// Plans without product details, such as the free plan or a SKU missing from the
			// inventory, stop here silently.
			if (plan.skuDetails == null) {
				return;
			}
			try {
				// Launches a "subs" purchase for this plan's SKU with this task as the finish
				// listener, passing the user's uuid as the last argument.
				plan.billing.launchPurchaseFlow((Activity) getLiveContext(), plan.skuDetails.sku, "subs", this, plan.user.uuid);
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.getMessage();
			}
		}

		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Objects.toString(result);
			Objects.toString(purchase);
			if (plan.billing == null) {
				return;
			}
			// A failed purchase stops here, so nothing is sent to the server.
			if (result.isFailure()) {
				result.toString();
				return;
			}
			// A successful purchase is forwarded to the server through UpgradeTask.
			new UpgradeTask(getLiveContext()).execute(purchase);
			String token = purchase.token;
		}
	}

	/**
	 * Plain holder filled by productListener. The billing helper and user are copied into each
	 * plan so the static task classes can reach them without the fragment.
	 */
	public static final class PlanItem {
		public ProductDetails skuDetails;
		public int titleRes;
		public int descriptionRes;
		public int iconRes;
		/**
		 * False hides the payment box; only the free plan sets it.
		 */
		public boolean visible = true;
		/**
		 * True disables the upgrade button and greys it out.
		 */
		public boolean subscribed = false;
		public IabHelper billing = null;
		public UserAccount user = null;
	}

	public final class PlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final TextView titleView;
		public final TextView priceView;
		public final TextView descriptionView;
		public final Button upgradeButton;
		public final LinearLayout paymentBox;
		/**
		 * Reassigned on every bind, so a recycled holder always acts on the plan it currently
		 * shows.
		 */
		public PlanItem plan;

		public PlanViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.title);
			priceView = itemView.findViewById(R.id.price);
			descriptionView = itemView.findViewById(R.id.description);
			upgradeButton = itemView.findViewById(R.id.upgrade);
			upgradeButton.setOnClickListener(this);
			paymentBox = itemView.findViewById(R.id.payment);
		}

		@Override
		public void onClick(View v) {
			// Reads the fragment's user, loaded in onCreate; an unverified account gets an alert
			// and no task.
			if (!user.verified) {
				Utility.showResourceDialog(R.string.please_verify_account_before_purchase, getContext());
				return;
			}
			new PurchaseTask(getActivity(), plan).execute();
		}
	}

	public final class PlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public final PlanItem[] plans;

		public PlanAdapter(PlanItem[] plans) {
			this.plans = plans;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PlanViewHolder(LayoutInflater.from(getContext())
				.inflate(R.layout.list_item_subscription, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PlanViewHolder viewHolder = (PlanViewHolder) holder;
			PlanItem plan = plans[position];
			viewHolder.plan = plan;
			// Both branches set visibility because holders are recycled and may carry another
			// plan's state.
			if (!plan.visible) {
				viewHolder.paymentBox.setVisibility(View.GONE);
			} else {
				viewHolder.paymentBox.setVisibility(View.VISIBLE);
			}

			if (plan.iconRes != 0) {
				viewHolder.upgradeButton.setBackgroundResource(plan.iconRes);
			}

			// A subscribed plan's grey background overrides the icon set just above; the else
			// branch restores the icon for reused holders.
			if (plan.subscribed) {
				viewHolder.upgradeButton.setEnabled(false);
				viewHolder.upgradeButton.setBackgroundColor(Color.LTGRAY);
			} else {
				viewHolder.upgradeButton.setEnabled(true);
				if (plan.iconRes != 0) {
					viewHolder.upgradeButton.setBackgroundResource(plan.iconRes);
				}
			}

			// For example, currency code USD and amount 30 give "USD 30", which is placed into the
			// yearly price string. The formatted price becomes the description.
			if (plan.skuDetails != null) {
				String amount = viewHolder.plan.skuDetails.currencyCode + " " + plan.skuDetails.amount;
				String price = String.format(getString(R.string.subcription_yearly), amount);
				viewHolder.priceView.setText(price);
				viewHolder.descriptionView.setText(plan.skuDetails.formattedPrice);
			} else {
				// Without product details only the description resource is shown; the price view
				// is not set in this case.
				viewHolder.descriptionView.setText(plan.descriptionRes);
			}
			viewHolder.titleView.setText(plan.titleRes);
		}

		@Override
		public int getItemCount() {
			return plans.length;
		}
	}

	public RecyclerView recyclerView;
	/**
	 * Set only when onCreateView runs before an adapter exists; productListener hides it once
	 * plans arrive.
	 */
	public LinearLayout progressBox = null;
	public IabHelper billingHelper;
	public PlanAdapter adapter;
	public UserAccount user;

	public final IabHelper.QueryInventoryFinishedListener productListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			// The helper is null after onDestroy, so an answer arriving late is dropped.
			if (billingHelper == null) {
				return;
			}
			if (result.isFailure()) {
				result.toString();
				return;
			}

			// Must match the SKUs queried in onCreate; their order fixes which plan each one
			// fills.
			String[] skus = new String[]{
				"basic_subscription",
				"advance_subscription",
				"pro1_subscription"
			};

			// Index 0 is the free plan; indexes 1 to 3 are the paid plans in SKU order.
			PlanItem[] plans = new PlanItem[4];

			PlanItem freePlan = new PlanItem();
			// The free plan hides its payment box and never gets product details, so its button
			// cannot start a purchase.
			freePlan.visible = false;
			freePlan.titleRes = R.string.free_version;
			freePlan.descriptionRes = R.string.free_description;
			freePlan.billing = billingHelper;
			freePlan.user = user;
			plans[0] = freePlan;

			PlanItem basicPlan = new PlanItem();
			basicPlan.titleRes = R.string.basic_version;
			basicPlan.descriptionRes = R.string.basic_description;
			basicPlan.iconRes = R.drawable.bt_sign_bg;
			basicPlan.billing = billingHelper;
			basicPlan.user = user;
			plans[1] = basicPlan;

			PlanItem advancePlan = new PlanItem();
			advancePlan.titleRes = R.string.advance_version;
			advancePlan.descriptionRes = R.string.advance_description;
			advancePlan.iconRes = R.drawable.bt_sign_bg;
			advancePlan.billing = billingHelper;
			advancePlan.user = user;
			plans[2] = advancePlan;

			PlanItem proPlan = new PlanItem();
			proPlan.titleRes = R.string.pro_version;
			proPlan.descriptionRes = R.string.pro_description;
			proPlan.iconRes = R.drawable.bt_red_bg;
			proPlan.billing = billingHelper;
			proPlan.user = user;
			plans[3] = proPlan;

			// The paid plans follow the free one in the order of skus
			for (int i = 0; i < 3; i++) {
				// For example, i = 0 fills plans[1], the basic plan, from "basic_subscription". A
				// SKU absent from skuMap leaves skuDetails null.
				plans[i + 1].skuDetails = (ProductDetails) ((Map) inv.skuMap).get(skus[i]);
				// A plan counts as subscribed when purchaseMap holds its SKU.
				plans[i + 1].subscribed = ((Map) inv.purchaseMap).containsKey(skus[i]);
				if (plans[i + 1].subscribed) {
					String orderId = ((Purchase) ((Map) inv.purchaseMap).get(skus[i])).orderId;
				}
			}
			// Hides the loading box and replaces the list with the new plans.
			progressBox.setVisibility(View.GONE);
			adapter = new PlanAdapter(plans);
			recyclerView.setAdapter(adapter);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once at creation; user info stored later, as UpgradeTask does, is not seen by this
		// field.
		user = ConfigClient.instance.getUserInfo();
		if (getActivity() == null) {
			return;
		} else {
			billingHelper = new IabHelper(getActivity());
			billingHelper.initialize();
			billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						return;
					}
					// The helper may have been disposed while setup was still running.
					if (billingHelper == null) {
						return;
					}
					try {
						ArrayList<String> skuList = new ArrayList<>();
						skuList.add("basic_subscription");
						skuList.add("advance_subscription");
						skuList.add("pro1_subscription");

						ArrayList<String> oneTimeList = new ArrayList<>();
						oneTimeList.add("vehicle_transfer");
						// Queries the one-time product and the three subscriptions; the answer
						// arrives in productListener.
						billingHelper.queryInventoryAsync(true, oneTimeList, skuList,
							productListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						// If a query is already running, this returns without retrying, and the
						// progress box stays shown.
						return;
					}
				}
			});
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
		savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_recyclerview, container, false);
		SwipeRefreshLayout layout = view.findViewById(R.id.laySwipe);
		// Swipe-to-refresh is turned off; the layout only hosts the list.
		layout.setEnabled(false);
		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

		// An adapter kept from an earlier view is reused instead of showing the progress box
		// again.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		} else {
			progressBox = view.findViewById(R.id.progress_box);
			progressBox.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingHelper != null) {
			// Disposes the helper and nulls it, so the listeners that check it stop acting.
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Objects.toString(data);
		if (billingHelper == null) {
			return;
		}
		// Results the billing helper does not claim go to the default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

/*
 * Runs the paid transfer of one car to another account, with the fee charged as an in-app
 * purchase. onCreate reads the car from the fragment arguments, binds a sync client and sets up
 * billing. It then queries the "vehicle_transfer" product, so its price details land in
 * transferPurchase and any copy the user already owns is consumed. Tapping OK validates the
 * recipient email and verify code, and PublicInfoTask then fetches the recipient's public profile
 * for a confirmation dialog. Confirming launches the purchase, and PurchaseCallback starts
 * TransferTask and consumes the item. onDestroy nulls billingHelper, which the setup, inventory
 * and purchase callbacks check before doing anything.
 */
package com.lorrinor.fragments.transferCar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.account.UserAccount;
import app.net.ApiClient;
import app.config.ConfigClient;
import app.parser.ServerResponse;
import app.parser.TransferResultParser;
import app.parser.UserPublicInfoParser;
import app.model.profile.ProfileInfo;
import app.json.RequestWriter;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.iap.IabHelper;
import com.lorrinor.service.SyncClient;
import com.lorrinor.util.Utility;

import app.billing.Inventory;

import app.billing.BillingResult;
import app.billing.ProductDetails;
import app.billing.Purchase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.lorrinor.server.ServerException;

public class TransferCarFragment extends Fragment implements View.OnClickListener {

	/**
	 * Zero is also the car status that TransferCarListFragment accepts before opening this screen.
	 */
	public static final int DEFAULT_STATUS;

	static {
		DEFAULT_STATUS = 0;
	}

	public CarPropertyObject car;

	public EditText emailInput;
	public EditText verifyCodeInput;

	public SyncClient serviceHelper;

	public IabHelper billingHelper;

	/**
	 * Stays null until InventoryCallback succeeds, and TransferTask reads the price and currency
	 * from it, so the inventory query must finish before a transfer request is built.
	 */
	public ProductDetails transferPurchase = null;

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		Objects.toString(data);
		if (billingHelper == null) {
			return;
		}
		// The billing helper claims the result when it belongs to its purchase flow; any other
		// result goes to the superclass.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onClick(View v) {
		String email = emailInput.getText().toString().trim();
		// The email is trimmed first, so input made only of spaces also counts as empty.
		if (email.isEmpty()) {
			Utility.showResourceDialog(R.string.please_input_transfer_email, getContext());
			return;
		}

		if (!Utility.isValidEmail(email)) {
			Utility.showResourceDialog(R.string.invalid_email, getContext());
			return;
		}

		UserAccount userInfo = ConfigClient.instance.getUserInfo();
		// This is an exact string match between the trimmed input and the signed-in account's
		// email.
		if (userInfo.email.equals(email)) {
			Utility.showResourceDialog(R.string.alert_cant_transfer_self, getContext());
			return;
		}

		String code = verifyCodeInput.getText().toString();
		// Codes shorter than four characters are rejected, and unlike the email the code is not
		// trimmed.
		if (code.isEmpty() || code.length() < 4) {
			Utility.showResourceDialog(R.string.please_input_verify_code, getContext());
			return;
		}

		// The lookup runs in the background and continues in PublicInfoTask.deliverResult, which
		// shows the confirmation dialog.
		PublicInfoTask publicInfoTask = new PublicInfoTask(getContext());
		publicInfoTask.execute(email, code);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// The key must match the one TransferCarListFragment puts in the bundle, and the next
			// line expects car to be set.
			car = (CarPropertyObject)bundle.getSerializable("CarProperty");
		}
		getActivity().setTitle(car.plate);

		serviceHelper = new SyncClient(getContext());
		// No ready listener is needed here, because the client is only kept so pauseSync can be
		// called after a successful transfer.
		serviceHelper.bind(null);

		// Guards against setting up billing twice on the same instance.
		if (billingHelper != null) {
            return;
        }
		billingHelper = new IabHelper(getActivity());
		billingHelper.initialize();
		billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
			@Override
			public final void onSetupFinished(BillingResult result) {
				// On setup failure no inventory is queried, so transferPurchase stays null.
				if (!result.isSuccess()) {
					result.toString();
					return;
				}
				// The fragment may have been destroyed while setup was still pending.
				if (billingHelper == null) {
					return;
				}
				try {
					ArrayList<String> skus = new ArrayList<String>();
					skus.add("vehicle_transfer");
					// Only the transfer product is requested, and results arrive in
					// InventoryCallback; if another async billing call is running, the catch below
					// silently skips the query.
					billingHelper.queryInventoryAsync(true, skus, null, new InventoryCallback());
                } catch (IabHelper.IabAsyncInProgressException e) {}
			}
		});
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_transfer_car, container, false);
		emailInput = view.findViewById(R.id.transfer_email);
		verifyCodeInput = view.findViewById(R.id.verify_code);
		((Button)view.findViewById(R.id.ok)).setOnClickListener(this);
		return view;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		serviceHelper.unbind();

		if (billingHelper != null) {
			// Nulling the helper makes callbacks that arrive after teardown return early.
			billingHelper.dispose();
			billingHelper = null;
		}
	}
	
	/**
	 * Fields are set in request and read in deliverResult, so the confirmed email and code can be
	 * carried into the purchase callback.
	 */
	public final class PublicInfoTask extends ServerAsyncTask<String, Integer> {

		public String email;
		public String verifyCode;

		public PublicInfoTask(Context context) {
			super(context);
		}

		@Override
		public final ServerResponse request(ApiClient client, String... params) throws ServerException {
			email = params[0];
			verifyCode = params[1];

			HashMap<String, String> query = new HashMap<>();
			query.put("Email", email);
			query.put("VerifyCode", verifyCode);
			HttpURLConnection connection = null;
			try {
				// Any IOException becomes ServerException(-10), and finally disconnects whether
				// parsing succeeded or not.
				connection = client.postForm("Profile?M=PublicInfo", query, true);
				InputStream stream = new BufferedInputStream(connection.getInputStream());
				UserPublicInfoParser parser = new UserPublicInfoParser(stream);
				stream.close();
				return parser;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public final void deliverResult(boolean success, ServerResponse reader) {
			if (!success) {
				return;
			}
			UserPublicInfoParser parser = (UserPublicInfoParser)reader;
			ProfileInfo info = parser.userPublicInfo;
			// The message is filled with the car's plate and the recipient's nickname from the
			// server response.
			String message = getString(R.string.please_confirm_transfer_mail, car.plate, info.nickname);
			Utility.showTextDialogWithOptions(getLiveContext(), message, true, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					final UserAccount userInfo = ConfigClient.instance.getUserInfo();
					try {
						TransferCarFragment launchFragment = outerFragment();
						// PurchaseCallback captures email, code and car id so TransferTask can be
						// built once billing returns; if another billing call is in progress, the
						// tap does nothing.
						launchFragment.billingHelper.launchPurchaseFlow(
								launchFragment.getActivity(),
								"vehicle_transfer", "inapp",
                                new PurchaseCallback(email, verifyCode, outerFragment().car.id), userInfo.uuid);
                    } catch (final IabHelper.IabAsyncInProgressException e) {
                    	e.getMessage();
                    }
				}
			});
		}
		
		final TransferCarFragment outerFragment() {
			return TransferCarFragment.this;
		}
	}

	public final class TransferTask extends ServerAsyncTask<Purchase, Integer> {

		public final String email;
		public final String verifyCode;
		public final long carId;

		public TransferTask(Context context, String email, String verifyCode, long carId) {
			super(context);

			this.email = email;
			this.verifyCode = verifyCode;
			this.carId = carId;
		}

		@Override
		public final ServerResponse request(ApiClient client, Purchase... params) throws ServerException {
			Purchase purchase = params[0];
			// Read from the inventory result stored on the fragment, not from the purchase.
			ProductDetails details = transferPurchase;

			RequestWriter writer = new RequestWriter();
			try {
				// Builds a request with a Put object holding the purchase fields and a nested
				// Expand object. Price is in micros as reported by billing; for example, a price
				// of 1.99 arrives as 1990000.
				writer.beginRequest();
				writer.writer.name("Put");
				writer.writer.beginObject();
				writer.writePurchase(purchase);
				writer.writer.name("Expand");
				writer.writer.beginObject();
				writer.writer.name("Email").value(email);
				writer.writer.name("VerifyCode").value(verifyCode);
				writer.writer.name("CarId").value(carId);
				writer.writer.name("PriceAmountMicros").value(details.priceAmountMicros);
				writer.writer.name("CurrencyCode").value(details.currencyCode);
				writer.writer.endObject();
				writer.writer.endObject();
				writer.endRequest();
			} catch (UnsupportedEncodingException e) {
				e.getMessage();
			} catch (IOException e) {
				e.getMessage();
			}

			HttpURLConnection connection = null;
			try {
				// Posted as JSON, with the platform given in the query string.
				connection = client.postJson("Purchase?M=TransferCar&Platform=Android", writer, true);
				InputStream stream = new BufferedInputStream(connection.getInputStream());
				TransferResultParser parser = new TransferResultParser(stream);
				stream.close();
				return parser;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public final void deliverResult(boolean success, ServerResponse reader) {
			if (!success) {
				return;
			}
			Utility.showResourceDialogWithOptions(getLiveContext(), R.string.transfer_car_successed, false,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							TransferCarFragment callWhere = outerFragment();
							// Runs only after the user dismisses the success dialog, then leaves
							// this screen.
							callWhere.serviceHelper.pauseSync();
							NavigationActivity.navigateUpFromFragment(callWhere);
						}
					});
		}

		final TransferCarFragment outerFragment() {
			return TransferCarFragment.this;
		}
	}
	
	public final class PurchaseCallback implements IabHelper.PurchaseFinishedListener {

		public final String email;
		public final String verifyCode;
		public final long carId;

		public PurchaseCallback(String email, String verifyCode, long carId) {
			this.email = email;
			this.verifyCode = verifyCode;
			this.carId = carId;
		}

		@Override
		public final void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Objects.toString(result);
			Objects.toString(purchase);

			if (billingHelper == null) {
				return;
			}

			// On failure no transfer request is sent and nothing is consumed.
			if (result.isFailure()) {
				result.toString();
				return;
			}

			// The server request and the consume call start together, so consumption does not wait
			// for the transfer reply.
			TransferTask transferTask = new TransferTask(getContext(), email, verifyCode, carId);
			transferTask.execute(purchase);

			String token = purchase.token;
			try {
                // Consuming the one-time item lets it be bought again for a later transfer.
                billingHelper.consumeAsync(purchase, new ConsumeCallback());
            } catch (final IabHelper.IabAsyncInProgressException e) {}
		}
	}
	
	public final class InventoryCallback implements IabHelper.QueryInventoryFinishedListener {

		@Override
		public final void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			if (billingHelper == null) {
				return;
			}

			if (result.isFailure()) {
				result.toString();
				return;
			}

			// Stores the product details that TransferTask later reads for price and currency.
			transferPurchase = (ProductDetails) ((Map) inv.skuMap).get("vehicle_transfer");
			String transferPrice = transferPurchase.formattedPrice;

			// consume a previously owned transfer item
			if (((Map) inv.purchaseMap).containsKey("vehicle_transfer")) {
				try {
					// An owned but unconsumed item would stop a new purchase from being launched,
					// so it is consumed here first.
					billingHelper.consumeAsync((Purchase) ((Map) inv.purchaseMap).get("vehicle_transfer"), new ConsumeCallback());
				} catch (IabHelper.IabAsyncInProgressException e) { }
			}
		}
	}
	
	/**
	 * Passed to every consumeAsync call in this fragment and adds no behaviour of its own.
	 */
	public final class ConsumeCallback implements IabHelper.ConsumeFinishedListener {}

}

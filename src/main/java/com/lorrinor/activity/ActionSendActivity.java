/*
 * Accepts a shared JSON payload, finds the car its Plate names in the local car database, and
 * turns the payload into a pre-filled expense form. onCreate sets up the toolbar and checks the
 * intent, then passes the parsed object to createExpenseFromJson. That method needs a signed-in
 * user, queries the CarProperty/CarInfo join and fills the form from Amount, Date, Status,
 * Position and Comment. It then launches the main screen with the form editor on top and finishes.
 * Malformed input, no user or an unknown plate ends in a dialog instead.
 */
package com.lorrinor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.CarFormFragment;
import com.lorrinor.util.Utility;
import app.account.SimpleItem;
import app.util.Helpers;
import app.config.ConfigClient;
import app.database.CarDatabase;
import listener.AlertDialogListener;
import app.model.CarStatus;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionSendActivity extends AppCompatActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_fragment);

		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));

		// Toolbar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Actionbar
		final ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}

		// Start handle casting
		final Intent intent = getIntent();
		final String action = intent.getAction();
		final String type = intent.getType();

		// Only an ACTION_SEND with MIME type application/json is processed; any other action or
		// type goes straight to the vehicle-data error dialog.
		if(Intent.ACTION_SEND.equals(action) && "application/json".equals(type)) {
			String data = intent.getStringExtra(Intent.EXTRA_TEXT);
			try {
				// A missing EXTRA_TEXT becomes an empty string, which the JSONObject constructor
				// rejects with JSONException, so it shows the same data-error dialog as malformed
				// JSON. A missing Plate, Amount or Date key inside createExpenseFromJson also
				// throws JSONException and ends up here.
				createExpenseFromJson(new JSONObject(data != null ? data : ""));
			} catch (JSONException exception) {
				Utility.showTextDialogWithOptions(this, "資料錯誤，無法建立表單，請確認資料是否正確！", false, new AlertDialogListener(this));
			}
		} else {
			Utility.showTextDialogWithOptions(this, "車輛資料錯誤，無法建立表單，請確認資料是否正確！", false, new AlertDialogListener(this));
		}
	}

	/**
	 * Returns before touching the database when no user is signed in. Otherwise the database
	 * opened below is closed in the finally block on every path, including a JSONException from
	 * getString or getInt, which propagates to the caller.
	 */
	public final void createExpenseFromJson(JSONObject json) throws JSONException {
		if(ConfigClient.instance.getUserInfo() == null) {
			Utility.showTextDialogWithOptions(this, "請先登入DemoCar帳號後，才能新增費用表單。謝謝您！", false, new AlertDialogListener(this));
			return;
		}

		String plate = json.getString("Plate");
		CarPropertyObject carProperty = null;
		// Query car
		CarDatabase database = new CarDatabase(this);
		database.open();
		try {
		// Matches cars whose Plate equals the payload's plate, bound as a parameter, and whose
		// Remove flag is 0. CarInfo's Id and Etag are aliased to CarInfoId and CarInfoEtag so they
		// stay distinct from the CarProperty columns of the same name.
		Cursor cursor = database.db.rawQuery(
				"SELECT " +
					"CarProperty.Id," +
					"CarProperty.Etag," +
					"CarProperty.Owner," +
					"CarProperty.Permission," +
					"CarProperty.Flag," +
					"CarProperty.Plate," +
					"CarProperty.Status," +
					"CarProperty.Nickname," +
					"CarProperty.Odometer," +
					"CarProperty.OdometerOffset," +
					"CarProperty.ReserveFuelPCT," +
					"CarProperty.AlertFuelPCT," +
					"CarProperty.FuelCapacity," +
					"CarProperty.FuelCurve," +
					"CarProperty.PurchaseDate," +
					"CarProperty.RegisterDate," +
					"CarProperty.InspExpireDate," +
					"CarProperty.IdNumber," +
					"CarProperty.Birthday," +
					"CarProperty.InsuranceCompany," +
					"CarProperty.InsuranceExpireDate," +
					"CarProperty.ShareFlag," +
					"CarProperty.Remove," +
					"CarProperty.Dirty," +
					"CarInfo.Id AS CarInfoId," +
					"CarInfo.Etag AS CarInfoEtag," +
					"CarInfo.Brand," +
					"CarInfo.Model," +
					"CarInfo.Variant," +
					"CarInfo.Type," +
					"CarInfo.Fuel," +
					"CarInfo.Year," +
					"CarInfo.Displacement," +
					"CarInfo.FuelCapacity," +
					"CarInfo.Horsepower," +
					"CarInfo.AvgRating," +
					"CarInfo.Locale," +
					"CarInfo.Comment " +
					"FROM CarProperty " +
					"JOIN CarInfo ON CarInfo.Id=CarProperty.CarInfoId " +
					" WHERE CarProperty.Plate=? AND Remove=0",
				new String[] {plate});

		// Only the first matching row is read, so any other cars with the same plate are ignored;
		// no row leaves carProperty null and leads to the not-found dialog.
		if(cursor.moveToNext()) {
			carProperty = CarDatabase.readCarProperty(cursor);
		}
		cursor.close();

		if(carProperty != null) {
			CarStatus form = (SimpleItem)database.createForm(carProperty, 8);
			form.label = "ETC儲值紀錄";
			form.distance = json.getInt("Amount");
			// Calculate new dtg
			Calendar calendar = Calendar.getInstance();
			// Keeps the payload's date with slashes turned into dashes and appends the current
			// hour and minute without zero padding, e.g. "Y/M/D" read at 9:07 becomes "Y-M-D 9:7".
			form.setTimestamp(json.getString("Date").replace("/", "-") + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
			// Must follow setTimestamp: the score comes from the forms the database finds around
			// this car and timestamp.
			form.score = database.getNeighbourFormsByDate(carProperty.id, form.timestamp).getScore();

			// Status and Position each get a label prefix and a blank line after them, and Comment
			// is appended bare. category is only overwritten when at least one of the three keys
			// is present.
			StringBuilder builder = new StringBuilder();
			if(json.has("Status")) {
				builder.append("交易方式：" + json.getString("Status"));
				builder.append("\n\n");
			}
			if(json.has("Position")) {
				builder.append("儲值地點：" + json.getString("Position"));
				builder.append("\n\n");
			}
			if(json.has("Comment")) {
				builder.append(json.getString("Comment"));
			}
			if(builder.length() > 0) {
				form.category = builder.toString();
			}

			// Started together through startActivities, the main screen, opened on its manager
			// tab, sits beneath the form screen, so leaving the form returns to the main screen.
			Intent mainActivity = new Intent(this, MainActivity.class);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.putExtra("TabId", R.id.manager);
			Intent carFormActivity = new Intent(this, NavigationActivity.class);
			carFormActivity.putExtra("Graphic", R.navigation.car_manager_graph);
			carFormActivity.putExtra("StartDestination", R.id.form_expense);
			final int destination = CarFormFragment.NO_FORM;
			Bundle bundle = new Bundle();
			// The car and the pre-filled form travel as Serializable values in a nested Bundle
			// under the "Bundle" extra. The car manager graph opens at the expense form
			// destination.
			bundle.putSerializable("CarPropertyObject", carProperty);
			bundle.putSerializable("CarForm", form);
			carFormActivity.putExtra("Bundle", bundle);
			carFormActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivities(new Intent[] { mainActivity, carFormActivity });

			// Finishing after the launch keeps this hand-off activity out of the back stack.
			finish();
		} else {
			Utility.showTextDialogWithOptions(this, Helpers.concatThree("找不到 ", plate, " 的車輛資料，請確認是否有建立車輛呢？"), false, new AlertDialogListener(this));
		}

		} finally {
			database.close();
		}
	}
}

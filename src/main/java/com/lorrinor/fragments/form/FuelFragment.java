/*
 * Drives the add-fuel form: a header holder for entering a fill-up, plus one info row that shows
 * figures computed against the linked earlier fill-up. createAdapter loads that earlier record
 * into currentRecord, which the header, the info row and validateForm all read, and the header
 * listener replaces it as the user edits. A station choice arrives either as a fragment result or
 * as an activity result, and both go through FuelAdapter.setStation; a scanned QR code is parsed
 * into the header's record. validateForm rejects duplicate odometer readings and empty volumes,
 * then writes recomputed consumption to the neighbouring records.
 */
package com.lorrinor.fragments.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.RecyclerView;

import app.account.FuelEntry;
import app.config.ConfigClient;
import app.config.QrFuelData;
import app.database.CarDatabase;
import app.form.FormItemViewHolder;
import app.form.FuelFormHolder;
import app.model.CarStatus;
import app.parser.StationPriceReader.PriceRecord;
import app.parser.StationPriceReader.StationEntry;
import app.util.Helpers;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.util.Utility;
import com.lorrinor.widget.InfoBox;

import java.util.ArrayList;
import java.util.Objects;

import tutorial.BaseTutorialView;
import tutorial.TutorialView;

/**
 * Used in Add-fuel frag
 * Shows fuel consumption rate, Travel distance...etc
 * Also show calculated avg-consumption and Travel distance..etc
 */

public class FuelFragment extends CarFormFragment implements FragmentResultListener {

	public static final int defaultIndex = 0;

	public FuelFragment() {

	}

	/**
	 * Created by createDataViewHolder and null until the info row is first laid out, so callers
	 * check it before binding.
	 */
	public FuelInfoHolder infoHolder;

	/**
	 * Built in createAdapter; the static setStation and the QR handler reach the header through
	 * it.
	 */
	public FuelAdapter adapter2;
	/**
	 * The fill-up this form is measured against: set in createAdapter, replaced by the header
	 * listener, and read by the info row and validateForm.
	 */
	public FuelEntry currentRecord;

	public final class FuelHeaderListener implements FuelFormHolder.FuelFormListener {

		/**
		 * The linked previous fill-up may change with the odometer or the gauge, so the info row
		 * is redrawn against it.
		 */
		@Override
		public void onFuelChanged(FuelEntry r, FuelEntry pending) {
			// Keeping the pending record here makes validateForm and later rebinds of the info row
			// use the same link the header chose.
			currentRecord = pending;
			if (adapter2 != null && infoHolder != null) infoHolder.bind(r, pending);
		}

		@Override
		public void gotoGasPriceList() {
			NavigationActivity.navigateFromFragment(FuelFragment.this, R.id.gas_price_list, null);
		}
	}

	@Override
	public final void onFragmentResult(String requestKey, Bundle bundle) {
		bundle.toString();
		// Only the key registered in onCreate is handled, and the stored total cost is zeroed
		// before the station changes.
		if("Gas Station Id".equals(requestKey))
		{
			FuelEntry formRecord = (FuelEntry) form;
			formRecord.totalCost = 0;
			FuelAdapter.setStation(adapter2,bundle.getString("StationId"));
		}
	}

	@Override
	public final FormAdapter createAdapter() {
		FuelEntry formRecord = (FuelEntry) form;
		CarDatabase db = new CarDatabase(getContext());
		db.open();
		// A kind of 0 looks up the fill-up before this odometer score; any other kind follows the
		// link stored under the form's name. currentRecord must be ready before the adapter is
		// built, because createHeaderHolder hands it to the header.
		if (form.kind == 0) {
			currentRecord = db.getPreviousFuel(car.id, form.score, form.kind);
		}
		else {
			currentRecord = db.getFuelByNextUuid(car.id, formRecord.name);
		}
		db.close();
		adapter2 = new FuelAdapter(getContext());
		return adapter2;
	}

	@Override
	public final boolean validateForm(CarDatabase db) {
		FuelEntry formRecord = (FuelEntry) form;
		// A following fill-up at exactly the same odometer score counts as a duplicate and blocks
		// saving.
		CarStatus bk = db.getNextFuel(car.id, formRecord.score, formRecord.kind);
		if (bk != null) {
			if (bk.score == formRecord.score) {
				Utility.showTextDialog(getContext(),
						getString(R.string.alert_fuel_odometer_already_exist));
				return false;
			}
		}

		// A zero volume is rejected; nothing has been written to the database up to this point.
		if (formRecord.fuelAmount == 0) {
			Utility.showTextDialog(getContext(),
					getString(R.string.please_type_fuel_volume));
			return false;
		}
		// From here on validation has side effects: neighbouring records are rewritten before true
		// is returned. A record linked after this one is cleared when there is no earlier fill-up
		// or when its kind differs from the earlier one's.
		FuelEntry nextFuel = db.getFuelByNextUuid(car.id, formRecord.name);

		if (nextFuel != null) {
			if (currentRecord == null
					|| nextFuel.kind != currentRecord.kind) {
				nextFuel.clearValues();
				db.updateForm(nextFuel, true);
			}
		}

		// The earlier fill-up's figures depend on this form, so they are recomputed against it and
		// saved.
		if(currentRecord != null) {
			currentRecord.computeConsumption(car, formRecord);
			db.updateForm(currentRecord, true);
		}

		// compute current form
		FuelEntry nextFillUp = db.getNextFuel(car.id, formRecord.score, formRecord.kind);
		// Computes this form's own figures against the following fill-up, which may be null; the
		// form itself is not written here.
		formRecord.computeConsumption(car, nextFillUp);


		return true;
	}


	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results return at once, without calling super.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode){
			// Request 11 carries the picked station id under the same key used for fragment
			// results.
			case 11: {
				String stationId = intent.getStringExtra("Gas Station Id");
				FuelAdapter.setStation(adapter2,stationId);
				break;
			}

			// 接收電子發票掃描的資訊
			case IntentIntegrator.REQUEST_CODE: {

				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (result == null) {
					Toast.makeText(getActivity(), "讀取失敗，請檢查QRCode 是否正確。", Toast.LENGTH_LONG).show();
					return;
				}

				String content = result.getContents();
				QrFuelData invoice = null;

				if(content != null){
					// Only the first colon-separated field is checked. It must be 77 characters: 2
					// letters, then 8, 7 and 4 digits, 16 hex digits, 16 digits or spaces, and 24
					// base64 characters.
					String[] parts = content.split(":");

					String pattern = "^[A-Za-z]{2}[0-9]{8}[0-9]{7}[0-9]{4}[0-9A-Fa-f]{16}[0-9 ]{16}[a-zA-Z0-9+/=]{24}$";
					if(parts[0].matches(pattern)){
						invoice = new QrFuelData();
						// Characters 29 to 36 are the last 8 of the hex block, read as base 16;
						// for example 000001F4 gives 500. The title is the leading 2 letters plus
						// 8 digits, and the subtitle is the 8 characters just before the
						// 24-character tail, at 45 to 52.
						invoice.distance = Integer.parseInt(parts[0].substring(29, 37), 16);
						invoice.title = parts[0].substring(0, 10);
						invoice.subtitle = parts[0].substring(parts[0].length() - 24 - 8, parts[0].length() - 24);

						// At least eight fields are needed before note, volume and cost are read
						// from fields 5, 6 and 7; shorter content leaves them unset here.
						if(parts.length > 7){
							invoice.note = parts[5];
							invoice.volume = Double.parseDouble(parts[6]);
							invoice.cost = Double.parseDouble(parts[7]);
						}
					}
				}

				if(invoice == null){
					Toast.makeText(getActivity(), "讀取失敗，請檢查QRCode 是否正確。", Toast.LENGTH_LONG).show();
					return;
				}

				// A zero cost ends handling before the form is touched, and super is not called.
				if(invoice.cost == 0){
					Toast.makeText(getActivity(), "發票並未發現消費資訊，請確認QRCode 是否正確。", Toast.LENGTH_LONG).show();
					return;
				}

				// 填表
				FuelFormHolder holder = adapter2.header;

				// The header's record is filled only if it exists; the scanned odometer value goes
				// into score.
				if(holder.record != null) {
					holder.record.score = (int) invoice.distance;
					holder.record.distance = invoice.cost;
					holder.record.fuelAmount = invoice.volume;
					// The invoice gives the total and the volume, so the unit price is derived.
					holder.record.totalCost = invoice.volume > 0 ? invoice.cost / invoice.volume : 0;
					// Order matters because matching is by substring: 95+ must be tested before
					// 95, so a note containing 95+ becomes the Plus grade rather than plain 95. A
					// note matching none of these keeps the previous notes, but the field is still
					// rewritten with them.
					if (invoice.note != null) {
						if (invoice.note.contains("98")) {
							holder.record.notes = "98無鉛";
						} else if (invoice.note.contains("95+")) {
							holder.record.notes = "95Plus無鉛";
						} else if (invoice.note.contains("95")) {
							holder.record.notes = "95無鉛";
						} else if (invoice.note.contains("92")) {
							holder.record.notes = "92無鉛";
						} else if (invoice.note.contains("柴")) {
							holder.record.notes = "超級柴油";
						}
						holder.fuelTypeField.setText(holder.record.notes);
					}

					// The volume is clamped and the amount fields refreshed only after all values
					// are written, so they see the scanned numbers.
					holder.clampFuelVolume();
					holder.updateAmountFields();
				}

				String QRCodeStringBuilder = "發票號碼：" + invoice.title;
				QRCodeStringBuilder += "\n賣方統編：" + invoice.subtitle;
				QRCodeStringBuilder += "\n";

				// The two labelled lines and a trailing newline are placed in front of any
				// existing category text rather than replacing it.
				if(this.form.category == null || this.form.category.isEmpty()){
					this.form.category = QRCodeStringBuilder;
				}else{
					StringBuilder result2 = new StringBuilder(QRCodeStringBuilder);
					result2.append(this.form.category);
					this.form.category = result2.toString();
				}
				adapter2.notifyItemChanged(adapter2.getItemCount() - 1);

				break;
			}
			default:
				break;
		}
		// Reached only when the result was not rejected above; unknown request codes fall through
		// to here.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering with this fragment as lifecycle owner delivers results sent under this key
		// to onFragmentResult.
		getParentFragmentManager().setFragmentResultListener("Gas Station Id", this, this);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Whenever the stored marker integer differs from the expected value, every key in this
		// preferences file is erased before the marker is written back, including the tutorial
		// flag read next.
		SharedPreferences team43 = (context == null ? null : context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS));
		if(team43 != null) {
			if (team43.getInt("MagicCode", 0) != 20151110) {
				SharedPreferences.Editor editor = team43.edit();
				editor.clear();
				editor.putInt("MagicCode", 20151110);
				editor.apply();
			}
		}

		// The tutorial shows when there is no context, or when the flag is unset or true;
		// completing it stores false so it is not shown again.
		if (team43 == null ? true : team43.getBoolean("CarFromFuelTutorial", true)) {
			TutorialView tutorialview = new TutorialView(getActivity(), 1);
			tutorialview.setOnBaseTutorialViewEndListener(new BaseTutorialView.Callback() {

				@Override
				public void onTutorialComplete() {
					SharedPreferences team46 = (context == null ? null : context.getSharedPreferences("iknow99_v2", Context.MODE_MULTI_PROCESS));
					SharedPreferences.Editor team45 = null;
					if(team46 != null) {
						if (team45 == null) {
							if (team46.getInt("MagicCode", 0) != 20151110) {
								team45 = team46.edit();
								team45.clear();
								team45.putInt("MagicCode", 20151110);
								team45.apply();
							}
						}
					}
					if (team46 != null) {
						if (team45 == null) {
							// When the marker already matched, no editor exists yet, so one is
							// opened here for the flag write.
							team45 = team46.edit();
						}
					}
					if (team45 != null) team45.putBoolean("CarFromFuelTutorial",
							false);
					// commit writes synchronously, unlike the apply used for the marker reset.
					if (team45 != null) team45.commit();

				}
			});
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Info row that shows the linked earlier fill-up's figures; each box takes its unit from the
	 * car, and EV cars get a different section title.
	 */
	public static final class FuelInfoHolder extends RecyclerView.ViewHolder {

		public final InfoBox lastOdometer;
		public final InfoBox fuelTankVolume;    // 燃料箱

		public final InfoBox lastConsumption;
		public final InfoBox travelDistance;

		public final CarPropertyObject car;

		public final InfoBox lastEconomy;

		public final InfoBox lastAvgCost;

		public FuelInfoHolder(View itemView, CarPropertyObject car) {
			super(itemView);
			this.car = car;

			lastOdometer = (InfoBox) itemView.findViewById(R.id.last_odometer);
			lastOdometer.setUnit(car);
			fuelTankVolume = (InfoBox) itemView
					.findViewById(R.id.fuel_tank_volume);
			fuelTankVolume.setUnit(car);

			lastConsumption = (InfoBox) itemView.findViewById(R.id.last_fuel_consumption);
			lastConsumption.setUnit(car);

			travelDistance = (InfoBox) itemView.findViewById(R.id.travel_distance);
			travelDistance.setUnit(car);

			lastEconomy = (InfoBox) itemView.findViewById(R.id.last_fuel_economy);
			lastEconomy.setUnit(car);

			lastAvgCost = (InfoBox) itemView.findViewById(R.id.last_avg_cost);
			lastAvgCost.setUnit(car);

			TextView title = (TextView) itemView.findViewById(R.id.realtime_economy_info_label);

			if(car.carInfo.isEV()){
				title.setText(R.string.realtime_energy_efficiency_info);
			}
		}

		public final void bind(FuelEntry formRecord, FuelEntry lastRecord) {
			// The tank box shows the volume that the car converts the form's end level into.
			double fuelVolume = car.pct2fuelVolume(formRecord.endLevel);

			if(fuelTankVolume.electric)
				Helpers.setBoxText(fuelTankVolume, R.string.battery_capacity, fuelTankVolume.titleView);
			else
				Helpers.setBoxText(fuelTankVolume, R.string.fuel_tank_volume, fuelTankVolume.titleView);

			fuelTankVolume.showConsumption(fuelVolume);

			int travelDistance1;
			double econ;
			double cost;

			// With no earlier fill-up, every figure shows zero.
			if (lastRecord == null) {
				lastOdometer.showLastOdometer(0);
				lastConsumption.showLastConsumption(0);
				String title = travelDistance.getContext().getString(R.string.travel_distance);
				travelDistance.titleView.setText(title);
				travelDistance.showOdometer(0);
				lastEconomy.showLastEconomy(0);
				lastAvgCost.showLastAverageCost(0);
				return;
			}
			// computeConsumption fills tripDistance, fuelUsed, consumption and averageCost on
			// lastRecord, so it must run before those fields are read.
			lastRecord.computeConsumption(car, formRecord);
			lastOdometer.showLastOdometer(lastRecord.score);
			travelDistance1 = lastRecord.tripDistance;

			String title = travelDistance.getContext().getString(R.string.travel_distance);
			travelDistance.titleView.setText(title);
			travelDistance.showOdometer(travelDistance1);
			lastConsumption.showLastConsumption(lastRecord.fuelUsed);
			econ = lastRecord.consumption;
			lastEconomy.showLastEconomy(econ);

			cost = lastRecord.averageCost;

			lastAvgCost.showLastAverageCost(cost);
		}
	}

	public final class FuelAdapter extends FormAdapter {

		public FuelFormHolder header;
		public StationEntry selectedStation;
		public PriceRecord stationList;

		/**
		 * Selects the station whose id matches, falling back to the first station when none does
		 * or the id is null, so a non-empty list is expected whenever stationList is set. Does
		 * nothing when no price list was loaded.
		 */
		public static void setStation(FuelAdapter fuelAdapter,String stationId){

			Objects.toString(fuelAdapter.header);
			Objects.toString(fuelAdapter.stationList);

			if(fuelAdapter.stationList != null){
				ArrayList<StationEntry> stations = fuelAdapter.stationList.stations;
				fuelAdapter.selectedStation = stations.get(0);
				for(StationEntry s : stations){
					if(s.id.equals(stationId)){
						fuelAdapter.selectedStation = s;
						break;
					}
				}

				// The header may not exist yet; then only the selection is kept, and
				// createHeaderHolder applies it later.
				if(fuelAdapter.header != null){
					fuelAdapter.header.priceTable = fuelAdapter.selectedStation;
					Objects.toString(fuelAdapter.header.record);
					FuelEntry rec = fuelAdapter.header.record;
					if(rec != null){
						fuelAdapter.header.setFuelType(rec.notes);
					}
				}

				fuelAdapter.notifyDataSetChanged();
			}
		}

		public FuelAdapter(Context context) {
			super(context);

			// Station prices load only for cars with the zh-TW locale; otherwise stationList stays
			// null and setStation ignores every call.
			if("zh-TW".equals(car.carInfo.locale))
			{
				ConfigClient config = ConfigClient.instance;
				PriceRecord priceList = config.getGasPriceInfo();
				this.stationList = priceList;

				if(priceList != null){
					ArrayList<StationEntry> stations = priceList.stations;

					// An empty list leaves selectedStation null and skips the saved-station
					// lookup.
					if(stations.size() > 0){
						selectedStation = stations.get(0);
					}else{
						return;
					}

					// A saved station id takes precedence over the first-station default when it
					// is still in the list.
					String saved = config.getString("GasStationInfo");
					for(StationEntry e : stations){
						if(e.id.equals(saved))
						{
							selectedStation = e;
							break;
						}
					}
				}

			}

		}

		@Override
		public final int getDataCount() {
			// The single data row is the info row.
			return 1;
		}

		@Override
		public final FormItemViewHolder createHeaderHolder(LayoutInflater inflater,
					ViewGroup parent, CarPropertyObject car) {
			Objects.toString(selectedStation);
			View itemView = inflater.inflate(
					R.layout.list_item_form_header_fuel, parent, false);
			// The header receives currentRecord as its pending link and the selected station as
			// its price table, then gets its fuel type from the record's notes.
			header = new FuelFormHolder(FuelFragment.this, itemView, car);
			header.formListener = new FuelHeaderListener();
			header.pendingRecord = currentRecord;
			header.priceTable = selectedStation;
			Objects.toString(header.record);
			FuelEntry rec = header.record;
			if(rec != null){
				header.setFuelType(rec.notes);
			}
			return header;
		}

		@Override
		public final int getDataViewType(int position) {
			return 0;
		}

		@Override
		public final void bindDataViewHolder(RecyclerView.ViewHolder holder, int position,
                                    int viewType) {
			// The info row is measured against currentRecord, the same record the header listener
			// updates.
			if (viewType == 0) {
				FuelInfoHolder infoHolder = (FuelInfoHolder) holder;
				infoHolder.bind((FuelEntry) form, currentRecord);
			}
		}

		@Override
		public final RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, LayoutInflater inflater, int viewType) {
			View itemView = inflater.inflate(R.layout.list_item_form_fuel_info,
					parent, false);
			infoHolder = new FuelInfoHolder(itemView, car);
			return infoHolder;
		}

	}

}

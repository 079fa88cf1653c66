/*
 * Runs one of several server requests chosen by requestType, which also fixes the array type each
 * branch casts its parameters to. Types 0 to 4 go through requestCarInfo for car brands, models,
 * info, variants and years. Type 5 posts a DeviceReport as JSON, type 6 asks for a seller's
 * contacts by a Long car id, and every other type fetches gas prices. After the callback has the
 * result, type 7 also stores the gas price records as JSON in ConfigClient under GasPriceInfo.
 */
package app.lorlavo.task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import app.config.ConfigClient;
import app.json.CarApi;
import app.json.ServerApi;
import app.net.ApiClient;
import app.net.DeviceReport;
import app.parser.CarInfoListParser;
import app.parser.ServerResponse;
import app.parser.StationPriceReader;
import app.parser.UserListReader;
import app.parser.VariantListReader;

import com.lorrinor.server.ServerException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw ServerAsyncTask, so parameters arrive as Object[]. The caller must supply the
 * array type the chosen branch casts to.
 */
public final class MultiRequestTask extends ServerAsyncTask {
	
	/**
	 * Picks the request made in both request and requestCarInfo, and whether deliverResult caches
	 * gas prices (only for 7).
	 */
	public final int requestType;

	public MultiRequestTask(Context context, int requestType) {
		super(context);
		this.requestType = requestType;
	}
	
	@Override
	public final ServerResponse request(ApiClient connection, Object[] parameters) throws ServerException {
		HttpURLConnection httpConnection = null;
		switch (requestType) {
		// Cases 0 to 4 share one target; requestCarInfo switches on requestType again to choose
		// the car request.
		case 0:
			return requestCarInfo(connection, (Integer[])parameters);
			
		case 1:
			return requestCarInfo(connection, (Integer[])parameters);
		
		case 2:
			return requestCarInfo(connection, (Integer[])parameters);
			
		case 3:
			return requestCarInfo(connection, (Integer[])parameters);
			
		case 4:
			return requestCarInfo(connection, (Integer[])parameters);
			
		case 5: {
			DeviceReport item = ((DeviceReport[])parameters)[0];
			try {
				ServerApi body = new ServerApi();
				body.writeMessage(item);
				httpConnection = connection.postJson("Report", body, item.title == null);
				InputStream stream = new BufferedInputStream(httpConnection.getInputStream());
				ServerResponse response = new ServerResponse(stream);
				stream.close();
				return response;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (httpConnection != null) httpConnection.disconnect();
			}
		}
			
		case 6: {
			long carId = ((Long[])parameters)[0];
			// Ensures ServerApi is initialized.
			int flags = ServerApi.defaultCode;
			try {
				HashMap<String, String> map = new HashMap<>();
				map.put("M", "ContactSeller");
				map.put("CarId", String.valueOf(carId));
				httpConnection = connection.postForm("LorlaVo", map, true);
				BufferedInputStream stream = new BufferedInputStream(httpConnection.getInputStream());
				UserListReader reader = new UserListReader(stream);
				stream.close();
				return reader;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (httpConnection != null) httpConnection.disconnect();
			}
		}
		
		// Any type outside 0 to 6 fetches the gas price list, including 7, the one type whose
		// result deliverResult caches.
		default: {
			// Ensures CarApi is initialized.
			int flags = CarApi.defaultCode;
			try {
				HashMap<String, String> map = new HashMap<>();
				map.put("M", "GetList");
				httpConnection = connection.postForm("GasPrice", map, false);
				BufferedInputStream stream = new BufferedInputStream(httpConnection.getInputStream());
				StationPriceReader reader = new StationPriceReader(stream);
				stream.close();
				return reader;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (httpConnection != null) httpConnection.disconnect();
			}
		}
		}
	}
	
	@Override
	public final void deliverResult(boolean success, ServerResponse response) {
		// The callback runs before the cache is written, and the cache is written even when no
		// callback is set.
		super.deliverResult(success, response);
		switch (requestType) {
		case 7:
			if (success) {
				final StationPriceReader reader = (StationPriceReader)response;
				// Guarded because deliverResult can be handed a null response.
				if (reader != null) {
					final ConfigClient config = ConfigClient.instance;
					// Cache the gas prices as JSON.
					try {
						// Rebuilds the reply shape: Code 0 and a MultiStatus array of records.
						// Each record holds Time, PriceChange with Gas and Diesel, and a Station
						// array of Id, Name and Price objects.
						JSONObject object = new JSONObject();
						JSONArray records = new JSONArray();
						object.put("Code", 0);
						object.put("MultiStatus", records);
						for (StationPriceReader.PriceRecord record : reader.records) {
							JSONObject recordObject = new JSONObject();
							recordObject.put("Time", record.time);
							JSONObject priceChange = new JSONObject();
							priceChange.put("Gas", record.priceChange.gas);
							priceChange.put("Diesel", record.priceChange.diesel);
							recordObject.put("PriceChange", priceChange);
							JSONArray stations = new JSONArray();
							for (StationPriceReader.StationEntry station : record.stations) {
								JSONObject stationObject = new JSONObject();
								stationObject.put("Id", station.id);
								stationObject.put("Name", station.name);
								JSONObject prices = new JSONObject();
								// The prices map is iterated raw, so each entry is cast and its
								// key is taken as a String.
								for (Object item : station.prices.entrySet()) {
									Map.Entry entry = (Map.Entry)item;
									prices.put((String)entry.getKey(), entry.getValue());
								}
								stationObject.put("Price", prices);
								stations.put(stationObject);
							}
							recordObject.put("Station", stations);
							records.put(recordObject);
						}
						// Written only after the whole object is built; a JSONException skips this
						// call and leaves any earlier cached value in place.
						config.putString("GasPriceInfo", object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
			
		default:break;
		}
	}
	
	public final ServerResponse requestCarInfo(ApiClient connection, Integer[] parameters) throws ServerException {
		HttpURLConnection httpConnection = null;
		switch (requestType) {
		case 0: {
			// Worked example: index 0 gives category 1, index 1 gives 2, and any other index, such
			// as 2 or 5, gives 3.
			int index = parameters[0];
			// Maps the list index to the server's category code.
			int category = index == 0 ? 1 : index == 1 ? 2 : 3;
			return CarApi.getBrands(connection, category);
		}
			
		case 1: {
			int index = parameters[0];
			int category = index == 0 ? 1 : index == 1 ? 2 : 3;
			// Parameters are the category index followed by two integers, passed in order to
			// getModels.
			return CarApi.getModels(connection, category, parameters[1].intValue(), parameters[2].intValue());
		}
		
		case 2: {
			// Case 2 expects a variant id and a year; case 3 below expects a model id and a year.
			int variantId = parameters[0];
			int year = parameters[1];
			// Ensures CarApi is initialized.
			int flags = CarApi.defaultCode;
			try {
				HashMap<String, String> map = new HashMap<>();
				map.put("M", "Info");
				map.put("VariantId", String.valueOf(variantId));
				map.put("Year", String.valueOf(year));
				httpConnection = connection.postForm("CarInfo", map, true);
				InputStream stream = new BufferedInputStream(httpConnection.getInputStream());
				CarInfoListParser parser = new CarInfoListParser(stream);
				stream.close();
				return parser;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (httpConnection != null) httpConnection.disconnect();
			}
		}
			
		case 3: {
			int modelId = parameters[0];
			int year = parameters[1];
			// Ensures CarApi is initialized.
			int flags = CarApi.defaultCode;
			try {
				HashMap<String, String> map = new HashMap<>();
				map.put("M", "Variants");
				map.put("ModelId", String.valueOf(modelId));
				map.put("Year", String.valueOf(year));
				httpConnection = connection.postForm("CarInfo", map, true);
				BufferedInputStream stream = new BufferedInputStream(httpConnection.getInputStream());
				VariantListReader reader = new VariantListReader(stream);
				stream.close();
				return reader;
			} catch (IOException e) {
				throw new ServerException(-10);
			} finally {
				if (httpConnection != null) httpConnection.disconnect();
			}
		}
			
		// Reached only by type 4, since request calls this method just for types 0 to 4.
		default: {
			int index = parameters[0];
			int category = index == 0 ? 1 : index == 1 ? 2 : 3;
			return CarApi.getYears(connection, category, parameters[1].intValue());
		}
		}
	}
}

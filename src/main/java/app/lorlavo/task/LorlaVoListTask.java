/*
 * Fetches one page of the for-sale list. It posts a GetForSaleList form to the LorlaVo endpoint
 * and parses the reply into a CarBriefListReader, which becomes the task's result. Type is always
 * sent; sort and filter are added only when set.
 */
package app.lorlavo.task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import app.json.ServerApi;
import app.net.ApiClient;
import app.parser.CarBriefListReader;
import app.parser.ServerResponse;

import com.lorrinor.server.ServerException;

public final class LorlaVoListTask extends ServerAsyncTask<Integer, Integer> {
	
	public final int type, sort;
	public final String filter;
	
	public LorlaVoListTask(Context context, int type, int sort, String filter) {
		super(context);
		this.type = type;
		this.sort = sort;
		this.filter = filter;
	}

	@Override
	public final ServerResponse request(ApiClient connection, Integer[] parameters) throws ServerException {
		// Execute must be given page and then limit, e.g. execute(2, 20) sends Page=2 and
		// Limit=20.
		final int page = parameters[0];
		final int limit = parameters[1];
		// Ensures ServerApi is initialized.
		int flags = ServerApi.defaultCode;
		HttpURLConnection httpConnection = null;
		try {
			HashMap<String, String> map = new HashMap<>();
			map.put("M", "GetForSaleList");
			map.put("Page", String.valueOf(page));
			map.put("Limit", String.valueOf(limit));
			map.put("Type", String.valueOf(type));
			// A negative sort, such as -1, leaves the Sort field out of the form.
			if (sort >= 0) map.put("Sort", String.valueOf(sort));
			if (filter != null) map.put("Filter", filter);
			httpConnection = connection.postForm("LorlaVo", map, false);
			BufferedInputStream stream = new BufferedInputStream(httpConnection.getInputStream());
			CarBriefListReader reader = new CarBriefListReader(stream);
			// Closed as soon as the reader is constructed; only the reader is returned.
			stream.close();
			return reader;
		} catch (IOException e) {
			// Every I/O failure becomes error code -10. ServerAsyncTask stores it in errorCode and
			// reports it in onPostExecute.
			throw new ServerException(-10);
		} finally {
			if (httpConnection != null) httpConnection.disconnect();
		}
	}
}

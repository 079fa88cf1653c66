/*
 * Fetches one sale listing through ApiClient.postForm with a GetSaleInfo query carrying the car
 * id, then parses the buffered response. The connection is disconnected whether parsing succeeds
 * or fails.
 */
package app.lorlavo.callbacks;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import com.lorrinor.server.ServerException;

import app.net.ApiClient;
import app.parser.SaleCarDetailReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

/**
 * Loads one sale listing's detail by car id and returns a SaleCarDetailReader. Only params[0] is read,
 * so an empty array throws before any request is made.
 */
public final class LorlaVoInfoLoader extends ServerAsyncTask<Long, Integer> {
    /**
     * Forwarded to postForm. The default true is always replaced by the constructor argument.
     */
    public boolean useCache = true;

    public LorlaVoInfoLoader(Context context, boolean useCache) {
        super(context);
        this.useCache = useCache;
    }

    @Override
    public final ServerResponse request(ApiClient client, Long[] params) throws ServerException {
        boolean useCache = this.useCache;
        long carId = params[0];
        HttpURLConnection connection = null;
        SaleCarDetailReader reader;
        try {
            connection = client.postForm("LorlaVo?M=GetSaleInfo&CarId=" + carId, null, useCache);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            reader = new SaleCarDetailReader(stream);
            stream.close();
        } catch (IOException e) {
            throw new ServerException(-10);
        } finally {
            // connection is still null when postForm itself threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return reader;
    }
}

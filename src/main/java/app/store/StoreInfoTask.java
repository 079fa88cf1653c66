/*
 * Server task that posts a GetStoreInfo form using the store id in its first argument. It parses
 * the reply into a business detail reader and returns that as the response.
 */
package app.store;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import app.json.ServerApi;
import app.net.ApiClient;
import app.parser.BusinessDetailReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

public final class StoreInfoTask extends ServerAsyncTask<Long, Integer> {
   public boolean forceRefresh;

   public StoreInfoTask(Context context) {
      super(context);
      forceRefresh = true;
      // The constructor leaves forceRefresh false; callers can set it before the request runs,
      // which changes the third argument passed to postForm.
      forceRefresh = false;
   }

   @Override
   public final ServerResponse request(ApiClient apiClient, Long[] longs) throws com.lorrinor.server.ServerException {
      boolean forceRefresh = this.forceRefresh;
      // Only the first id is used, and an empty array throws ArrayIndexOutOfBoundsException.
      long storeId = longs[0];
      int code = ServerApi.defaultCode;

      HttpURLConnection urlconnection = null;
      try {
         HashMap<String, String> params = new HashMap<String, String>();
         params.put("M", "GetStoreInfo");
         params.put("StoreId", String.valueOf(storeId));
         urlconnection = apiClient.postForm("StoreInfo", params, forceRefresh);

         BufferedInputStream in = new BufferedInputStream(urlconnection.getInputStream());
         BusinessDetailReader parser = new BusinessDetailReader(in);
         in.close();

         urlconnection.disconnect();
         // The reference is cleared so that finally does not disconnect twice; errors before this
         // point still reach the disconnect there.
         urlconnection = null;
         return parser;
      } catch (IOException e) {
         throw new ServerException(-10);
      } finally {
         if (urlconnection != null) {
            urlconnection.disconnect();
         }
      }
   }
}

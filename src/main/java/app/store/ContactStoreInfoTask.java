/*
 * Server task that posts a ContactStore form for one contact uid to the StoreInfo endpoint. It
 * parses the reply as a user list and returns that as the task's response.
 */
package app.store;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import app.json.ServerApi;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.parser.UserListReader;
import app.lorlavo.task.ServerAsyncTask;

import com.lorrinor.server.ServerException;

public final class ContactStoreInfoTask extends ServerAsyncTask<Void, Integer> {
   public final String contactUid;

   public ContactStoreInfoTask(Context context, String contactUid) {
      super(context);
      this.contactUid = contactUid;
   }

   @Override
   public final ServerResponse request(ApiClient apiClient, Void[] voids) throws com.lorrinor.server.ServerException {
      String uid = contactUid;
      int code = ServerApi.defaultCode;

      HttpURLConnection urlconnection = null;
      try {
         HashMap<String, String> parameters = new HashMap<>();
         parameters.put("M", "ContactStore");
         parameters.put("CUID", uid);
         urlconnection = apiClient.postForm("StoreInfo", parameters, true);
         BufferedInputStream in = new BufferedInputStream(urlconnection.getInputStream());
         UserListReader parser = new UserListReader(in);
         in.close();

         urlconnection.disconnect();
         // Clearing the reference after disconnecting keeps the finally block from disconnecting a
         // second time; if an error happens before this point, finally still disconnects.
         urlconnection = null;
         return parser;
      } catch (IOException e) {
         // Any I/O failure, whether while sending or while reading, becomes a ServerException with
         // code -10.
         throw new ServerException(-10);
      } finally {
         if (urlconnection != null) {
            urlconnection.disconnect();
         }
      }
   }
}

/*
 * Runs one conversation action in the background. request takes the member's UUID as args[0]; in
 * mode 1 it first posts M=Read to the Message endpoint and stops if the server answers with a
 * nonzero code. It then updates the local Message table: in mode 1 it marks that sender's unread
 * rows read, and in any other mode it flags every row sent to or from the member as removed.
 * deliverResult passes the outcome to the base class and then to the adapter, when one is set.
 */
package task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import app.database.CarDatabase;
import app.lorlavo.task.ServerAsyncTask;
import app.net.ApiClient;
import app.parser.ServerResponse;

import com.lorrinor.fragments.message.MessageFragment;
import com.lorrinor.server.ServerException;

/**
 * Acts on the conversation with one member (the UUID given to execute). Mode 0 deletes it from
 * this device (its messages are marked IsRemove); mode 1 tells the server that the member's
 * messages are read and marks them read here.
 */
public class MessageTask extends ServerAsyncTask<String, Integer> {
    public final int mode;
    /** Told the result when set (the conversation list). */
    public MessageFragment.MessageAdapter messageAdapter;

    public MessageTask(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public ServerResponse request(ApiClient client, String[] args) throws ServerException {
        final String uuid = args[0];
        ServerResponse response = null;
        if (mode == 1) {
            HttpURLConnection connection = null;
            try {
                Map<String, String> map = new HashMap<>();
                map.put("M", "Read");
                map.put("UUID", uuid);
                connection = client.postForm("Message", map, true);
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                response = new ServerResponse(inputStream);
                inputStream.close();
            } catch (IOException e) {
                // Any network or read failure becomes ServerException code -10, and the local
                // database is left untouched.
                throw new ServerException(-10);
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Only a zero code lets the local rows change, so a read the server rejects leaves
            // them unread here.
            if (response.code != 0) return response;
        }

        final Context context = contextRef.get();
        // When the context is gone the server-side change stands but the local update is skipped;
        // in mode 0 the returned response is then null.
        if (context == null) return response;
        try (CarDatabase database = new CarDatabase(context)) {
            database.open();
            if (mode == 1) {
                database.getWritableDatabase().execSQL("UPDATE Message SET ReadCount=1 " +
                        "WHERE ReadCount=0 AND SenderUUID=?", new String[]{uuid});
            } else {
                database.getWritableDatabase().execSQL("UPDATE Message SET IsRemove=1 " +
                        "WHERE SenderUUID=? OR ReceiverUUID=?", new String[]{uuid, uuid});
            }
        }
        return response;
    }

    @Override
    public void deliverResult(boolean success, ServerResponse response) {
        super.deliverResult(success, response);
        if (messageAdapter != null) messageAdapter.onResult(success, response);
    }
}

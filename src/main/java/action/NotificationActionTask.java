package action;

import android.content.Context;

import app.database.CarDatabase;
import app.database.NotificationDao;
import app.json.ServerApi;
import app.lorlavo.task.ServerAsyncTask;
import app.net.ApiClient;
import app.parser.ServerResponse;

import com.lorrinor.server.ServerException;

/**
 * Acts on one notification (the id given to execute) on the server and then in the local table:
 * mode 0 deletes it, mode 1 marks it read. resultCallback, when set, is told the result.
 */
public class NotificationActionTask extends ServerAsyncTask<Long, Integer> {
    public final int mode;
    public long notificationId;
    public ResultCallback resultCallback;

    public NotificationActionTask(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public ServerResponse request(ApiClient client, Long[] args) throws ServerException {
        notificationId = args[0];
        if (mode == 1) return ServerApi.readNotification(client, notificationId);
        return ServerApi.deleteNotification(client, notificationId);
    }

    @Override
    public void deliverResult(boolean success, ServerResponse response) {
        final Context context = getLiveContext();
        if (success && context != null) {
            try (CarDatabase db = new CarDatabase(context)) {
                db.open();
                if (mode == 1) NotificationDao.markAsRead(db, notificationId, response.syncToken);
                else NotificationDao.deleteNotifications(db, notificationId, response.syncToken);
            }
        }
        if (resultCallback != null) resultCallback.onResult(success, response);
    }
}

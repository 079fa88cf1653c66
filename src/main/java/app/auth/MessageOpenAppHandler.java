/*
 * Reports the push notification that opened the activity. It reads the message id from the launch
 * intent's extras, looks the message up in FCMReceiver.messages, removes it, and replies with its
 * title, body and data map. If any of these pieces is missing, the reply is null.
 */
package app.auth;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrinor.message.FCMReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class MessageOpenAppHandler extends BaseHandler {
    public MessageOpenAppHandler(FlutterPlugin.FlutterPluginBinding binding) {
        super(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        super.onDetachedFromActivity();
        // The super call has already cleared activityBinding, so this line repeats that.
        activityBinding = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Needs an attached activity, because getActivity returns null otherwise.
        final var activity = getActivity();
        final var intent = activity.getIntent();
        final var bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("google.message_id")) {
            String messageID = bundle.getString("google.message_id");
            var remoteMsg = FCMReceiver.messages.get(messageID);
            if (remoteMsg == null) {
                result.success(null);
                return;
            }

            // Removing the entry means a second call for the same launch intent finds nothing and
            // replies null.
            FCMReceiver.messages.remove(messageID);
            RemoteMessage.Notification notification = remoteMsg.getNotification();
            if (notification == null) {
                result.success(null);
            } else {
                var jsObject = new HashMap<String, Object>();
                jsObject.put("Title", notification.getTitle());
                jsObject.put("Body", notification.getBody());
                jsObject.put("Data", remoteMsg.getData());
                result.success(jsObject);
            }
        } else {
            result.success(null);
        }
    }
}

/*
 * Flutter host activity that runs the Dart main entrypoint, registers plugins and two event
 * channels, and forwards native sync and cloud-message events to Dart. configureFlutterEngine
 * creates eventChannelHandler, which every listener callback below writes into. onCreate binds a
 * SyncClient whose callbacks post status maps or error codes. onStart binds a MsgSyncClient for
 * pushed messages, and onStop and onDestroy unbind the two clients. Sign-in, sign-out and onResume
 * all toggle the message client's sync flag, but only while it is bound.
 */
package com.lorrinor.activity;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.lorrinor.appwidget.AppWidget;
import com.lorrinor.flutter.CustomPluginRegistrant;
import com.lorrinor.message.FCMService;
import com.lorrinor.message.MsgSyncClient;
import com.lorrinor.service.ReadyListener;
import com.lorrinor.service.SyncClient;

import app.config.ConfigClient;
import app.events.EventSinkHandler;
import app.events.SinkStreamHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFlutterActivity extends FlutterActivity {

    /**
     * Stream handler for the sync_event channel, set in configureFlutterEngine. Every success and
     * error call below goes through it, so events depend on the engine having been configured.
     */
    public EventSinkHandler eventChannelHandler;

    /**
     * Created in onStart and nulled in onStop, so it is null whenever the activity is stopped; the
     * null checks in the sync callbacks and onResume cover that window.
     */
    public MsgSyncClient cloudMessageManager;
    /**
     * Bound in onCreate only when a Flutter engine exists, and unbound and nulled in onDestroy.
     */
    public SyncClient syncService;

    @Override
    public final String getDartEntrypointFunctionName() {
        return "main";
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // The ads plugin is added before super.configureFlutterEngine and the custom registrant
        // add their plugins.
        flutterEngine.getPlugins().add(new GoogleMobileAdsPlugin());
        super.configureFlutterEngine(flutterEngine);
        CustomPluginRegistrant.registerWith(flutterEngine);

        // The channel name must match the one the Dart side listens on; sync, sign-in and message
        // events all share this channel.
        EventChannel eventChannel = new EventChannel(flutterEngine.getDartExecutor(), "plugins.lorrinor.com/sync_event");
        eventChannelHandler = new EventSinkHandler();
        eventChannel.setStreamHandler(eventChannelHandler);

        EventChannel eventChannel2 = new EventChannel(flutterEngine.getDartExecutor(), "plugins.lorrinor.com/route_result_event");
        // The route-result channel gets its own handler instance, which is not kept in a field.
        eventChannel2.setStreamHandler(new SinkStreamHandler());
    }

    @Override
    @CallSuper
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no engine there is nothing to post events to. The sync client is not bound and
        // syncService stays null, which onDestroy tolerates.
        if(getFlutterEngine() == null) {
            return;
        }

        syncService = new SyncClient(this);
        syncService.bind(new ReadyListener() {
            @Override
            public void onSyncBegin() {
                // Each event is a map with Event and Status keys for the Dart listener to dispatch
                // on: Sync/Begin here, then Complete, SignIn and SignOut below.
                HashMap data = new HashMap();
                data.put("Event", "Sync");
                data.put("Status", "Begin");
                eventChannelHandler.success(data);
            }

            @Override
            public void onSyncError(int errorCode) {
                // Turns the sync client's negative codes into string codes and messages for Dart.
                // -1 and -3 give 40/sign_in_error, -2 gives server_failed, -4 connection_lost, -5
                // timeout and -6 image_upload_failed. Any other value gives -999999/unknown_error.
                switch(errorCode) {
                    // Not signed in or invalid access token
                    case -1:
                    case -3:
                        eventChannelHandler.error("40", "sign_in_error");
                        break;
                    case -6:
                        eventChannelHandler.error("-10003", "image_upload_failed");
                        break;
                    case -2:
                        eventChannelHandler.error("-10005", "server_failed");
                        break;
                    case -5:
                        eventChannelHandler.error("-10002", "timeout");
                        break;
                    case -4:
                        eventChannelHandler.error("-10004", "connection_lost");
                        break;
                    default:
                        eventChannelHandler.error("-999999", "unknown_error");
                        break;
                }
            }

            @Override
            public void onSyncComplete(boolean dataUpdated) {
                HashMap data = new HashMap();
                data.put("Event", "Sync");
                data.put("Status", "Complete");
                eventChannelHandler.success(data);
            }

            @Override
            public void onSignedIn() {
                // The message client may be unbound while the activity is stopped, so the flag is
                // only set when it exists; onResume sets it again from the stored user info.
                if(cloudMessageManager != null) {
                    cloudMessageManager.setSyncEnabled(true);
                }

                HashMap data = new HashMap();
                data.put("Event", "Sync");
                data.put("Status", "SignIn");
                eventChannelHandler.success(data);
            }

            @Override
            public void onSignedOut() {
                // Sign-out disables message sync when bound and, whether bound or not, clears the
                // push token before notifying Dart.
                if(cloudMessageManager != null) {
                    cloudMessageManager.setSyncEnabled(false);
                }
                FCMService.clearToken();

                HashMap data = new HashMap();
                data.put("Event", "Sync");
                data.put("Status", "SignOut");
                eventChannelHandler.success(data);
            }
        });
    }

    @Override
    @CallSuper
    public void onDestroy() {
        super.onDestroy();

        // syncService is null when onCreate returned early, so nothing is unbound then; clearing
        // it after unbind stops it from being unbound again.
        if(syncService != null) {
            syncService.unbind();
            syncService = null;
        }
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();
        if(cloudMessageManager != null) {
            // Brings the message client's sync flag back in line with whether a user is signed in,
            // covering sign-in changes made while it was unbound.
            cloudMessageManager.setSyncEnabled(ConfigClient.instance.hasUserInfo());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new client is created and bound on each start, paired with the unbind and null in
        // onStop.
        cloudMessageManager = new MsgSyncClient(this);
        cloudMessageManager.bind(new MsgSyncClient.MessageListener() {
            @Override
            public void onMessageReceived(@NonNull String title, @NonNull String body, @NonNull Map<String, String> extras) {
                // Cloud messages go to Dart as Event CloudMessage, with the title, body and extras
                // map attached.
                HashMap data = new HashMap();
                data.put("Event", "CloudMessage");
                data.put("Status", "Receive");
                data.put("Title", title);
                data.put("Body", body);
                data.put("Data", extras);
                eventChannelHandler.success(data);
            }

            @Override
            public void onSyncStateChanged(boolean updated) {
                // A state change only reaches Dart when it reports an update, and then as Event
                // Message / Status Update.
                if(!updated) {
                    return;
                }

                HashMap data = new HashMap();
                data.put("Event", "Message");
                data.put("Status", "Update");
                eventChannelHandler.success(data);
            }

            @Override public void onConnected() {}
            @Override public void onDisconnected() {}
        });
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Update app widget
        AppWidget.updateAll(this);

        if(cloudMessageManager != null) {
            cloudMessageManager.unbind();
            cloudMessageManager = null;
        }
    }
}

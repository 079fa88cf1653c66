/*
 * Holds the Flutter event sink while a Dart listener is attached and forwards success maps and
 * errors to it. Between onCancel and the next onListen, events are dropped silently.
 */
package app.events;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

public final class EventSinkHandler implements EventChannel.StreamHandler {
    public EventChannel.EventSink sink = null;

    public final void error(String str, String msg) {
        EventChannel.EventSink sink = this.sink;
        if (sink != null) {
            // str is passed as the error code and msg as the message, and the error details are
            // always null here.
            sink.error(str, msg, null);
        }
    }

    public final void success(HashMap map) {
        EventChannel.EventSink sink = this.sink;
        if (sink != null) {
            sink.success(map);
        }
    }

    @Override
    public final void onCancel(Object obj) {
        this.sink = null;
    }

    @Override
    public final void onListen(Object obj, EventChannel.EventSink sink) {
        this.sink = sink;
    }
}

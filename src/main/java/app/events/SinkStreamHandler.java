/*
 * Keeps the event sink given in onListen in a public field; onCancel leaves that field as it was.
 */
package app.events;

import io.flutter.plugin.common.EventChannel;

public final class SinkStreamHandler implements EventChannel.StreamHandler {
    public EventChannel.EventSink sink;

    @Override
    public final void onCancel(Object obj) {
    }

    @Override
    public final void onListen(Object obj, EventChannel.EventSink sink) {
        this.sink = sink;
    }
}

/*
 * Sends a prepared result map to a pending Flutter call when run; wrapping the reply in a Runnable
 * lets the caller choose the thread that sends it, such as through a Handler.
 */
package app.auth;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class ResultReplier implements Runnable {

    public final MethodChannel.Result result;
    public final Map<String, Object> values;

    public ResultReplier(MethodChannel.Result result, HashMap<String, Object> values) {
        this.result = result;
        this.values = values;
    }

    @Override
    public void run() {
        result.success(values);
    }
}

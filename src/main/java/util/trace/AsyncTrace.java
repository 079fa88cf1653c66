/*
 * Starts a named asynchronous system trace section tagged with the given id.
 */
package util.trace;

import android.os.Trace;

public final class AsyncTrace {

    public static void beginTrace(int traceId, String traceName) {
        Trace.beginAsyncSection(traceName, traceId);
    }
}

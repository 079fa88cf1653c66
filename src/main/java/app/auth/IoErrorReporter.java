/*
 * Reports an IOException to a pending Flutter result when run, passing a fixed code and the
 * exception message to ErrorReporter.sendError; because it is a Runnable, any thread can run it.
 */
package app.auth;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

public final class IoErrorReporter implements Runnable {

    public final IOException error;
    public final MethodChannel.Result result;

    public IoErrorReporter(MethodChannel.Result result, IOException error) {
        this.result = result;
        this.error = error;
    }

    @Override
    public void run() {
        ErrorReporter.sendError("-999999", error.getMessage(), result);
    }

}

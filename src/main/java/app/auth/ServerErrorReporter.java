/*
 * Hands a ServerException and its pending Flutter result to ErrorReporter.sendServerError when
 * run, so a server failure can be reported from whichever thread runs this Runnable.
 */
package app.auth;

import io.flutter.plugin.common.MethodChannel;

import com.lorrinor.server.ServerException;

public final class ServerErrorReporter implements Runnable {

    public final ServerException error;
    public final MethodChannel.Result result;

    public ServerErrorReporter(MethodChannel.Result result, ServerException error) {
        this.result = result;
        this.error = error;
    }

    @Override
    public void run() {
        ErrorReporter.sendServerError(result, error);
    }

}

package app.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reply to a car transfer (Purchase?M=TransferCar): only the result code matters.
 */
public final class TransferResultParser extends ServerResponse {
    public TransferResultParser(InputStream in) throws IOException {
        super(in);
    }
}

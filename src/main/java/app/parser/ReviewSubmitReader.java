package app.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reply to a submitted review: only the result code matters.
 */
public final class ReviewSubmitReader extends ServerResponse {
    public ReviewSubmitReader(InputStream in) throws IOException {
        super(in);
    }
}

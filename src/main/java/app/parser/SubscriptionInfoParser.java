/*
 * Reads the object under the top-level key "SubscriptionInfo" and keeps only its "Type" and
 * "ExpiryTimeMillis" values. Other top-level keys are skipped, and the transaction id, renewal
 * flag and start time are read and discarded.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class SubscriptionInfoParser extends ServerResponse {
    /**
     * Stays 0 when the key or the whole object is absent or null.
     */
    public int type;

    public long expiryTimeMillis;

    public SubscriptionInfoParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readObjectField(String str) throws IOException {
        if (!"SubscriptionInfo".equals(str)) {
            skipValue();
             return;
        }
        beginObject();
        while (hasNext()) {
            String nextName = nextName();
            // A null is consumed without touching the fields, so "ExpiryTimeMillis": null leaves
            // expiryTimeMillis at 0, or at a value read earlier in the same object.
            if (peek() == JsonToken.NULL) {
                nextNull();
            } else {
                if ("TransactionId".equals(nextName)) {
                    nextLong();
                } else {
                    if ("Type".equals(nextName)) {
                        this.type = nextInt();
                    } else {
                        if ("AutoRenewal".equals(nextName)) {
                            nextBoolean();
                        } else {
                            if ("StartTimeMillis".equals(nextName)) {
                                nextLong();
                            } else {
                                if ("ExpiryTimeMillis".equals(nextName)) {
                                    this.expiryTimeMillis = nextLong();
                                } else {
                                    skipValue();
                                }
                            }
                        }
                    }
                }
            }
        }
        endObject();
    }
}

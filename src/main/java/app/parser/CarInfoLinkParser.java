/*
 * Reads the object under the top-level key "CarInfoLink" into a new CarInfoLink and keeps only its
 * address. Values under every other top-level key are skipped.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.car.CarInfoLink;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class CarInfoLinkParser extends ServerResponse {
    public CarInfoLink carInfoLink;

    public CarInfoLinkParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readObjectField(String str) throws IOException {
        // If the key never appears, carInfoLink is never assigned and stays null.
        if (!"CarInfoLink".equals(str)) {
            skipValue();
            return;
        }
        this.carInfoLink = new CarInfoLink();
        beginObject();
        while (hasNext()) {
            String nextName = nextName();
            // A null value is consumed and leaves the field unset, so "Address": null keeps the
            // link's initial address.
            if (peek() == JsonToken.NULL) {
                nextNull();
            } else {
                // car id and view count are read but not kept
                if ("CarId".equals(nextName)) {
                    nextLong();
                } else {
                    if ("Address".equals(nextName)) {
                        this.carInfoLink.address = nextString();
                    } else {
                        if ("Views".equals(nextName)) {
                            nextLong();
                        } else {
                            skipValue();
                        }
                    }
                }
            }
        }
        endObject();
    }
}

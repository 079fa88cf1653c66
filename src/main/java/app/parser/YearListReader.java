/*
 * Collects the Year value of each object in the items array into the public years list, in array
 * order, and takes a SyncToken passed to readValue.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class YearListReader extends ServerResponse{
    public ArrayList<Integer> years;

    public YearListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        years = new ArrayList<>();
        beginArray();
        while(hasNext()){
            // y starts at 0, so an object with no Year or a null Year adds 0; an array of two
            // empty objects, for example, gives [0, 0].
            int y = 0;
            beginObject();
            while(hasNext()){
                String name = nextName();
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("Year".equals(name))
                    y = nextInt();
                else
                    skipValue();
            }
            endObject();
            years.add(y);
        }
        endArray();
    }

    @Override
    public final void readValue(String name) throws IOException {
        // SyncToken is read and dropped, and any other named value is skipped whole.
        if ("SyncToken".equals(name)) nextString();
        else skipValue();
    }
}

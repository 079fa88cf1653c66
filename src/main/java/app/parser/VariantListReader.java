/*
 * Turns an array of variant objects into the public variants list of IdNameValue, keeping each Id
 * and Variant label in array order.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.IdNameValue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class VariantListReader extends ServerResponse{
    public ArrayList<IdNameValue> variants;

    public VariantListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        variants = new ArrayList<>();
        beginArray();
        while(hasNext()){
            IdNameValue info = new IdNameValue();
            beginObject();
            while(hasNext()){
                String name = nextName();
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("Id".equals(name))
                    info.id = nextInt();
                else if ("ModelId".equals(name)) {
                    // ModelId, Type and Fuel are read and dropped. Only id and label are kept, and
                    // a null or missing one stays at its default.
                    nextInt();
                }
                else if ("Variant".equals(name)) {
                    info.label = nextString();
                }
                else if ("Type".equals(name)) {
                    nextInt();
                }
                else if ("Fuel".equals(name))
                    nextInt();
                else skipValue();
            }
            endObject();
            // One entry is added per array element, even for an object with neither Id nor
            // Variant.
            variants.add(info);
        }
        endArray();
    }
}

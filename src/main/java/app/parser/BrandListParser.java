/*
 * Reads a JSON array of brand objects into IdNameItem entries, taking "Id" and "Brand" and
 * skipping all other keys.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.IdNameItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class BrandListParser extends ServerResponse {
    public ArrayList<IdNameItem> brands;

    public BrandListParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readItems() throws IOException {
        this.brands = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            ArrayList<IdNameItem> arrayList = this.brands;
            IdNameItem idNameItem = new IdNameItem();
            beginObject();
            while (hasNext()) {
                String s = nextName();
                // A null value is consumed and its field left at the default, so {"Id": null,
                // "Brand": "X"} yields an item with only the name set.
                if (peek() == JsonToken.NULL) {
                    nextNull();
                } else {
                    if ("Id".equals(s)) {
                        idNameItem.id = nextInt();
                    } else {
                        if ("Brand".equals(s)) {
                            idNameItem.name = nextString();
                        } else {
                            skipValue();
                        }
                    }
                }
            }
            endObject();
            // The item is added once its object is fully read, which keeps array order and never
            // stores a half-read brand.
            arrayList.add(idNameItem);
        }
        endArray();
    }
}

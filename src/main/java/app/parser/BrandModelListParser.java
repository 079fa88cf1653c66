/*
 * Reads a JSON array of model objects into ModelItem entries holding id, name and brand id. It
 * also overrides readValue so that a "SyncToken" value is read and dropped while any other value
 * is skipped.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.ModelItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class BrandModelListParser extends ServerResponse {
    public ArrayList<ModelItem> brandModels;

    public BrandModelListParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readItems() throws IOException {
        this.brandModels = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            ArrayList<ModelItem> arrayList = this.brandModels;
            ModelItem modelItem = new ModelItem();
            beginObject();
            while (hasNext()) {
                String s = nextName();
                // Null values are consumed without setting anything, so a model with "BrandId":
                // null keeps its initial brand id instead of failing on nextInt.
                if (peek() == JsonToken.NULL) {
                    nextNull();
                } else {
                    if ("Id".equals(s)) {
                        modelItem.id = nextInt();
                    } else {
                        if ("Model".equals(s)) {
                            modelItem.name = nextString();
                        } else {
                            if ("BrandId".equals(s)) {
                                modelItem.brandId = nextInt();
                            } else {
                                skipValue();
                            }
                        }
                    }
                }
            }
            endObject();
            arrayList.add(modelItem);
        }
        endArray();
    }

    @Override
    public final void readValue(String str) throws IOException {
        // The token is consumed with nextString rather than skipValue, and its text is not stored
        // anywhere.
        if ("SyncToken".equals(str)) {
            nextString();
        } else {
            skipValue();
        }
    }
}

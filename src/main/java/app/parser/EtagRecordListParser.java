/*
 * Reads a JSON array of records into ItemMeta entries. Each record carries an id, an etag, an
 * existence flag and an optional "Extra" object, whose string values are collected into a map.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.ItemMeta;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class EtagRecordListParser extends ServerResponse {
    public ArrayList<ItemMeta> records;

    public EtagRecordListParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readItems() throws IOException {
        this.records = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            ItemMeta itemMeta = new ItemMeta();
            beginObject();
            while (hasNext()) {
                String s = nextName();
                // Nulls are consumed and leave the field at its default, so a record with "Extra":
                // null gets no map at all.
                if (peek() == JsonToken.NULL) {
                    nextNull();
                } else {
                    if ("Id".equals(s)) {
                        itemMeta.id = nextLong();
                    } else {
                        if ("Etag".equals(s)) {
                            itemMeta.etag = nextString();
                        } else {
                            if ("Exist".equals(s)) {
                                itemMeta.exists = nextBoolean();
                            } else {
                                if ("Extra".equals(s)) {
                                    // A new map is built for each "Extra" object, and keys whose
                                    // value is null are left out: {"a": null, "b": "x"} yields a
                                    // map holding only b. Each non-null value is read with
                                    // nextString.
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    beginObject();
                                    while (hasNext()) {
                                        String extraKey = nextName();
                                        if (peek() == JsonToken.NULL) {
                                            nextNull();
                                        } else {
                                            hashMap.put(extraKey, nextString());
                                        }
                                    }
                                    endObject();
                                    // If a record repeats "Extra", the later map replaces the
                                    // earlier one.
                                    itemMeta.extra = hashMap;
                                } else {
                                    skipValue();
                                }
                            }
                        }
                    }
                }
            }
            endObject();
            // Records are added in array order, each only after its object has closed.
            this.records.add(itemMeta);
        }
        endArray();
    }
}

/*
 * Reads the MultiStatus array into RecordBase entries, one per object in array order, storing
 * Plate in name, CarId in timestamp, UUID in remark, ForSale in deleted and ReviewStatus in
 * status. Other keys are skipped, and null values leave the defaults.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.RecordBase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class SaleStatusListReader extends ServerResponse {
  public ArrayList<RecordBase> cars;

  @Override public final void readItems() throws IOException {
    // If MultiStatus is absent this is never called and cars stays null.
    cars = new ArrayList<>();
    beginArray();
    while (hasNext()) {
      RecordBase rb = new RecordBase();
      beginObject();
      while (hasNext()) {
        String name = nextName();
        if (peek() == JsonToken.NULL) {
          nextNull();
        } else if ("Plate".equals(name)) {
          rb.name = nextString();
        } else if ("CarId".equals(name)) {
          rb.timestamp = nextLong();
        } else if ("UUID".equals(name)) {
          rb.remark = nextString();
        } else if ("ForSale".equals(name)) {
          rb.deleted = nextBoolean();
        } else if ("ReviewStatus".equals(name)) {
          rb.status = nextInt();
        } else skipValue();
      } endObject();
      cars.add(rb);
    } endArray();
  }

  public SaleStatusListReader(java.io.InputStream bis) throws IOException {
    super(bis);
  }
}

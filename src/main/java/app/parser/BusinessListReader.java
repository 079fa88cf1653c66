/*
 * Reads the MultiStatus array of a reply into a list of BaseRecord values, one per object, kept in
 * array order. The key-to-field mapping matches the detail reader's scalar keys. It omits
 * Introduction, IsOpen, Contacts, Photos, Ratings, UserReview and Reviewers, which fall through to
 * skipValue.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.BaseRecord;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class BusinessListReader extends ServerResponse {
  public ArrayList<BaseRecord> businesses;

  @Override public final void readItems() throws IOException {
    // A fresh list is made on each call. If the reply lacks MultiStatus, this method never runs
    // and businesses stays null.
    businesses = new ArrayList<>();
    beginArray();
    while (hasNext()) {
      BaseRecord rb = new BaseRecord();
      beginObject();
      while (hasNext()) {
        String name = nextName();
        // Null is consumed before matching so the typed reads never meet a NULL token, and that
        // field keeps BaseRecord's default.
        if (peek() == JsonToken.NULL) {
          nextNull();
        } else if ("Id".equals(name)) {
          rb.recordId = nextLong();
        } else if ("CUID".equals(name)) {
          rb.name = nextString();
        } else if ("Name".equals(name)) {
          rb.description = nextString();
        } else if ("Branch".equals(name)) {
          rb.address = nextString();
        } else if ("Title".equals(name)) {
          rb.phone = nextString();
        } else if ("Cover".equals(name)) {
          rb.city = nextString();
        } else if ("CountryId".equals(name)) {
          rb.count =  nextInt();
        } else if ("CountyId".equals(name)) {
          rb.score =  nextInt();
        } else if ("CityId".equals(name)) {
          rb.level =  nextInt();
        } else if ("Address".equals(name)) {
          rb.label = nextString();
        } else if ("Latitude".equals(name)) {
          rb.latitude = nextDouble();
        } else if ("Longitude".equals(name)) {
          rb.longitude = nextDouble();
        } else if ("Category".equals(name)) {
          rb.rank = nextInt();
        } else if ("ViewCount".equals(name)) {
          rb.status = nextInt();
        } else if ("AvgRating".equals(name)) {
          rb.rating = nextDouble();
        } else if ("Reviews".equals(name)) {
          rb.kind = nextInt();
        } else if ("ServiceItems".equals(name)) {
          // ServiceItems arrives as an array of ints, read through the base class's readIntList.
          rb.tagIds = readIntList();
        } else skipValue();
      } endObject();
      businesses.add(rb);
    } endArray();
  }

  public BusinessListReader(java.io.InputStream bis) throws IOException {
    super(bis);
  }
}

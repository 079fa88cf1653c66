/*
 * Reads the Data object of a reply into one DetailedRecord. Scalar keys are copied into fields,
 * and nested lists are filled from Contacts, Photos, Reviewers, Ratings, ServiceItems and
 * UserReview using the base class's photo, review and int-list readers. Parsing happens while the
 * constructor runs, so business is set once construction returns.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.DetailedRecord;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class BusinessDetailReader extends ServerResponse {
  public DetailedRecord business;

  @Override public final void readData() throws IOException {
    business = new DetailedRecord();
    beginObject();
    while (hasNext()) {
      String name = nextName();
      // Nulls are consumed before matching, so the typed reads below never meet a NULL token and
      // the field keeps its default. A null array key leaves its list untouched.
      if (peek() == JsonToken.NULL) {
        nextNull();
      } else if ("Id".equals(name)) {
        business.recordId = nextLong();
      } else if ("CUID".equals(name)) {
        // Keys land in fields whose names differ from them, such as CUID into name and Name into
        // description, so keep this pairing when adding keys.
        business.name = nextString();
      } else if ("Name".equals(name)) {
        business.description = nextString();
      } else if ("Branch".equals(name)) {
        business.address = nextString();
      } else if ("Title".equals(name)) {
        business.phone = nextString();
      } else if ("Introduction".equals(name)) {
        business.token = nextString();
      } else if ("Cover".equals(name)) {
        business.city = nextString();
      } else if ("CountryId".equals(name)) {
        business.count =  nextInt();
      } else if ("CountyId".equals(name)) {
        business.score =  nextInt();
      } else if ("CityId".equals(name)) {
        business.level =  nextInt();
      } else if ("Address".equals(name)) {
        business.label = nextString();
      } else if ("Latitude".equals(name)) {
        business.latitude = nextDouble();
      } else if ("Longitude".equals(name)) {
        business.longitude = nextDouble();
      } else if ("Category".equals(name)) {
        business.rank = nextInt();
      } else if ("IsOpen".equals(name)) {
        business.flagged = nextBoolean();
      } else if ("ViewCount".equals(name)) {
        business.status = nextInt();
      } else if ("AvgRating".equals(name)) {
        business.rating = nextDouble();
      } else if ("Reviews".equals(name)) {
        business.kind = nextInt();
      } else if ("Contacts".equals(name)) {
        // Each contact object becomes a RecordOption appended to options, with URI in label and
        // Scheme in quantity. The new record's options, entries and images lists must already
        // exist, since values are only added to them.
        beginArray();
        while (hasNext()) {
          DetailedRecord.RecordOption rc = new DetailedRecord.RecordOption();
          beginObject();
          while (hasNext()) {
            String n2 = nextName();
            if (peek() == JsonToken.NULL) {
              nextNull();
            } else if ("URI".equals(n2)) {
              rc.label = nextString();
            } else if ("Scheme".equals(n2)) {
              rc.quantity = nextInt();
            } else skipValue();
          }
          endObject();
          business.options.add(rc);
        }
        endArray();
      } else if ("Photos".equals(name)) {
        beginArray();
        while (hasNext()) business.entries.add(readPhoto());
        endArray();
      } else if ("Ratings".equals(name)) {
        beginArray();
        // Entries fill counts by position from index 0, so counts must already have at least as
        // many slots as the array has items.
        for (int i = 0; hasNext(); ++i) business.counts[i] = nextInt();
        endArray();
      } else if ("UserReview".equals(name)) {
        business.owner = readReview();
      } else if ("ServiceItems".equals(name)) {
        business.tagIds = readIntList();
      } else if ("Reviewers".equals(name)) {
        beginArray();
        while (hasNext()) business.images.add(readReview());
        endArray();
      } else skipValue();
    }
    endObject();
  }

  public BusinessDetailReader(java.io.InputStream bis) throws IOException { super(bis); }
}

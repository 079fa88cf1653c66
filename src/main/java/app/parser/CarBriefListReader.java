/*
 * Streams a JSON array of car brief objects into the public briefs list, one ListingSummary per
 * object in array order, through the readItems override of ServerResponse. Each key is matched
 * against a fixed set of names. A null value is consumed and leaves that field at its default,
 * unknown keys are skipped, and several known keys are read only to move past them.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.net.ListingSummary;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class CarBriefListReader extends ServerResponse{
    public ArrayList<ListingSummary> briefs;

    public CarBriefListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        // A new list is made on each call, so an empty array leaves briefs empty rather than null.
        briefs = new ArrayList<>();
        beginArray();
        while(hasNext()){
            ListingSummary info = new ListingSummary();
            beginObject();
            while(hasNext()){
                String name = nextName();
                // This test runs after nextName, so the null being checked is this key's value;
                // continuing keeps the typed reads below from ever seeing a null.
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("CarId".equals(name))
                    info.timestamp = nextLong();
                else if ("SpecBrief".equals(name)) {
                    info.title = nextString();
                }
                else if ("YearsType".equals(name)) {
                    // YearsType is read and thrown away; Type, Transmission, CountryId and CityId
                    // are consumed the same way.
                    nextInt();
                }
                else if ("Type".equals(name)) {
                    nextInt();
                }
                else if ("Transmission".equals(name)) {
                    nextInt();
                }
                else if ("CoverURL".equals(name)) {
                    info.brand = nextString();
                }
                else if ("Price".equals(name)) {
                    info.price = nextDouble();
                }
                else if ("Odometer".equals(name)) {
                    info.year = nextInt();
                }
                else if ("Year".equals(name)) {
                    info.mileage = nextInt();
                }
                else if ("CountryId".equals(name)) {
                    nextInt();
                }
                else if ("CountyId".equals(name)) {
                    // CountyId, not CountryId, is the one kept, in views (the screens read the county there).
                    info.views = nextInt();
                }
                else if ("CityId".equals(name)) {
                    nextInt();
                }
                else if ("Review".equals(name)) {
                    info.featured = nextBoolean();
                }
                else if ("ViewCount".equals(name)) {
                    info.count = nextInt();
                }
                else skipValue();
            }
            endObject();
            briefs.add(info);
        }
        endArray();
    }
}

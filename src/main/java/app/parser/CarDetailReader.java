/*
 * Parses a response whose items array holds car detail objects into the single public detail
 * field. Flat keys fill CarDetail fields directly. Owner, Ratings, Reviewers and Economies open
 * nested objects or arrays, and each is walked to its end before the outer loop goes on. A null
 * value at any level is consumed and skipped, and unknown keys are skipped whole so the stream
 * stays aligned.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.page.CarDetail;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class CarDetailReader extends ServerResponse {
    public CarDetail detail;

    public CarDetailReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        beginArray();
        while(hasNext()){
            CarDetail info = new CarDetail();
            beginObject();
            while(hasNext()){
                String name = nextName();
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("CarInfoId".equals(name))
                    info.carInfoId = nextInt();
                else if ("Brand".equals(name)) {
                    info.brand = nextString();
                }
                else if ("Model".equals(name)) {
                    info.model = nextString();
                }
                else if ("Variant".equals(name)) {
                    info.variant = nextString();
                }
                else if ("Type".equals(name)) {
                    info.type = nextInt();
                }
                else if ("Fuel".equals(name)) {
                    info.fuel = nextInt();
                }
                else if ("Horsepower".equals(name)) {
                    // Numbers are read as double and narrowed to float, so 4.3, for example, is
                    // kept as the nearest float value; the other float fields work the same way.
                    info.horsepower = (float)nextDouble();
                }
                else if ("Displacement".equals(name)) {
                    info.displacement = (float)nextDouble();
                }
                else if ("Capacity".equals(name)) {
                    info.capacity = (float)nextDouble();
                }
                else if ("AvgRating".equals(name)) {
                    info.avgRating = (float)nextDouble();
                }
                else if ("AvgEconomy".equals(name)) {
                    info.avgEconomy = (float)nextDouble();
                }
                else if ("Reviews".equals(name))
                    info.reviewCount = nextInt();
                else if ("Owner".equals(name)){
                    // Owner is one nested object: Rid, Rating and Comment fill a CarDetailReview
                    // that becomes ownerReview, and Time is read and dropped.
                    CarDetail.CarDetailReview review = new CarDetail.CarDetailReview();
                    beginObject();
                    while (hasNext()) {
                        name = nextName();
                        // Reusing name for the inner keys does no harm, because the outer loop
                        // reads a fresh name before it tests one again.
                        if (peek() == JsonToken.NULL) { nextNull(); continue; }
                        if ("Rid".equals(name)) {
                            review.rid = nextLong();
                        }
                        else if ("Rating".equals(name)) {
                            review.rating = nextInt();
                        }
                        else if ("Comment".equals(name)) {
                            review.comment = nextString();
                        }
                        else if ("Time".equals(name)) {
                            nextString();
                        }
                        else skipValue();
                    }
                    endObject();
                    info.ownerReview = review;
                }
                else if ("Ratings".equals(name)) {
                    beginArray();
                    // Each element is read with nextInt and appended, in array order, to the
                    // ratings list held by the new CarDetail.
                    while(hasNext())
                        info.ratings.add(nextInt());
                    endArray();
                }
                else if ("Reviewers".equals(name)) {
                    beginArray();
                    while(hasNext())
                        info.reviewers.add(readReview());
                    endArray();
                }
                else if ("Economies".equals(name)) {
                    beginArray();
                    while(hasNext()){
                        // The list is fetched for each element. Entries keep array order, and a
                        // missing or null Economy or Cars leaves that CarEconomy field at its
                        // default.
                        ArrayList<CarDetail.CarEconomy> list = info.economies;
                        CarDetail.CarEconomy e = new CarDetail.CarEconomy();
                        beginObject();
                        while(hasNext()){
                            name = nextName();
                            if (peek() == JsonToken.NULL) { nextNull(); continue; }
                            if ("Economy".equals(name)){
                                e.economy = (float)nextDouble();
                            } else if("Cars".equals(name)){
                                e.cars = nextInt();
                            } else
                                skipValue();
                        }
                        endObject();
                        list.add(e);
                    }
                    endArray();
                }
                else skipValue();
            }
            endObject();
            // Assigned once per array element, so with several objects the last one wins, and an
            // empty array leaves detail unassigned by this call.
            detail = info;
        }
        endArray();
    }
}

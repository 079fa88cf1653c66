/*
 * Reads an array of model review summary objects into the public summaries list, one
 * ModelReviewSummary each, in array order. Null values are consumed and left at their defaults,
 * and unknown keys are skipped.
 */
package app.parser;

import com.google.gson.stream.JsonToken;
import com.lorrinor.util.Utility;

import app.car.ModelReviewSummary;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class CarSummaryListReader extends ServerResponse{
    public ArrayList<ModelReviewSummary> summaries;

    public CarSummaryListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        summaries = new ArrayList<>();
        beginArray();
        while(hasNext()){
            ModelReviewSummary info = new ModelReviewSummary();
            beginObject();
            while(hasNext()){
                String name = nextName();
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("CarInfoId".equals(name))
                    info.id = nextInt();
                else if ("Variant".equals(name)) {
                    info.name = nextString();
                }
                else if ("AvgRating".equals(name)) {
                    // AvgRating and AvgEconomy arrive as doubles and are narrowed to float fields.
                    info.averageRating = (float)nextDouble();
                }
                else if ("Reviews".equals(name)) {
                    info.reviewCount = nextInt();
                }
                else if ("AvgEconomy".equals(name)) {
                    info.energyRating = (float)nextDouble();
                }
                else if ("Fuel".equals(name)) {
                    info.fuelCount = nextInt();
                }
                else skipValue();
            }
            endObject();
            // Each finished summary goes through Utility.logFields before it is added; anything
            // thrown there ends readItems before the summary reaches the list.
            Utility.logFields(info);
            summaries.add(info);
        }
        endArray();
    }
}

/*
 * Reads a JSON array of per-model rating objects into VehicleSummary entries holding id, model
 * name, average rating and review count. Unknown keys are skipped.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.car.VehicleSummary;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ModelRatingListParser extends ServerResponse {
    public ArrayList<VehicleSummary> modelRatings;

    public ModelRatingListParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readItems() throws IOException {
        this.modelRatings = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            ArrayList<VehicleSummary> arrayList = this.modelRatings;
            VehicleSummary vehicleSummary = new VehicleSummary();
            beginObject();
            while (hasNext()) {
                String s = nextName();
                // A null value is consumed and the field left at its default, so a model with
                // "AvgRating": null keeps its initial rating instead of failing on nextDouble.
                if (peek() == JsonToken.NULL) {
                    nextNull();
                } else {
                    if ("Id".equals(s)) {
                        vehicleSummary.id = nextInt();
                    } else {
                        if ("Model".equals(s)) {
                            vehicleSummary.name = nextString();
                        } else {
                            if ("AvgRating".equals(s)) {
                                // The rating is read as a double and narrowed to float. "Reviews"
                                // must be an integer, so 3.5 would be rejected by nextInt.
                                vehicleSummary.averageRating = (float) nextDouble();
                            } else {
                                if ("Reviews".equals(s)) {
                                    vehicleSummary.reviewCount = nextInt();
                                } else {
                                    skipValue();
                                }
                            }
                        }
                    }
                }
            }
            endObject();
            arrayList.add(vehicleSummary);
        }
        endArray();
    }
}

/*
 * Reads a JSON array of car objects into CarInfo records. readItems walks the array and hands each
 * element to readCarInfo, which maps known keys onto fields and skips the rest. readCarInfo is
 * public and can also read a single car object on its own, provided the reader is positioned at
 * that object's opening brace. Unlike the other parsers here, this class is not final.
 */
package app.parser;

import com.google.gson.stream.JsonToken;
import com.lorrinor.database.datasets.CarInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CarInfoListParser extends ServerResponse {
    public ArrayList<CarInfo> carInfos;

    public CarInfoListParser(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    public final void readItems() throws IOException {
        // The list is rebuilt on each call, and an empty array yields an empty list.
        this.carInfos = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            // Cars are appended in the order they appear in the array.
            this.carInfos.add(readCarInfo());
        }
        endArray();
    }

    public final CarInfo readCarInfo() throws IOException {
        // A fresh CarInfo is made for each object, so keys missing from the JSON leave that car's
        // fields at their initial values rather than values carried over from a previous car.
        CarInfo carInfo = new CarInfo();
        beginObject();
        while (hasNext()) {
            // a null value for any key is skipped so the field keeps its default
            String nextName = nextName();
            // skipValue consumes the null token; without this step the typed readers below would
            // meet a null where they expect a string or number.
            if (peek() == JsonToken.NULL) {
                skipValue();
                continue;
            }
            if ("Etag".equals(nextName)) {
                carInfo.etag = nextString();
            } else {
                if ("Id".equals(nextName)) {
                    carInfo.id = nextInt();
                } else {
                    if ("Brand".equals(nextName)) {
                        carInfo.brand = nextString();
                    } else {
                        if ("Model".equals(nextName)) {
                            carInfo.model = nextString();
                        } else {
                            if ("Variant".equals(nextName)) {
                                carInfo.variant = nextString();
                            } else {
                                if ("Type".equals(nextName)) {
                                    carInfo.type = nextInt();
                                } else {
                                    if ("Fuel".equals(nextName)) {
                                        carInfo.fuel = nextInt();
                                    } else {
                                        if ("Year".equals(nextName)) {
                                            carInfo.year = nextInt();
                                        } else {
                                            if ("Displacement".equals(nextName)) {
                                                // Displacement, fuel capacity, horsepower and
                                                // average rating are read as double and narrowed to
                                                // float, which keeps only about seven significant
                                                // digits. For example, a double 0.1 becomes 0.1f,
                                                // which reads back as 0.10000000149011612.
                                                carInfo.displacement = (float) nextDouble();
                                            } else {
                                                if ("FuelCapacity".equals(nextName)) {
                                                    carInfo.fuelCapacity = (float) nextDouble();
                                                } else {
                                                    if ("Horsepower".equals(nextName)) {
                                                        carInfo.horsepower = (float) nextDouble();
                                                    } else {
                                                        if ("Comment".equals(nextName)) {
                                                            if (peek() != JsonToken.NULL) {
                                                                carInfo.comment = nextString();
                                                            } else {
                                                                skipValue();
                                                            }
                                                        } else {
                                                            if ("AvgReviewRating".equals(nextName)) {
                                                                carInfo.avgRating = (float) nextDouble();
                                                            } else if ("Locale".equals(nextName)) {
                                                                carInfo.locale = nextString();
                                                            } else {
                                                                skipValue();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // endObject closes the car object, so the next hasNext in readItems sees the following
        // array element.
        endObject();
        return carInfo;
    }
}

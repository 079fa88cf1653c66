/*
 * Parses a list of groups, each with a Title, a Type and an Items array, into the public groups
 * list. Each group starts as a plain TypeInfo. When Items is met, the type read so far picks the
 * item shape, and hit is replaced by a CarGroupWithItems or a BrandPage built from it, which is
 * the object that ends up in the list. A group without Items stays a plain TypeInfo. Nulls are
 * consumed and left at their defaults, and unknown keys are skipped.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.car.BrandSummary;
import app.car.TypeInfo;
import app.car.VehicleReview;
import app.page.BrandPage;
import app.page.CarGroupWithItems;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class CarGroupListReader extends ServerResponse {
    public ArrayList<TypeInfo> groups;

    public CarGroupListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        groups = new ArrayList<>();
        beginArray();
        while(hasNext()) {
            TypeInfo hit = new TypeInfo();
            beginObject();
            while (hasNext()) {
                String name = nextName();
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                // Keys read after the swap, such as a Title placed after Items, are written to the
                // replacement object, since hit then points to it.
                if ("Title".equals(name))
                    hit.name = nextString();
                else if ("Type".equals(name)) {
                    hit.type = nextInt();
                }
                else if ("Items".equals(name)) {
                    // A negative type holds car items, any other type holds brand items
                    if (hit.type < 0){
                        CarGroupWithItems item = new CarGroupWithItems(hit);
                        // hit is swapped before the items are read, so the group added at the end
                        // is the wrapper that holds them.
                        hit = item;
                        beginArray();
                        while(hasNext()){
                            VehicleReview ri = new VehicleReview();
                            beginObject();
                            while(hasNext()){
                                name = nextName();
                                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                                if ("CarInfoId".equals(name)){
                                    ri.vehicleId = nextInt();
                                }else if ("Fuel".equals(name)){
                                    ri.fuelType = nextInt();
                                } else if ("Brand".equals(name)){
                                    ri.brandCode = nextString();
                                } else if ("Model".equals(name)){
                                    ri.model = nextString();
                                } else if ("Variant".equals(name)){
                                    ri.variant = nextString();
                                } else if ("Name".equals(name)){
                                    ri.name = nextString();
                                } else if ("AvgRating".equals(name)) {
                                    ri.rating = (float)nextDouble();
                                }else if ("AvgEconomy".equals(name)) {
                                    ri.efficiency = (float)nextDouble();
                                }else if ("Reviews".equals(name)) {
                                    ri.reviewCount = nextInt();
                                }
                                else skipValue();
                            }
                            endObject();
                            // Each car object is appended to the wrapper's items list in array
                            // order; keys it does not know are skipped.
                            item.items.add(ri);
                        }
                        endArray();
                    }
                    else {
                        BrandPage item = new BrandPage(hit);
                        hit = item;
                        beginArray();
                        while(hasNext()){
                            BrandSummary v = new BrandSummary();
                            beginObject();
                            while(hasNext()){
                                name = nextName();
                                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                                if ("Id".equals(name)){
                                    v.brandId = nextInt();
                                }else if ("Brand".equals(name)){
                                    v.brandCode = nextString();
                                } else if ("AvgRating".equals(name)) {
                                    v.rating = (float)nextDouble();
                                } else
                                    skipValue();
                            }
                            endObject();
                            // Brand objects keep only Id, Brand and AvgRating, with the rating
                            // narrowed from double to float.
                            item.brands.add(v);
                        }
                        endArray();
                    }
                } else skipValue();
            }
            endObject();
            // The group is added after endObject, so the list holds whichever object hit points to
            // by then.
            groups.add(hit);
        }
        endArray();
    }
}

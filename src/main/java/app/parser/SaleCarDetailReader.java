/*
 * Walks one car detail object key by key with the inherited streaming calls and fills a
 * CarSpecData from it. Plain keys go straight to fields; Address, Records, FuelData and Owner are
 * nested objects read into helper objects or counters, and YearlyFuelEconomy, ComponentLifes,
 * Photos and Equips are arrays read element by element. Several server keys land in fields whose
 * names describe something else, so each branch's pairing is the rule to keep. Every nested loop
 * follows one pattern: read the name, drop a null, match known names, skip the rest, then close
 * the object.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.account.ServiceReminder;
import app.net.CarSpecData;
import app.net.CarSpecData.Attachment;
import app.net.CarSpecData.Coordinate3D;
import app.net.ImageAttachment;
import app.net.Order;
import app.net.Order.OrderLine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads one car detail object into car. Each readData call creates a new CarSpecData.
 */
public class SaleCarDetailReader extends CarInfoListParser
{
    /**
     * Null until readData first runs; a caller holding an earlier result keeps it, since readData
     * assigns a new object instead of clearing this one.
     */
    public CarSpecData car;

    public SaleCarDetailReader(InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public void readData()
        throws IOException
    {
        // Assigned before any reading, so if the stream throws part way the partly filled object
        // is what car holds.
        car = new CarSpecData();

        // The value must be an object; the loop runs until its closing brace, which endObject at
        // the end consumes.
        beginObject();
        while (hasNext()) 
        {
            // Keys are matched by exact, case-sensitive comparison, and a repeated scalar key
            // overwrites the earlier value.
            String name = nextName();
            // A null value is consumed before any typed read, so the field keeps its default and
            // the stream moves on to the next key.
            if (peek() == JsonToken.NULL) {
                nextNull();
                continue;
            }
            if ("Plate".equals(name)) {
                car.plate = nextString();
                continue;
            }
            if ("Odometer".equals(name)) {
                car.odometer = nextInt();
                continue;
            }
            if ("CarId".equals(name)) {
                // CarId is the only top-level number read as a long.
                car.carId = nextLong();
                continue;
            }
            if ("Favorite".equals(name)) {
                car.favorite = nextBoolean();
                continue;
            }
            if ("Transmission".equals(name)) {
                car.transmission = nextInt(); 
                continue;
            }
            if ("Ridership".equals(name)) {
                car.ridership = nextInt();
                continue;
            }
            if ("ColorId".equals(name)) {
                // ColorId and Color are separate keys: the number goes to colorId and the text to
                // color.
                car.colorId = nextInt();
                continue;
            }
            if ("Color".equals(name)) {
                car.color = nextString();
                continue;
            }
            if ("Title".equals(name)) {
                car.title = nextString();
                continue;
            }
            if ("Feature".equals(name)) {
                car.feature = nextString();
                continue;
            }
            if ("VIN".equals(name)) {
                car.vin = nextString();
                continue;
            }
            if ("EngineNumber".equals(name)) {
                car.engineNumber = nextString();
                continue;
            }
            if ("Price".equals(name)) {
                // Price is kept as a full double, unlike the FuelData values.
                car.price = nextDouble();
                continue;
            }
            
            if ("ForSale".equals(name)) {
                car.forSale = nextBoolean(); 
                continue;
            }
            if ("ReviewStatus".equals(name)) {
                car.reviewStatus = nextInt();
                continue;
            }
            if ("ViewCount".equals(name)) {
                car.viewCount = nextInt(); 
                continue;
            }
            if ("RegisterDate".equals(name)) {
                car.registerDate = nextString();
                continue;
            }
            if ("DateOfManufacture".equals(name)) {
                // DateOfManufacture fills manufactureDate; both dates stay plain strings with no
                // parsing.
                car.manufactureDate = nextString();
                continue;
            }
            if ("CarInfo".equals(name)) {
                // readCarInfo must consume the whole CarInfo value, since the loop goes straight
                // on to the next key.
                car.carInfo = readCarInfo();
                continue;
            }
            // Address becomes an Order, which is attached as car.owner only after its object is
            // closed. A null Address leaves owner unset. The pairings are UUID in uuid, Name in
            // title, CountryId in total, CountyId in itemCount, CityId in status and Address in
            // note.
            if ("Address".equals(name)) {

                // A new Order for each Address key, so a repeated Address replaces the earlier
                // owner.
                Order order = new Order();

                beginObject();
                while (hasNext()) 
                {
                    String name2 = nextName();
                    // Nulls inside Address are dropped the same way as at the top level, leaving
                    // the Order's defaults.
                    if (peek() == JsonToken.NULL) {
                        nextNull();
                        continue;
                    }
                    if ("UUID".equals(name2)) {
                        order.uuid = nextString();
                        continue;
                    }
                    if ("Name".equals(name2)) {
                        order.title = nextString();
                        continue;
                    }
                    if ("CountryId".equals(name2)) {
                        order.total = nextInt();
                        continue;
                    }

                    if ("CountyId".equals(name2)) {
                        order.itemCount = nextInt();
                        continue;
                    }
                    if ("CityId".equals(name2)) {
                        order.status = nextInt();
                        continue;
                       
                    }if ("Address".equals(name2)) {
                        // This nested Address key fills note; it is a different key from the
                        // top-level Address that holds this object.
                        order.note = nextString();
                        continue;
                    }
                    // Each contact becomes an OrderLine, with Scheme in quantity and Uri in
                    // productName. The lines are appended to order.lines in array order.
                    if ("Contacts".equals(name2)) {

                        // Contacts must be an array of objects; an empty array adds no lines.
                        beginArray();
                        while (hasNext()) {
                            OrderLine p = new OrderLine();
                            beginObject();
                            while (hasNext()) {
                                String name3 = nextName();
                                if (peek() == JsonToken.NULL) {
                                    nextNull();
                                    continue;
                                }
                                if ("Scheme".equals(name3)) {
                                    // Scheme and Uri are the only contact keys kept.
                                    p.quantity = nextInt();
                                    continue;
                                }
                                if ("Uri".equals(name3)) { 
                                    p.productName = nextString();
                                    continue;
                                }

                                // Other contact keys, with any nested value, are consumed here so
                                // the contact object still closes at the right brace.
                                skipValue();
                            }
                            endObject();
                            // Each contact is added even if none of its keys matched, so the
                            // number of lines added equals the array length.
                            order.lines.add(p);
                        }
                        endArray();
                        continue;
                    }

                    // Any other Address key, object or array included, is consumed whole so
                    // endObject meets the Address object's own brace.
                    skipValue();
                }
                endObject();
                car.owner = order;
                continue;
            }
            // Records holds counts only: Expenses goes to sortOrder, Cares to pageIndex, Fuels to
            // pageSize and Photos to revision. This is separate from the top-level Photos array.
            if ("Records".equals(name)) {
                // Records must be an object; a missing count leaves that field at CarSpecData's
                // default.
                beginObject();
                while (hasNext()) {
                    String name2 = nextName();
                    if (peek() == JsonToken.NULL) {
                        nextNull();
                        continue;
                    }
                    if ("Expenses".equals(name2)) {
                        car.sortOrder = nextInt();
                        continue;
                    }
                    if ("Cares".equals(name2)) {
                        car.pageIndex = nextInt();
                        continue;
                    }
                    if ("Fuels".equals(name2)) {
                        car.pageSize = nextInt();
                        continue;
                    }
                    if ("Photos".equals(name2)) {
                        car.revision = nextInt();
                        continue;
                    }

                    skipValue();
                }
                endObject();
                continue;
            }
            if ("YearlyFuelEconomy".equals(name)) {
                // Each element is one year's object; an empty array adds nothing to
                // coordinatesBySet.
                beginArray();
                while (hasNext()) {
                   
                    // Each yearly entry gets its own twelve slots, one for each array position
                    // from 0 to 11. A Max, Min or Avg array longer than twelve makes get throw
                    // IndexOutOfBoundsException. A shorter array leaves the remaining slots at
                    // their defaults.
                    ArrayList <Coordinate3D> coordinates = new ArrayList<Coordinate3D>(Arrays.asList(
                        new Coordinate3D(),
                        new Coordinate3D(),
                        new Coordinate3D(),
                        new Coordinate3D(), 
                        new Coordinate3D(), 
                        new Coordinate3D(), 
                        new Coordinate3D(),
                        new Coordinate3D(),
                        new Coordinate3D(), 
                        new Coordinate3D(), 
                        new Coordinate3D(),
                        new Coordinate3D()
                        ));
                    beginObject();
                    // This is reset for each entry so that a year cannot carry over from the
                    // previous element.
                    int datavalue = 0;
                    while (hasNext())
                    {
                        String name2 = nextName();
                        if (peek() == JsonToken.NULL)
                        {
                            nextNull();
                            continue;
                        }
                        if ("Year".equals(name2)) {
                            // Year is applied only after the object closes, so it may come before
                            // or after the Max, Min and Avg arrays.
                            datavalue = nextInt();
                            continue;
                        }
                        // By position, Max fills x, Min fills y and Avg fills z. For example,
                        // {"Year":3,"Max":[8.1,7.9],"Min":[5.2],"Avg":[6.0]} gives slot 0 = (8.1,
                        // 5.2, 6.0) and slot 1 with x 7.9, and leaves slots 2 to 11 untouched.
                        if ("Max".equals(name2)) {
                            beginArray();
                            int index = 0;
                            while (hasNext())
                            {
                                coordinates.get(index).x = nextDouble();
                                ++index;
                            }
                            endArray();
                            continue;
                        }
                        if ("Avg".equals(name2)) {
                            beginArray();
                            int index = 0;
                            while (hasNext())
                            {
                                coordinates.get(index).z = nextDouble();
                                ++index;
                            }
                            endArray();
                            continue;
                        }
                        if ("Min".equals(name2)) {
                           
                            beginArray();
                            int index = 0;
                            while (hasNext()) {
                                coordinates.get(index).y = nextDouble();
                                ++index;
                            }
                            endArray();
                            continue;
                        }
                        skipValue();
                    }
                    endObject();
                    // An entry whose Year is 0 or missing is read in full but not stored.
                    if (datavalue != 0) {
                        // The stored list always has twelve slots, however few values were read.
                        car.coordinatesBySet.put(datavalue, coordinates);
                    }
                }
                endArray();
                continue;
            }
            if ("FuelData".equals(name)) {
                // FuelData must be an object; its values go into car.transform, which this code
                // fills but does not create.
                beginObject();
                while (hasNext()) {
                    String name2 = nextName();
                    if (peek() == JsonToken.NULL) {
                        nextNull();
                        continue;
                    }
                    if ("LastEconomy".equals(name2)) {
                        // These values are narrowed to float, which keeps about seven significant
                        // digits. For example, 12.345678901 is stored as 12.345679.
                        car.transform.lastEconomy = (float) nextDouble();
                        continue;
                    }
                    if ("LastAvgCost".equals(name2)) {
                        // The same float narrowing applies to all nine FuelData values.
                        car.transform.lastAvgCost = (float) nextDouble();
                        continue;
                    }
                    if ("LastConsumption".equals(name2)) {
                       car.transform.lastConsumption = (float) nextDouble();
                        continue;
                    }
                    if ("MonthQuantity".equals(name2)) {
                       car.transform.monthQuantity = (float) nextDouble();
                        continue;
                    }
                    if ("MonthAvgCost".equals(name2)) {
                       car.transform.monthAvgCost = (float) nextDouble();
                        continue;
                    }
                    if ("MonthConsumption".equals(name2)) {
                        car.transform.monthConsumption = (float) nextDouble();
                        continue;
                    }
                    if ("Economy".equals(name2)) {
                       car.transform.economy = (float) nextDouble();
                        continue;
                    }
                    if ("AvgCost".equals(name2)) {
                        car.transform.avgCost = (float) nextDouble();
                        continue;
                    }
                    if ("Quantity".equals(name2)) {
                       car.transform.quantity = (float) nextDouble();
                        continue;
                    }
                    skipValue();
                }
                endObject();
                continue;
            }
            if ("ComponentLifes".equals(name)) {

                beginArray();
                // An empty ComponentLifes array adds nothing, and a repeated ComponentLifes key
                // appends to the same list.
                while (hasNext()) {
                    // Reminders are appended to car.priceHistory in array order.
                    ArrayList<ServiceReminder> priceHistory = car.priceHistory;
                    // A new reminder for each element, so values from one element never carry into
                    // the next.
                    ServiceReminder sn = new ServiceReminder();

                    beginObject();
                    while (hasNext()) 
                    {
                        String name2 = nextName();
                        if (peek() == JsonToken.NULL) {
                            nextNull();
                            continue;
                        }
                        // This Odometer is the reminder's distanceKm, unlike the top-level
                        // Odometer, which is stored in odometer.
                        if ("Odometer".equals(name2)) {
                            sn.distanceKm = nextInt();
                            continue;
                        }
                        if ("Date".equals(name2)) {
                            // Date is kept as the raw string in label, with no date parsing.
                            sn.label = nextString();
                            continue;
                        }
                        if ("Property".equals(name2)) {
                            sn.property = nextInt(); 
                            continue;
                        }
                        if ("Name".equals(name2)) {
                            sn.name = nextString(); 
                            continue;
                        }
                        if ("Spec".equals(name2)) {
                            sn.specification = nextString();
                            continue;
                        }
                        if ("Comment".equals(name2)) {
                            // Comment fills model, while Spec above fills specification.
                            sn.model = nextString(); 
                            continue;
                        }
                        if ("UnitPrice".equals(name2)) {
                            sn.price = nextDouble();
                            continue;
                        }
                        // Qty is narrowed to float, while UnitPrice stays a double.
                        if ("Qty".equals(name2)) {
                            sn.scale = (float)nextDouble();
                            continue;
                        }
                        if ("ValidDistance".equals(name2)) {
                            sn.validDistance = nextInt();
                            continue; }
                        if ("LifeTime".equals(name2)) {
                            sn.lifeTime =  nextInt(); 
                            continue;
                        }
                        skipValue();
                    }
                    endObject();
                    // Added even if the element had only unknown or null keys, so each array
                    // element gives one reminder.
                    priceHistory.add(sn);
                }
                endArray();
                continue;
            }
            if ("Photos".equals(name)) {
                // Photos must be an array; a repeated Photos key appends to car.images rather than
                // replacing it.
                beginArray();
                while (hasNext()) {
                    // readPhoto must consume exactly one array element. Each result is appended to
                    // car.images in order.
                    ImageAttachment photo = readPhoto();
                    car.images.add(photo);
                }
                endArray();
                continue;
            }

            if ("Equips".equals(name)) {
                beginArray();
                while (hasNext()) {
                    // Each element must be an integer. The values are appended to car.tags in
                    // order.
                    int level = nextInt();
                    car.tags.add(level);
                }
                endArray();
                continue;
            }

            // Owner becomes an Attachment in car.summary, with Id in createdTime, Experience in
            // width, Reputation in height, Avator in mimeType and Nickname in fileName. A null
            // Owner leaves summary unset.
            if ("Owner".equals(name)) {
                // A new Attachment for each Owner key, so a repeated Owner replaces summary.
                Attachment owner = new Attachment();
                beginObject();
                while (hasNext()) {
                    String name2 = nextName();
                    // Nulls inside Owner leave the Attachment's defaults, and the Attachment is
                    // still stored.
                    if (peek() == JsonToken.NULL) {
                        nextNull();
                        continue;
                    }
                    if ("Id".equals(name2)) {
                        owner.createdTime = nextLong(); 
                        continue;
                    }
                    if ("Experience".equals(name2)) {
                        owner.width = nextInt(); 
                        continue;
                    }
                    if ("Reputation".equals(name2)) {
                        owner.height = nextInt();
                        continue;
                    }
                    // Matching uses the exact spelling Avator; a key spelled any other way falls
                    // through to skipValue and leaves mimeType unset.
                    if ("Avator".equals(name2)) {
                        owner.mimeType = nextString();
                        continue;
                    }
                    if ("Nickname".equals(name2)) {
                        owner.fileName = nextString(); 
                        continue;
                    }

                    skipValue();
                }
                endObject();

                car.summary = owner;
                continue;
            }
            // Unknown top-level keys are skipped together with their whole value.
            skipValue();
        }
        // Consumes the car object's closing brace, leaving the stream just after it for whatever
        // the caller reads next.
        endObject();
    }
}

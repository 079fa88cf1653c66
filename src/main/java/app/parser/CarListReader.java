/*
 * Fills the public cars list from the items array, one CarProperty per object in array order, and
 * takes a SyncToken passed to readValue. There is no general null test in the item loop. Only the
 * keys whose branches peek for NULL accept a null; that null is then skipped and the field stays
 * unset.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.model.CarProperty;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a car list response. Each object in the items array becomes one CarProperty, kept in array
 * order.
 */
public final class CarListReader extends ServerResponse{
    public ArrayList<CarProperty> cars;

    public CarListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        cars = new ArrayList<>();
        beginArray();
        while(hasNext()){
            CarProperty car = new CarProperty();
            beginObject();
            while(hasNext()){
                String name = nextName();
                // Most keys are read straight into their field with a typed call, so these values
                // are expected to be present and not null.
                if ("Etag".equals(name))
                    car.etag = nextString();
                else if ("Id".equals(name))
                    car.id = nextLong();
                else if ("CarInfoId".equals(name))
                    car.carInfoId = nextInt();
                else if ("Owner".equals(name))
                    car.owner = nextBoolean();
                else if ("Permission".equals(name))
                    car.permission = nextInt();
                else if ("Flag".equals(name))
                    car.flag = nextInt();
                else if ("ShareFlag".equals(name))
                    car.shareFlag = nextInt();
                else if ("Plate".equals(name))
                    car.plate = nextString();
                else if ("Nickname".equals(name)) {
                    // A null nickname is consumed by skipValue and car.nickname keeps its default.
                    // The date, IdNumber, Birthday and insurance keys below follow the same
                    // pattern.
                    if (peek() != JsonToken.NULL) car.nickname = nextString();
                    else skipValue();
                }else if ("Status".equals(name))
                    car.status = nextInt();
                else if ("Odometer".equals(name))
                    car.odometer = nextInt();
                else if ("OdometerOffset".equals(name))
                    car.odometerOffset = nextInt();
                else if ("ReserveFuelPCT".equals(name))
                    car.reserveFuelPCT = nextInt();
                else if ("AlertFuelPCT".equals(name))
                    car.alertFuelPCT = nextInt();
                else if ("FuelCapacity".equals(name))
                    car.fuelCapacity = (float)nextDouble();
                else if ("FuelCurve".equals(name)) {
                    // The curve length is not known in advance, so the values are first gathered
                    // in a list.
                    ArrayList<Double> list = new ArrayList<>();
                    beginArray();
                    while(hasNext())
                        list.add(nextDouble());
                    endArray();
                    // The array is sized to the list, so toArray fills and returns that same
                    // array; an empty FuelCurve gives a zero-length array, not null.
                    car.fuelCurve = new Double[list.size()];
                    car.fuelCurve = list.toArray(car.fuelCurve);
                } else if ("PurchaseDate".equals(name)){
                    if (peek() != JsonToken.NULL) car.purchaseDate = nextString();
                    else skipValue();
                } else if ("RegisterDate".equals(name)) {
                    if (peek() != JsonToken.NULL) car.registerDate = nextString();
                    else skipValue();
                } else if ("InspExpireDate".equals(name)) {
                    if (peek() != JsonToken.NULL) car.inspExpireDate = nextString();
                    else skipValue();
                }
                else if ("IdNumber".equals(name)) {
                    if (peek() != JsonToken.NULL) car.idNumber = nextString();
                    else skipValue();
                }
                else if ("Birthday".equals(name)) {
                    if (peek() != JsonToken.NULL) car.birthday = nextString();
                    else skipValue();
                }else if ("InsuranceCompany".equals(name)) {
                    if (peek() != JsonToken.NULL) car.insuranceCompany = nextString();
                    else skipValue();
                }else if ("InsuranceExpireDate".equals(name)) {
                    if (peek() != JsonToken.NULL) car.insuranceExpireDate = nextString();
                    else skipValue();
                }else skipValue();
            }
            endObject();
            // Each car is added after its object closes, which keeps array order.
            cars.add(car);
        }
        endArray();
    }

    /**
     * For a named value passed in by the base, SyncToken is read as a string and dropped, and any
     * other value is skipped whole so the stream stays aligned.
     */
    @Override
    public final void readValue(String name) throws IOException {
        if ("SyncToken".equals(name)) nextString();
        else skipValue();
    }
}

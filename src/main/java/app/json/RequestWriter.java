/*
 * Builds JSON request bodies in memory: the class is itself a ByteArrayOutputStream, and
 * beginRequest wraps it in a UTF-8 JsonWriter and opens the top-level object. A writer method then
 * emits one named section such as Delete, MultiPut or MultiGet, and endRequest closes the object
 * and the writer, leaving the finished bytes in the inherited buffer. writeCarInfo and
 * writePurchase only write fields, so they need a writer that is already open and positioned where
 * their output is valid.
 */
package app.json;

import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.account.FuelEntry;
import app.account.ItemGroup;
import app.billing.Purchase;
import app.model.CarProperty;
import app.model.CarItem;
import app.model.CarStatus;
import app.model.DetailedItem;

public class RequestWriter extends ByteArrayOutputStream {
    /**
     * Replaced by each beginRequest and left closed after endRequest; the buffer is never reset,
     * so a second request on the same instance is appended after the first one's bytes.
     */
    public JsonWriter writer;

    /**
     * Сериализует объект {@code ci}.
     * @param ci сериализуемый объект
     * @throws java.io.IOException произошла ошибка ввода-вывода при сериализации
     */
    public final void writeCarInfo(CarProperty ci) throws IOException {
        // Writes one complete object, so it can stand as an array element or as the value after a
        // name the caller has written; the nullable fields are written as explicit JSON null, so
        // every key is present.
        writer.beginObject();
        writer.name("CarInfoId").value(ci.carInfoId);
        writer.name("Plate").value(ci.plate);
        writer.name("Etag");
        if (ci.etag != null) writer.value(ci.etag); else writer.nullValue();
        writer.name("Id").value(ci.id);
        writer.name("Flag").value(ci.flag);
        writer.name("Nickname");
        if (ci.nickname != null) writer.value(ci.nickname); else writer.nullValue();
        writer.name("Odometer").value(ci.odometer);
        writer.name("OdometerOffset").value(ci.odometerOffset);
        writer.name("ReserveFuelPCT").value(ci.reserveFuelPCT);
        writer.name("AlertFuelPCT").value(ci.alertFuelPCT);
        writer.name("FuelCapacity").value(ci.fuelCapacity);
        writer.name("FuelCurve");
        if (ci.fuelCurve != null) {
            writer.beginArray();
            // A null element is written as JSON null; a NaN or infinite element makes Gson's
            // JsonWriter throw IllegalArgumentException unless it is lenient.
            for (Double x: ci.fuelCurve) writer.value(x);
            writer.endArray();
        } else writer.nullValue();
        writer.name("PurchaseDate");
        if (ci.purchaseDate != null) writer.value(ci.purchaseDate); else writer.nullValue();
        writer.name("RegisterDate");
        if (ci.registerDate != null) writer.value(ci.registerDate); else writer.nullValue();
        writer.name("InspExpireDate");
        if (ci.inspExpireDate != null) writer.value(ci.inspExpireDate); else writer.nullValue();
        writer.name("IdNumber");
        if (ci.idNumber != null) writer.value(ci.idNumber); else writer.nullValue();
        writer.name("Birthday");
        if (ci.birthday != null) writer.value(ci.birthday); else writer.nullValue();
        writer.name("InsuranceCompany");
        if (ci.insuranceCompany != null) writer.value(ci.insuranceCompany); else writer.nullValue();
        writer.name("InsuranceExpireDate");
        if (ci.insuranceExpireDate != null) writer.value(ci.insuranceExpireDate); else writer.nullValue();
        writer.name("ShareFlag").value(ci.shareFlag);
        writer.endObject();
    }

    /**
     * Writes bare name/value pairs without opening an object, so the caller must already be inside
     * an open object.
     */
    public final void writePurchase(Purchase p) throws IOException {
        writer.name("ProductId").value(p.productId);
        writer.name("PurchaseTime").value(p.purchaseTime);
        writer.name("DeveloperPayload").value(p.developerPayload);
        writer.name("Token").value(p.token);
        // A null or empty orderId is sent as the string "None", so OrderId is present in every
        // case.
        if (p.orderId != null && !p.orderId.isEmpty())
            writer.name("OrderId").value(p.orderId);
        else
            writer.name("OrderId").value("None");
        writer.name("AutoRenewing").value(p.autoRenewing);
    }

    /**
     * Сериализует массив {@code deleteIds}.
     * @param deleteIds массив первичных ключей
     */
    public final void writeDeleteIds(ArrayList<Long> deleteIds) {
        // Produces {"Delete":[1,2,...]}; an empty list gives an empty array.
        // UnsupportedEncodingException is caught before IOException because it is a subclass; both
        // are caught and not rethrown, so the method returns normally either way.
        try {
            beginRequest();
            beginNamedArray("Delete");
            for (Long id: deleteIds) writer.value(id);
            endArray();
            endRequest();
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * Сериализует массив {@code deleteKeys}.
     * @param deleteKeys массив ключей удаляемых записей
     */
    public final void writeDeleteKeys(String[] deleteKeys) {
        // Same shape as writeDeleteIds but with string keys; a null key is written as JSON null.
        try {
            beginRequest();
            beginNamedArray("Delete");
            for (String key : deleteKeys) writer.value(key);
            endArray();
            endRequest();
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * Closes the top-level object from beginRequest, then closes the JsonWriter, which flushes the
     * OutputStreamWriter into this stream; closing a ByteArrayOutputStream has no effect, so the
     * bytes stay readable. Gson throws IOException on close if the document is incomplete, for
     * example when a named array is still open.
     */
    public final void endRequest() throws IOException {
        writer.endObject();
        writer.close();
    }

    /**
     * Pairs with beginNamedArray.
     */
    public final void endArray() throws IOException {
        writer.endArray();
    }

    /**
     * Сериализует массив {@code statuses}.
     * @param statuses сохраняемые записи таблицы
     */
    public final void writeMultiPut(ArrayList<CarStatus> statuses) {
        // Produces {"MultiPut":[...]} with one object per status, each holding the fixed fields,
        // an Attachment array and a SubForm value.
        try {
            beginRequest();
            beginNamedArray("MultiPut");

            for (CarStatus status: statuses) {
                writer.beginObject();

                // Uses the builder-style name(...).value(...) chain; the keys and the fields
                // feeding them are kept as the server expects them.
                writer.name("Id").value(status.startTime);
                writer.name("No").value(status.kind);
                writer.name("Etag");
                if (status.place != null) writer.value(status.place); else writer.nullValue();
                writer.name("CarPropertyId").value(status.endTime);
                writer.name("Date").value(status.timestamp);
                writer.name("Odometer").value(status.score);
                writer.name("Amount").value(status.distance);
                writer.name("Type").value(status.level);
                writer.name("Payment").value(status.count);
                writer.name("Title").value(status.label);
                writer.name("Comment");
                if (status.category != null) writer.value(status.category);
                else writer.nullValue();
                writer.name("Location");
                if (status.owner != null) writer.value(status.owner);
                else writer.nullValue();
                writer.name("Attachment");
                writer.beginArray();
                for (CarItem ca: status.items) {
                    writer.beginObject();
                    writer.name("UUID").value(ca.idKey);
                    writer.name("Size").value(ca.size);
                    writer.name("MimeType").value(ca.value);
                    // Title is left out entirely when the name is null, unlike Comment and
                    // Location above, which are written as null.
                    if (ca.name != null) writer.name("Title").value(ca.name);
                    writer.endObject();
                }
                writer.endArray();
                writer.name("SubForm");
                // SubForm's shape depends on the runtime type: an ItemGroup gives an array of item
                // objects, a FuelEntry a single object, and any other status JSON null.
                if (status instanceof ItemGroup) {
                    ItemGroup group = (ItemGroup)status;
                    writer.beginArray();
                    for (DetailedItem d: group.itemList) {
                        writer.beginObject();
                        writer.name("UUID").value(d.make);
                        writer.name("Name").value(d.name);
                        writer.name("Specification").value(d.specification);
                        writer.name("Comment").value(d.model);
                        writer.name("Qty").value(d.scale);
                        writer.name("UnitPrice").value(d.price);
                        writer.name("Property").value(d.property);
                        writer.name("ValidDistance").value(d.validDistance);
                        writer.name("LifeTime").value(d.lifeTime);
                        writer.endObject();
                    }
                    writer.endArray();
                } else if (status instanceof FuelEntry) {
                    FuelEntry fuel = (FuelEntry) status;
                    writer.beginObject();
                    writer.name("UUID").value(fuel.name);
                    writer.name("FuelType").value(fuel.notes);
                    writer.name("Sop").value(fuel.startLevel);
                    writer.name("Eop").value(fuel.endLevel);
                    writer.name("Quantity").value(fuel.fuelAmount);
                    writer.name("UnitPrice").value(fuel.totalCost);
                    writer.name("AvgCost").value(fuel.averageCost);
                    writer.name("Distance").value(fuel.tripDistance);
                    writer.name("Consumption").value(fuel.fuelUsed);
                    writer.name("Economy").value(fuel.consumption);
                    writer.name("NextCarFuelUUID").value(fuel.reference);
                    writer.endObject();
                } else {
                    writer.nullValue();
                }
                writer.endObject();
            }

            endArray();
            endRequest();
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        } catch (IOException e) {
            // ошибка записи в поток, даже теоретически
            e.getMessage();
        }
    }

    /**
     * Сериализует массив {@code multiGetIds}.
     * @param multiGetIds массив первичных ключей
     */
    @SuppressWarnings("unchecked")
    public final void writeMultiGetIds(ArrayList multiGetIds) {
        // The raw list is cast to ArrayList<Long> only for the loop; an element that is not a Long
        // throws ClassCastException, which is not an IOException and so leaves this method
        // uncaught.
        try {
            beginRequest();
            beginNamedArray("MultiGet");
            for (Long id : (ArrayList<Long>)multiGetIds)
                writer.value(id);
            endArray();
            endRequest();
        } catch (IOException e) {
            // ошибка записи в поток, даже теоретически
            e.getMessage();
        }
    }

    /**
     * Сериализует массив {@code multiGetKeys}.
     * @param multiGetKeys массив ключей запрашиваемых записей
     */
    @SuppressWarnings("unchecked")
    public final void writeMultiGetKeys(ArrayList multiGetKeys) {
        // Same as writeMultiGetIds with string keys; a non-String element throws
        // ClassCastException out of the method.
        try {
            beginRequest();
            beginNamedArray("MultiGet");
            for (String key : (ArrayList<String>)multiGetKeys) {
                writer.value(key);
            }
            endArray();
            endRequest();
        } catch (IOException e) {
            // ошибка записи в поток, даже теоретически
            e.getMessage();
        }
    }

    /**
     * Every request method starts here and must finish with endRequest; characters pass through
     * the OutputStreamWriter's buffer, so the byte buffer is only complete after endRequest
     * flushes and closes.
     */
    public final void beginRequest() throws IOException {
        writer = new JsonWriter(new OutputStreamWriter(this, "UTF-8"));
        writer.beginObject();
    }

    /**
     * Valid only inside an open object, since JsonWriter.name is rejected elsewhere; close the
     * array with endArray.
     */
    public final void beginNamedArray(String name) throws IOException {
        writer.name(name);
        writer.beginArray();
    }
}

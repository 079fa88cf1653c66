/*
 * Serializes an Order as a request body of the form {"Put": {...}}, using the JSON writer that the
 * inherited beginRequest sets up and endRequest closes, so the text lands in this object's own
 * byte buffer. Order fields map onto the wire keys below, and each order line becomes one object
 * in the Contacts array.
 */
package app.json;

import java.io.IOException;

import app.net.Order;

public final class PutLocationWriter extends RequestWriter {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Сериализует объект.
     * @param order сохраняемый объект
     * @throws java.io.IOException произошла ошибка ввода-вывода при сериализации
     */
    public final void writeLocation(Order order) throws IOException {
        beginRequest();

        writer.name("Put");
        writer.beginObject();
        writer.name("UUID").value(order.uuid);
        writer.name("Name").value(order.title);
        writer.name("Address").value(order.note);
        writer.name("Primary").value(order.paid);
        writer.name("CountryId").value(order.total);
        writer.name("CountyId").value(order.itemCount);
        writer.name("CityId").value(order.status);
        writer.name("Contacts");
        writer.beginArray();
        // An order with no lines still gets the Contacts key, holding an empty array.
        for (Order.OrderLine ol : order.lines) {
            writer.beginObject();
            writer.name("Scheme").value(ol.quantity);
            writer.name("Uri").value(ol.productName);
            writer.endObject();
        }
        writer.endArray();
        writer.endObject();

        endRequest();
    }
}

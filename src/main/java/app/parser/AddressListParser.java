/*
 * Reads a JSON array of address objects into a list of Order records, one per array element. Each
 * object's "Contacts" array becomes OrderLine entries on that Order. readItems overrides a
 * ServerResponse hook and expects the reader to sit at the start of the array; the list is
 * replaced on each call.
 */
package app.parser;

import app.net.Order;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class AddressListParser extends ServerResponse {
    public ArrayList<Order> addresses;

    public AddressListParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readItems() throws IOException {
        // A fresh list is made before reading, so an empty array leaves addresses empty rather
        // than null.
        this.addresses = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            Order order = new Order();
            beginObject();
            while (hasNext()) {
                String nextName = nextName();
                // Keys are compared exactly and case-sensitively, and unknown keys are skipped
                // with their whole value. This parser has no null check, so a JSON null for a
                // string or number key goes straight to nextString or nextInt.
                if ("UUID".equals(nextName)) {
                    order.uuid = nextString();
                } else {
                    if ("Name".equals(nextName)) {
                        order.title = nextString();
                    } else {
                        if ("Address".equals(nextName)) {
                            order.note = nextString();
                        } else {
                            if ("Primary".equals(nextName)) {
                                order.paid = nextBoolean();
                            } else {
                                // "CountryId" and "CountyId" are two distinct keys that differ by
                                // one letter; they feed total and itemCount respectively.
                                if ("CountryId".equals(nextName)) {
                                    order.total = nextInt();
                                } else {
                                    if ("CountyId".equals(nextName)) {
                                        order.itemCount = nextInt();
                                    } else {
                                        if ("CityId".equals(nextName)) {
                                            order.status = nextInt();
                                        } else {
                                            // Each contact object becomes one OrderLine appended
                                            // to order.lines in array order, so that list must
                                            // already exist on a new Order.
                                            if ("Contacts".equals(nextName)) {
                                                beginArray();
                                                while (hasNext()) {
                                                    Order.OrderLine orderLine = new Order.OrderLine();
                                                    beginObject();
                                                    while (hasNext()) {
                                                        String contactName = nextName();
                                                        if ("Scheme".equals(contactName)) {
                                                            orderLine.quantity = nextInt();
                                                        } else {
                                                            if ("Uri".equals(contactName)) {
                                                                orderLine.productName = nextString();
                                                            } else {
                                                                skipValue();
                                                            }
                                                        }
                                                    }
                                                    endObject();
                                                    // The line is added only after its object is closed,
                                                    // so a parse failure partway through an object never
                                                    // adds a half-read line.
                                                    order.lines.add(orderLine);
                                                }
                                                endArray();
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
            endObject();
            this.addresses.add(order);
        }
        endArray();
    }
}

/*
 * Reads a JSON array of log entries into CarStatus objects, any of which may be swapped for a
 * richer subtype while it is being read. Plain keys map onto CarStatus fields, and an "Attachment"
 * array becomes CarItem entries. A "SubForm" value is read as an item list (ItemGroup) or a fuel
 * record (FuelEntry), depending on the "Type" read earlier in the same object. The object added to
 * fuelLogs is whichever one carStatus points to when the entry closes. getFuelLogs returns the
 * list built by the last readItems call.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.account.FuelEntry;
import app.account.ItemGroup;
import app.model.CarItem;
import app.model.CarStatus;
import app.model.DetailedItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class FuelLogListParser extends ServerResponse {
    public ArrayList<CarStatus> fuelLogs;

    public FuelLogListParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readItems() throws IOException {
        // The list is replaced on each call, and an empty array gives an empty list. Before any
        // call, fuelLogs is null.
        this.fuelLogs = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            // These key names are plain local constants. "Title", "Comment" and "UUID" are reused
            // for the entry object and its nested attachment, item and fuel objects, so they match
            // at more than one level.
            String keyEtag = "Etag";
            String keyId = "Id";
            String keyCreateTime = "CreateTime";
            String keyUpdateTime = "UpdateTime";
            String keyDate = "Date";
            String keyOdometer = "Odometer";
            String keyAmount = "Amount";
            String keyPayment = "Payment";
            String keyTitle = "Title";
            String keyComment = "Comment";
            String keyLastModifiedUser = "LastModifiedUser";
            String keyAttachment = "Attachment";
            String keyUuid = "UUID";
            String keySize = "Size";
            String keyMimeType = "MimeType";
            String keySubForm = "SubForm";
            String keySpecification = "Specification";
            String keyValidDistance = "ValidDistance";
            String keyLifeTime = "LifeTime";
            String keySop = "Sop";
            String keyEop = "Eop";
            CarStatus carStatus = new CarStatus();
            beginObject();
            // Each key is tested against the chain in order and the first match wins; unlisted
            // keys are skipped with their whole value. There is no blanket null check at this
            // level, so only Comment, Location and LastModifiedUser accept a JSON null.
            while (hasNext()) {
                String nextName = nextName();
                if (keyEtag.equals(nextName)) {
                    carStatus.place = nextString();
                } else if (keyId.equals(nextName)) {
                    carStatus.startTime = nextLong();
                } else if (keyCreateTime.equals(nextName)) {
                    carStatus.memo = nextString();
                } else if (keyUpdateTime.equals(nextName)) {
                    carStatus.title = nextString();
                } else if (keyDate.equals(nextName)) {
                    carStatus.timestamp = nextString();
                } else if (keyOdometer.equals(nextName)) {
                    carStatus.score = nextInt();
                } else if (keyAmount.equals(nextName)) {
                    carStatus.distance = nextDouble();
                } else if ("Type".equals(nextName)) {
                    carStatus.level = nextInt();
                } else if (keyPayment.equals(nextName)) {
                    carStatus.count = nextInt();
                } else if (keyTitle.equals(nextName)) {
                    carStatus.label = nextString();
                } else if (keyComment.equals(nextName)) {
                    if (peek() != JsonToken.NULL) {
                        carStatus.category = nextString();
                    } else {
                        skipValue();
                    }
                } else if ("Location".equals(nextName)) {
                    if (peek() != JsonToken.NULL) {
                        carStatus.owner = nextString();
                    } else {
                        skipValue();
                    }
                } else if (keyLastModifiedUser.equals(nextName)) {
                    if (peek() != JsonToken.NULL) {
                        carStatus.location = nextString();
                    } else {
                        skipValue();
                    }
                } else if ("CarPropertyId".equals(nextName)) {
                    carStatus.endTime = nextLong();
                } else if (keyAttachment.equals(nextName)) {
                    // Only UUID, Size, Title and MimeType are read from each attachment object.
                    // Each resulting CarItem is then set to enabled with order 0 before addItem,
                    // regardless of its content.
                    beginArray();
                    while (hasNext()) {
                        CarItem carItem = new CarItem();
                        beginObject();
                        while (hasNext()) {
                            String attachmentName = nextName();
                            if (keyUuid.equals(attachmentName)) {
                                carItem.idKey = nextString();
                            } else if (keySize.equals(attachmentName)) {
                                carItem.size = nextInt();
                            } else if (keyTitle.equals(attachmentName)) {
                                carItem.name = nextString();
                            } else if (keyMimeType.equals(attachmentName)) {
                                carItem.value = nextString();
                            } else {
                                skipValue();
                            }
                        }
                        endObject();
                        carItem.enabled = true;
                        carItem.order = 0;
                        carStatus.addItem(carItem);
                    }
                    endArray();
                } else if (keySubForm.equals(nextName)) {
                    // type 1 carries an item list, type 2 a fuel record
                    int subFormType = carStatus.level;
                    // The choice uses level as it stands when SubForm is reached. With "Type": 2
                    // earlier in the object it becomes a fuel record, with 1 an item list, and
                    // with any other value the SubForm value is skipped. If Type comes after
                    // SubForm, the decision uses whatever level held at that point.
                    if (subFormType != 1) {
                        if (subFormType == 2) {
                            // From here on carStatus names the FuelEntry built from the original
                            // entry. Keys after SubForm are set on it, and it is what reaches
                            // fuelLogs.
                            FuelEntry fuelEntry = new FuelEntry(carStatus);
                            carStatus = fuelEntry;
                            beginObject();
                            while (hasNext()) {
                                String fuelName = nextName();
                                // Inside the fuel object a null is consumed and its field left
                                // unset, unlike at the entry level.
                                if (peek() == JsonToken.NULL) {
                                    nextNull();
                                } else {
                                    if (keyUuid.equals(fuelName)) {
                                        fuelEntry.name = nextString();
                                    } else if ("FuelType".equals(fuelName)) {
                                        fuelEntry.notes = nextString();
                                    } else {
                                        if (keySop.equals(fuelName)) {
                                            fuelEntry.startLevel = nextInt();
                                        } else {
                                            if (keyEop.equals(fuelName)) {
                                                fuelEntry.endLevel = nextInt();
                                            } else {
                                                if ("Quantity".equals(fuelName)) {
                                                    // Quantity, UnitPrice, AvgCost, Consumption and
                                                    // Economy arrive as doubles and are narrowed to
                                                    // float. Distance, Sop and Eop are read as int, so a
                                                    // fractional value such as 2.5 there is rejected by
                                                    // nextInt.
                                                    fuelEntry.fuelAmount = (float) nextDouble();
                                                } else {
                                                    if ("UnitPrice".equals(fuelName)) {
                                                        fuelEntry.totalCost = (float) nextDouble();
                                                    } else {
                                                        if ("AvgCost".equals(fuelName)) {
                                                            fuelEntry.averageCost = (float) nextDouble();
                                                        } else {
                                                            if ("Distance".equals(fuelName)) {
                                                                fuelEntry.tripDistance = nextInt();
                                                            } else {
                                                                if ("Consumption".equals(fuelName)) {
                                                                    fuelEntry.fuelUsed = (float) nextDouble();
                                                                } else if ("Economy".equals(fuelName)) {
                                                                    fuelEntry.consumption = (float) nextDouble();
                                                                } else if ("NextCarFuelUUID".equals(fuelName)) {
                                                                    fuelEntry.reference = nextString();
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
                            endObject();
                        } else {
                            skipValue();
                        }
                    } else {
                        // Same replacement as in the fuel case: carStatus now names the ItemGroup,
                        // and for type 1 the SubForm value must be an array of item objects.
                        ItemGroup itemGroup = new ItemGroup(carStatus);
                        carStatus = itemGroup;
                        beginArray();
                        while (hasNext()) {
                            beginObject();
                            DetailedItem detailedItem = new DetailedItem();
                            // Each item object becomes one DetailedItem added to the group in
                            // array order. Only Specification and Comment accept null here; the
                            // other known keys must carry a value.
                            while (hasNext()) {
                                String itemName = nextName();
                                if (keyUuid.equals(itemName)) {
                                    detailedItem.make = nextString();
                                } else if ("Name".equals(itemName)) {
                                    detailedItem.name = nextString();
                                } else if (keySpecification.equals(itemName)) {
                                    if (peek() != JsonToken.NULL) {
                                        detailedItem.specification = nextString();
                                    } else {
                                        skipValue();
                                    }
                                } else if (keyComment.equals(itemName)) {
                                    if (peek() != JsonToken.NULL) {
                                        detailedItem.model = nextString();
                                    } else {
                                        skipValue();
                                    }
                                } else if ("Qty".equals(itemName)) {
                                    // Qty is narrowed to float while UnitPrice stays a double, so
                                    // the two keep different precision.
                                    detailedItem.scale = (float) nextDouble();
                                } else if ("UnitPrice".equals(itemName)) {
                                    detailedItem.price = nextDouble();
                                } else if ("Property".equals(itemName)) {
                                    detailedItem.property = nextInt();
                                } else if (keyValidDistance.equals(itemName)) {
                                    detailedItem.validDistance = nextInt();
                                } else if (keyLifeTime.equals(itemName)) {
                                    detailedItem.lifeTime = nextInt();
                                } else {
                                    skipValue();
                                }
                            }
                            endObject();
                            itemGroup.addItem(detailedItem);
                        }
                        endArray();
                    }
                } else {
                    skipValue();
                }
            }
            // endObject must close the entry before it is added, so an entry that fails partway
            // through reading is never stored.
            endObject();
            this.fuelLogs.add(carStatus);
        }
        endArray();
    }

    @Override
    public final void readValue(String str) throws IOException {
        // SyncToken is read and discarded; other top-level values are skipped.
        if ("SyncToken".equals(str)) {
            nextString();
        } else {
            skipValue();
        }
    }

    /**
     * Returns the field itself rather than a copy, so changes the caller makes to the list show up
     * in the parser.
     */
    public final ArrayList<CarStatus> getFuelLogs() {
        return this.fuelLogs;
    }
}

/*
 * Builds service component records for one vehicle category from the components XML resource, then
 * lets a vehicle's stored values overwrite them. The constructor first adds a default record. It
 * then walks the document and passes each Category whose comma-separated id list contains the
 * category to parseItems, which reads Item elements until that Category closes. Records are kept
 * in order in items and by sortKey in itemsById. refreshFromDatabase changes those same objects in
 * place through the map.
 */
package app.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lorrinor.R;

import app.database.CarDatabase;
import app.account.ServiceReminder;
import app.model.BaseRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Component items of one category, read from the components XML resource.
 */
final public class ComponentCatalog {
    public final ArrayList<BaseRecord> items;
    public final HashMap<Integer, BaseRecord> itemsById;
    public final int categoryId;
    public final Context context;

    public ComponentCatalog(Context context, int vehicleType) {
        this.categoryId = vehicleType;
        this.items = new ArrayList<>();
        this.itemsById = new HashMap<>();
        this.context = context;

        // The default record goes first in items. An Item with the same sortKey replaces it in the
        // map but not in the list, and among duplicate ids the map keeps the last one.
        final BaseRecord refresh = new BaseRecord();
        items.add(refresh);
        itemsById.put(refresh.sortKey, refresh);

        XmlResourceParser parser = context.getResources().getXml(R.xml.components);
        try {
            int event = parser.next();
            String startTag;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.START_TAG:
                        startTag = parser.getName();
                        if ("Category".equals(startTag)) {
                            String id = parser.getAttributeValue(null, "id");
                            // For example, id "1,3" with categoryId 3 splits into "1" and "3" and
                            // matches. The comparison is on exact strings, so "1, 3" would not
                            // match 3.
                            String[] temp = id.split(",");
                            if (new HashSet<String>(Arrays.asList(temp)).contains(String.valueOf(categoryId))) {
                                parseItems(parser);
                            }
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        } finally {
            parser.close();
        }
    }

    public final void parseItems(XmlResourceParser parser) throws IOException, XmlPullParserException {
        String startTag, endTag;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The name is read before the switch so that, on END_TAG, it holds the closing
            // element's name.
            endTag = parser.getName();
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    startTag = parser.getName();
                    if ("Item".equals(startTag)) {
                        BaseRecord item = new BaseRecord();
                        item.firstName = parser.getAttributeValue(null, "name");
                        // A missing or non-numeric id, distance or expire attribute throws
                        // NumberFormatException, which the constructor's catches don't handle.
                        item.sortKey = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        item.rank = Integer.parseInt(parser.getAttributeValue(null, "distance"));
                        item.revision = Integer.parseInt(parser.getAttributeValue(null, "expire"));
                        items.add(item);
                        itemsById.put(item.sortKey, item);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("Category".equals(endTag)) {
                        // Returning here hands the parser back to the constructor's loop,
                        // positioned just after this Category.
                        return;
                    }
                // Other end tags, such as Item, fall through and parsing continues.
                default:
            }
        }
    }

    /*
     * 同步會覆蓋原有的內容
     */
    public final void refreshFromDatabase(long vehicleId) {
        CarDatabase db = new CarDatabase(context);
        db.open();

        for (ServiceReminder itemCar : db.getComponents(vehicleId)) {
            // Stored components are matched by property against sortKey, and components the
            // catalog lacks are skipped.
            BaseRecord baseItem = itemsById.get(itemCar.property);
            if (baseItem == null) {
                continue;
            }
            baseItem.firstName = itemCar.name;
            baseItem.rank = itemCar.validDistance;
            baseItem.revision = itemCar.lifeTime;
            baseItem.lastName = itemCar.specification;
        }
        db.close();
    }

}

/*
 * Loads per-locale unit settings from an XML resource into a map, then answers unit queries for
 * one locale string. The constructor replaces the default locale with R.string.app_locale and
 * stores each Item element's attributes under its Locale value. The getters look up that locale
 * and return 0 when it has no entry.
 */
package app.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lorrinor.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UnitPreference implements Serializable {
    public final HashMap<String, HashMap<String, Object>> settings = new HashMap<>();
    public String locale = "zh-TW";

    public UnitPreference(Context c) {
        locale = c.getString(R.string.app_locale);
        XmlResourceParser xrp = c.getResources().getXml(R.xml.localized);
        try {
            int eType;
            String name;
            // Each Item start tag becomes one map keyed by its Locale attribute; a repeated Locale
            // replaces the earlier entry.
            while ((eType = xrp.next()) != XmlPullParser.END_DOCUMENT) {
                name = xrp.getName();
                if (eType != XmlPullParser.START_TAG) continue;
                if ("Item".equals(name)) {
                    HashMap<String, Object> localizedTags = new HashMap<>();
                    settings.put(xrp.getAttributeValue(null, "Locale"), localizedTags);
                    localizedTags.put("FuelTypes", xrp.getAttributeValue(null, "FuelTypes"));
                    // getAttributeIntValue returns the default 0 when the attribute is absent, so
                    // every entry holds an Integer for all three unit keys.
                    localizedTags.put("DistanceUnit", xrp.getAttributeIntValue(null, "DistanceUnit", 0));
                    localizedTags.put("VolumeUnit", xrp.getAttributeIntValue(null, "VolumeUnit", 0));
                    localizedTags.put("FuelEconomyType", xrp.getAttributeIntValue(null, "FuelEconomyType", 0));
                }
            }
        } catch (XmlPullParserException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        } finally {
            // The parser is closed on every path, including after an error.
            xrp.close();
        }
    }

    public final int getDistanceUnit() {
        HashMap<String, Object> result = settings.get(locale);
        // The cast unboxes the Integer stored by the constructor; FuelTypes is stored as a String
        // and none of these getters read it.
        return (result == null) ? 0 : (int) result.get("DistanceUnit");
    }

    public final int getFuelEconomyType() {
        HashMap<String, Object> result = settings.get(locale);
        return (result == null) ? 0 : (int) result.get("FuelEconomyType");
    }

    public final int getVolumeUnit() {
        HashMap<String, Object> result = settings.get(locale);
        return (result == null) ? 0 : (int) result.get("VolumeUnit");
    }
}

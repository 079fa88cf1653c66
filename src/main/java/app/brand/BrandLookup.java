package app.brand;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lorrinor.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The brands of each vehicle type from the brands XML resource: their codes (as the server sends
 * them) and the names shown for them.
 */
public final class BrandLookup {
    /** Vehicle type → brand names, in the same order as codes. */
    public final HashMap<Integer, ArrayList<String>> names = new HashMap<>();
    /** Vehicle type → brand codes. */
    public final HashMap<Integer, ArrayList<String>> codes = new HashMap<>();
    public final HashMap<String, String> nameByCode = new HashMap<>();

    public BrandLookup(Context context) {
        XmlResourceParser xrp = context.getResources().getXml(R.xml.brands);
        try {
            int eType;
            while ((eType = xrp.next()) != XmlPullParser.END_DOCUMENT) {
                if (eType != XmlPullParser.START_TAG || !"Brand".equals(xrp.getName())) continue;
                int type = xrp.getAttributeIntValue(null, "Type", 0);
                String code = xrp.getAttributeValue(null, "Code");
                String name = xrp.getAttributeValue(null, "Name");
                if (!names.containsKey(type)) {
                    names.put(type, new ArrayList<String>());
                    codes.put(type, new ArrayList<String>());
                }
                names.get(type).add(name);
                codes.get(type).add(code);
                nameByCode.put(code, name);
            }
        } catch (XmlPullParserException | IOException e) {
            e.getMessage();
        } finally {
            xrp.close();
        }
    }

    /** The shown name of a brand code; an unknown code is shown as it is. */
    public String getName(String code) {
        String name = nameByCode.get(code);
        return name != null ? name : code;
    }
}

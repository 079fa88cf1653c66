/*
 * Holds one country's counties and, in a matching list, each county's city names, read from the
 * XML resource that xmlResIdByCode maps to the country code. getByCode turns a numeric place id
 * into a code, falling back to the country string resource. It returns an instance from byCode if
 * present, else builds one without storing it. The label methods join county and city names by
 * index.
 */
package app.config;

import android.content.Context;

import app.net.Order;

import com.lorrinor.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads county and city names from an XML resource.
 */
public final class RegionList extends XmlDataSource {
    public static final HashMap<String, Integer> xmlResIdByCode = new HashMap<>();
    public static final HashMap<Integer, String> codeById = new HashMap<>();
    public static final HashMap<String, RegionList> byCode = new HashMap<>();

    static {
        xmlResIdByCode.put("TW", R.xml.city_tw);
        codeById.put(158, "TW");
    }

    // Country
    public final String countryCode;
    public int countryId = 0;
    public String countryName;
    // Counties
    final public ArrayList<String> counties = new ArrayList<>();
    // Cities
    final public ArrayList<ArrayList<String>> cities = new ArrayList<>();

    public static RegionList getByCode(int placeId, Context context) {
        String code = codeById.get(placeId);
        if (code == null) {
            code = context.getString(R.string.country);
        }
        RegionList regionList = byCode.get(code);
        return regionList == null ? new RegionList(context, code) : regionList;
    }

    public RegionList(Context context) {
        this(context, context.getString(R.string.country));
    }

    public RegionList(Context context, String region) {
        countryCode = region;
        load(context);
    }

    @Override
    public final int getXmlResourceId() {
        Integer id = xmlResIdByCode.get(countryCode);
        // An unmapped country code yields 0 rather than a resource id.
        return id == null ? 0 : id;
    }

    @Override
    public final void parse(XmlNode node) {
        final HashMap<String, String> attributes = node.attributes;
        // A missing or non-numeric id attribute throws NumberFormatException.
        countryId = Integer.valueOf(attributes.get("id"));
        countryName = attributes.get("name");

        HashMap<String, String> attr;

        final ArrayList<XmlNode> countries = (node.children).get("County");
        for (XmlNode countryNode : countries) {
            final ArrayList<String> citiesOfCountry = new ArrayList<>();
            String countyName = countryNode.attributes.get("name");
            counties.add(countyName);

            final ArrayList<XmlNode> children = countryNode.children.get("City");
            for (XmlNode cityNode : children) {
                attr = cityNode.attributes;
                citiesOfCountry.add(attr.get("name"));
            }
            // Cities are appended in the same order as counties, so cities.get(i) belongs to
            // counties.get(i).
            cities.add(citiesOfCountry);
        }
    }

    public final String getCounty(int index) {
        return counties.get(index);
    }

    // Order stores county and city as 1-based indexes.
    public final String getAddress(Order order) {
        // A null order yields only the country name.
        if (order == null) {
            return countryName;
        }
        // For example, itemCount 2 and status 3 give county index 1 and city index 2. The result
        // is county name, city name and note joined with no separator.
        int county = order.itemCount - 1;
        int city = order.status - 1;
        return (new StringBuilder(getCounty(county))).append(cities.get(county).get(city)).append(order.note).toString();
    }

    public final String getRegionLabel(int county, int region) {
        // Unlike getAddress, these indexes are already 0-based.
        return new StringBuilder(getCounty(county)).append(cities.get(county).get(region)).toString();
    }

    public final String getCityLabel(int county, int city, String suffix) {
        StringBuilder sb = new StringBuilder(getCounty(county));
        return app.util.Helpers.appendTwo(sb, cities.get(county).get(city), suffix);
    }

}

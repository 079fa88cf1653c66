/*
 * Reads and writes typed settings through the content provider at contentUri. Each key becomes a
 * URI path made of the key and a type segment: string, long, bool, int, bytes or containsKey.
 * Writes go through update with ContentValues holding the key. Reads query that URI and take
 * column 0 of the first row, or fall back to a default when there is no row. On top of these, it
 * stores the user account as UTF-8 JSON bytes, checks a 24-hour window after ads are closed, and
 * picks one gas price record from stored JSON.
 */
package app.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.account.UserAccount;
import app.parser.StationPriceReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigClient {
    public static final Uri contentUri = Uri.parse("content://com.lorrinor.configure");
    public static ConfigClient instance;

    public final ContentResolver contentResolver;

    public ConfigClient(Context context) {
        contentResolver = context.getContentResolver();
    }

    public final void putString(String key, String value) {
        // For example, key "Token" yields contentUri/Token/string.
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("string").build();
        ContentValues values = new ContentValues();
        values.put(key, value);
        // The update count is ignored here, unlike in putBytes.
        contentResolver.update(uri, values, null, null);
    }

    public final String getString(String key) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("string").build();
        // try-with-resources closes the cursor on both the hit path and the miss path.
        try (Cursor cursor = query(uri)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public final Cursor query(Uri uri) {
        return contentResolver.query(uri, null, null, null, null);
    }

    /**
     * defValue is the value written, not a fallback.
     */
    public final void putLong(long defValue, String key) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("long").build();
        ContentValues values = new ContentValues();
        values.put(key, defValue);
        contentResolver.update(uri, values, null, null);
    }

    public final long getLong(String key) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("long").build();
        try (Cursor cursor = query(uri)) {
            // A missing row reads as 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public final void putUserInfo(UserAccount userAccount) {
        // The account makes a round trip as JSON text: toJson on write, and the String constructor
        // on read.
        putBytes("UserInfo", userAccount.toJson().getBytes(StandardCharsets.UTF_8));
    }

    public final UserAccount getUserInfo() {
        byte[] data = getBytes("UserInfo");
        // With no stored blob the method returns null, so callers can tell that no account is
        // saved.
        if (data == null) return null;
        return new UserAccount(new String(data, StandardCharsets.UTF_8));
    }

    /** Whether 24 hours have passed since the ads were closed. */
    public final boolean isAdsExpired() {
        long timeClosed = getLong("AdsCloseTimemillis");
        long now = System.currentTimeMillis();
        long duration = TimeUnit.HOURS.toMillis(24);
        // For example, if ads were closed at time T, this is true only once now passes T +
        // 86400000. A key that was never stored reads as 0, so it counts as expired right away.
        return timeClosed + duration < now;
    }

    public final boolean hasUserInfo() {
        return containsKey("UserInfo");
    }

    public final boolean containsKey(String key) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("containsKey").build();
        try (Cursor cursor = query(uri)) {
            // The provider's answer is parsed as text, so only a row reading "true" (in any letter
            // case) gives true, and no row gives false.
            return cursor.moveToFirst() && Boolean.parseBoolean(cursor.getString(0));
        }
    }

    public final boolean getBoolean(String key, boolean defValue) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("bool").build();
        try (Cursor cursor = query(uri)) {
            // The value is read back as a string and parsed, and a missing row gives defValue.
            return cursor.moveToFirst() ? Boolean.parseBoolean(cursor.getString(0)) : defValue;
        }
    }

    public final void putBoolean(String key, boolean defValue) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("bool").build();
        ContentValues values = new ContentValues();
        values.put(key, defValue);
        contentResolver.update(uri, values, null, null);
    }

    public final int getInt(int defValue, String key) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("int").build();
        try (Cursor cursor = query(uri)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : defValue;
        }
    }

    public final boolean putBytes(String key, byte[] value) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("bytes").build();
        ContentValues values = new ContentValues();
        values.put(key, value);
        // Returns true only when the provider reports at least one row updated.
        return contentResolver.update(uri, values, null, null) > 0;
    }

    public final byte[] getBytes(String key) {
        Uri uri = contentUri.buildUpon().appendPath(key).appendPath("bytes").build();
        try (Cursor cursor = query(uri)) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }


    public final void remove(String key) {
        // The delete URI has no type segment, only the key.
        Uri uri = contentUri.buildUpon().appendPath(key).build();
        contentResolver.delete(uri, null, null);
    }

    public final StationPriceReader.PriceRecord getGasPriceInfo() {
        final ArrayList<StationPriceReader.PriceRecord> multiStatus = new ArrayList<>();
        final String jsonString = getString("GasPriceInfo");
        if (jsonString != null) {
            try {
                // Expects a MultiStatus array. Each entry has Time, a PriceChange object with Gas
                // and Diesel, and a Station array whose items hold Id, Name and a Price object.
                final JSONObject root = new JSONObject(jsonString);
                final JSONArray multiStatus2 = root.getJSONArray("MultiStatus");
                JSONObject jStatus, jPriceChange, jPriceStation;
                for (int i = 0; i < multiStatus2.length(); ++i) {
                    jStatus = multiStatus2.getJSONObject(i);
                    final StationPriceReader.PriceRecord priceInfo = new StationPriceReader.PriceRecord();
                    final StationPriceReader.PriceChange priceChange = priceInfo.priceChange;
                    priceInfo.time = jStatus.getLong("Time");

                    jPriceChange = jStatus.getJSONObject("PriceChange");
                    priceChange.gas = jPriceChange.getDouble("Gas");
                    priceChange.diesel = jPriceChange.getDouble("Diesel");
                    final JSONArray jPriceStationGas = jStatus.getJSONArray("Station");
                    for (int j = 0; j < jPriceStationGas.length(); ++j) {
                        jPriceStation = jPriceStationGas.getJSONObject(j);
                        final StationPriceReader.StationEntry station = new StationPriceReader.StationEntry();
                        station.id = jPriceStation.getString("Id");
                        station.name = jPriceStation.getString("Name");
                        final JSONObject jPrice = jPriceStation.getJSONObject("Price");
                        final Iterator<String> keyIterator = jPrice.keys();
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            // Every key in Price is copied, so the fuel names come from the JSON
                            // itself.
                            station.prices.put(key, jPrice.getDouble(key));
                        }
                        priceInfo.stations.add(station);
                    }
                    multiStatus.add(priceInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final long now = System.currentTimeMillis();
        // Returns the first record, in array order, whose time has already passed. For example,
        // times [now+1h, now-1h, now-2h] return the second. It returns null when none qualify or
        // nothing is stored.
        for (StationPriceReader.PriceRecord priceInfo : multiStatus) {
            if (now > priceInfo.time) {
                return priceInfo;
            }
        }
        return null;
    }

}

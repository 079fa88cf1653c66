/*
 * Exposes a private, multi-process preferences store through URIs of the form authority/key/type:
 * the first path segment is the preference key and the last segment picks the value type. The
 * static matcher turns each type suffix into a code that query and update switch on, while delete
 * removes a key whatever its type. Byte arrays are stored as Base64 strings, encoded in update and
 * decoded in query. onCreate must run first, because it opens the shared preferences field and,
 * when the marker is missing, rebuilds the store from older data.
 */
package com.lorrinor.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import java.util.Objects;

import app.database.CarDatabase;
import app.config.ConfigClient;
import java.nio.charset.StandardCharsets;

public class ConfigureProvider extends ContentProvider {
	/**
	 * The * wildcard matches the key segment, so any key works with each suffix; a URI without a
	 * matching second segment yields NO_MATCH.
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.lorrinor.configure", "*/string", 10001);
		uriMatcher.addURI("com.lorrinor.configure", "*/int", 10002);
		uriMatcher.addURI("com.lorrinor.configure", "*/bool", 10003);
		uriMatcher.addURI("com.lorrinor.configure", "*/bytes", 10004);
		uriMatcher.addURI("com.lorrinor.configure", "*/long", 10005);
		uriMatcher.addURI("com.lorrinor.configure", "*/containsKey", 10006);
	}
	public SharedPreferences preferences = null;
	
	@Override
	public final int delete(Uri uri, String where, String[] selectionArgs) {
		// Removal ignores the type suffix, so key/int and key/string delete the same entry, and 1
		// is reported whether or not the key existed.
		String key = uri.getPathSegments().get(0);
		
		if (key == null) return 0;
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.apply();
		return 1;
	}

	@Override
	public final String getType(Uri uri) {
		return null;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public final boolean onCreate() {
		Context context = getContext();
		Objects.requireNonNull(context);
		preferences = context.getSharedPreferences("iknow99_v3", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// A stored marker that differs from this value means the store is new or in an older
		// layout, so it is wiped and refilled; later starts skip this whole block.
		if (preferences.getInt("MagicCode", 0) != 20210410) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.putInt("MagicCode", 20210410);

			// v2 to v3 upgrade
			CarDatabase database = new CarDatabase(getContext());
			database.open();
			// User info is copied from the database table and stored as Base64 of its UTF-8 bytes,
			// so it reads back through the bytes suffix.
			Cursor cursor = database.db.rawQuery("SELECT Value FROM System WHERE Key=?", new String[] { "UserInfo" });
			String userIdEncoded = null;
			if (cursor.moveToNext()) {
				userIdEncoded = cursor.getString(0);
			}
			cursor.close();
			if (userIdEncoded != null) {
				editor.putString("UserInfo", Base64.encodeToString(userIdEncoded.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
			}
			database.close();

			SharedPreferences sharedPreferences = getContext().getSharedPreferences("iknow99_v2",
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			// Without the older store's marker there is nothing more to copy, so only the marker
			// and user info are saved.
			if (sharedPreferences.getInt("MagicCode", 0) != 20151110) {
				editor.apply();
				return true;
			}

			Uri uri = ConfigClient.contentUri;

			// Absent old values fall back to these defaults; a null string default leaves that key
			// unset, since putting null removes it.
			editor.putLong("CurrentCarId", sharedPreferences.getLong("CurrentCarId", 0));
			editor.putLong("AdsCloseTimemillis", sharedPreferences.getLong("AdsCloseTimemillis", 0));
			editor.putBoolean("Introduction", sharedPreferences.getBoolean("Introduction", true));
			editor.putString("PushNotificationToken", sharedPreferences.getString("PushNotificationToken", null));
			editor.putInt("RunThisVersionCount", sharedPreferences.getInt("RunThisVersionCount", 0));
			editor.putInt("UpdateVersionCode", sharedPreferences.getInt("UpdateVersionCode", 0));
			editor.putString("NotificationTopic", sharedPreferences.getString("NotificationTopic", null));
			editor.apply();
		}
		return true;
	}
	
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String key = uri.getPathSegments().get(0);
		// The single column is named after the key; an absent key gives a cursor with that column
		// and zero rows.
		MatrixCursor cursor = new MatrixCursor(new String[] { key });
		
		if (!preferences.contains(key)) return cursor;
		
		MatrixCursor.RowBuilder row = cursor.newRow();
		switch (uriMatcher.match(uri)) {
			case 10001:
				row.add(preferences.getString(key, null));
				break;
			case 10002:
				row.add(preferences.getInt(key, 0));
				break;
			case 10003:
				row.add(preferences.getBoolean(key, false));
				break;
			case 10004:
				String base64 = preferences.getString(key, null);
				if (base64 != null) {
					row.add(Base64.decode(base64, Base64.DEFAULT));
				}
				break;
			case 10005:
				row.add(preferences.getLong(key, 0));
				break;
			case 10006:
				// Reached only when the key exists, so this always adds true; a missing key
				// returns the empty cursor above instead.
				row.add(preferences.contains(key));
				break;
		}

		return cursor;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		String key = uri.getPathSegments().get(0);
		
		if (values == null) return 0;
		
		SharedPreferences.Editor editor = preferences.edit();
		switch (uriMatcher.match(uri)) {
			case 10001:
				// The value is read from the ContentValues entry with the same key; a missing
				// entry fails on unboxing for the numeric and boolean cases, and a wrong type
				// throws ClassCastException.
				editor.putString(key, (String) values.get(key));
				editor.apply();
				break;
			case 10002:
				editor.putInt(key, (Integer) values.get(key));
				editor.apply();
				break;
			case 10003:
				editor.putBoolean(key, (Boolean) values.get(key));
				editor.apply();
				break;
			case 10004:
				editor.putString(key, Base64.encodeToString((byte[]) values.get(key), Base64.DEFAULT));
				editor.apply();
				break;
			case 10005:
				editor.putLong(key, (Long) values.get(key));
				editor.apply();
				break;
			// containsKey and unmatched URIs write nothing and return 0.
			default:
				return 0;
		}

		return 1;
	}

}

/*
 * Keeps every SDK setting in one static table. initialize fills it from a JSON string in private
 * shared preferences, loadDefaultFile adds asset defaults without overriding saved values, and
 * write stores the whole table back. Values follow readFromJSON's rules: objects become Hashtable,
 * arrays become Vector, and JSON null members are dropped. Before initialize or after destroy the
 * table is null, so getters give null or their default, and set and write do nothing.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The SDK's settings: one table of values, kept in the app's shared preferences as JSON.
 */
public class bfgSettings {

	private static final String PREFS_NAME = "bfgSettings";
	private static final String PREFS_KEY = "settings";

	private static Hashtable<String, Object> z_settings = null;

	@SuppressWarnings("unchecked")
	public static void initialize() {
		SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// An empty or unreadable saved string gives null, and so does a saved array; the check
		// below then starts an empty table.
		Object saved = readFromJSON(prefs.getString(PREFS_KEY, "{}"), null);
		z_settings = (saved instanceof Hashtable) ? (Hashtable<String, Object>) saved : new Hashtable<String, Object>();
	}

	/**
	 * Adds the values of a JSON file shipped in assets for the keys not set yet.
	 */
	@SuppressWarnings("unchecked")
	public static void loadDefaultFile(String fileName) {
		try {
			InputStream in = bfgManager.getBaseContext().getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			Object defaults = readFromJSON(out.toString("UTF-8"), null);
			// Defaults loaded before initialize are dropped. Keys already set, whether from
			// preferences or an earlier default file, keep their values.
			if (defaults instanceof Hashtable && z_settings != null) {
				Hashtable<String, Object> table = (Hashtable<String, Object>) defaults;
				for (String key : table.keySet()) {
					if (!z_settings.containsKey(key)) {
						z_settings.put(key, table.get(key));
					}
				}
			}
		} catch (IOException e) {
			// no default file
		}
	}

	public static Object get(String key) {
		return (z_settings == null) ? null : z_settings.get(key);
	}

	public static String getString(String key, String defaultValue) {
		Object value = get(key);
		return (value == null) ? defaultValue : value.toString();
	}

	public static int getInteger(String key, int defaultValue) {
		// This is a narrowing cast, so a stored long beyond int range wraps: 4294967297 gives 1.
		return (int) getLong(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value != null) {
			try {
				// Numbers stored as strings are parsed, so " 42 " gives 42. A decimal string such
				// as "1.5" fails and gives the default, while a stored Double 1.5 gives 1.
				return Long.parseLong(value.toString().trim());
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return defaultValue;
	}

	public static void set(String key, Object value) {
		if (z_settings != null) {
			// Hashtable rejects null values, so a null value removes the key instead.
			if (value == null) {
				z_settings.remove(key);
			} else {
				z_settings.put(key, value);
			}
		}
	}

	public static void write() {
		if (z_settings != null) {
			SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// commit saves synchronously on the calling thread.
			prefs.edit().putString(PREFS_KEY, new JSONObject(z_settings).toString()).commit();
		}
	}

	public static void destroy() {
		z_settings = null;
	}

	/**
	 * Parses a JSON object or array: objects become Hashtable, arrays Vector, nested too. Returns
	 * defaultValue for any other text.
	 */
	public static Object readFromJSON(String json, Object defaultValue) {
		try {
			// nextValue reads only the first value, so any text after it is ignored. A lone string
			// or number falls through to defaultValue.
			Object value = new JSONTokener(json).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return fromJSON(value);
			}
		} catch (JSONException e) {
			// not JSON
		}
		return defaultValue;
	}

	private static Object fromJSON(Object json) throws JSONException {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = fromJSON(object.get(key));
				// JSON null members are left out of the table, since Hashtable cannot hold null;
				// inside arrays they stay as null entries.
				if (value != null) {
					table.put(key, value);
				}
			}
			return table;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			Vector<Object> vector = new Vector<Object>();
			for (int i = 0; i < array.length(); i++) {
				vector.add(fromJSON(array.get(i)));
			}
			return vector;
		}
		return (json == JSONObject.NULL) ? null : json;
	}
}

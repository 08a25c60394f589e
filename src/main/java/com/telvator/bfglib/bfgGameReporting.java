/*
 * Lazily created singleton that turns one custom event into a JSON object, adds the device id and
 * the stored session id, and hands the text to bfgReporting.postJSON.
 */
package com.telvator.bfglib;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Sends the game's own analytics events to the reporting service.
 */
public class bfgGameReporting {

	private static final String TAG = "bfgGameReporting";

	private static bfgGameReporting z_sharedInstance = null;

	public static bfgGameReporting sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgGameReporting();
		}
		return z_sharedInstance;
	}

	/**
	 * POSTs the event (name, its two values, its three details and the extra details) to
	 * VAR_SERVER/3/event.php.
	 */
	public void logCustomEvent(String name, int value1, int value2, String detail1, String detail2, String detail3,
			Hashtable<String, Object> extraDetails) {
		JSONObject event = new JSONObject();
		try {
			event.put("name", name);
			event.put("value1", value1);
			event.put("value2", value2);
			// The three details go into one array in the order given.
			event.put("details", new JSONArray().put(detail1).put(detail2).put(detail3));
			// A missing map becomes an empty object, so "extra" is always present.
			event.put("extra", (extraDetails == null) ? new JSONObject() : new JSONObject(extraDetails));
			// A null device id is sent as an empty string, the same way a missing session id is.
			event.put("udid", (bfgUtils.bfgUDID() == null) ? "" : bfgUtils.bfgUDID());
			event.put("session_id", bfgSettings.getString("session_id", ""));
		} catch (JSONException e) {
			// If any field can't be built, the event is dropped rather than sent.
			Log.e(TAG, "event not built", e);
			return;
		}
		bfgReporting.postJSON("/3/event.php", event.toString());
	}
}

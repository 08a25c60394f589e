/*
 * Buffers one session's logged data and events in a shared instance. endLogSession packs them,
 * with the session, device and app ids, into one JSON report and posts it on a background thread.
 * sharedInstance gives null until initialize has run. beginLogSession empties the buffers, so
 * anything logged before it is dropped.
 */
package com.telvator.bfglib;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects what a session logs (data by id and events by name) and sends it to the reporting
 * service when the session ends.
 */
public class bfgReporting {

	private static final String TAG = "bfgReporting";

	private static bfgReporting z_sharedInstance = null;

	private Hashtable<String, Object> sessionData = new Hashtable<String, Object>();
	private Vector<String> sessionEvents = new Vector<String>();

	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgReporting();
		}
	}

	public static void destroy() {
		z_sharedInstance = null;
	}

	public static bfgReporting sharedInstance() {
		return z_sharedInstance;
	}

	public void beginLogSession() {
		sessionData.clear();
		sessionEvents.clear();
	}

	public void logData(int id, String value) {
		sessionData.put(String.valueOf(id), value);
	}

	public void logDataIncrement(int id) {
		Object count = sessionData.get(String.valueOf(id));
		// A missing id, or one holding a string from logData, starts the counter at 1; two
		// increments on an unset id leave Integer 2.
		sessionData.put(String.valueOf(id), (count instanceof Integer) ? (Integer) count + 1 : 1);
	}

	public void logEvent(String name) {
		sessionEvents.add(name);
	}

	/**
	 * Sends the session's data and events to VAR_SERVER/3/report.php and clears them.
	 */
	public void endLogSession() {
		JSONObject report = new JSONObject();
		try {
			// The settings are read when the report is sent, so unset keys give empty strings
			// rather than nulls.
			report.put("session_id", bfgSettings.getString("session_id", ""));
			report.put("udid", (bfgUtils.bfgUDID() == null) ? "" : bfgUtils.bfgUDID());
			report.put("app_id", bfgSettings.getString("app_id", ""));
			report.put("data", new JSONObject(sessionData));
			report.put("events", new JSONArray(sessionEvents));
		} catch (JSONException e) {
			Log.e(TAG, "report not built", e);
			return;
		}
		// The buffers are cleared only once the report is built; a JSONException returns early and
		// leaves them intact.
		sessionData.clear();
		sessionEvents.clear();
		postJSON("/3/report.php", report.toString());
	}

	/**
	 * POSTs the JSON text to the path of the mobile_service server, on a thread of its own.
	 */
	static void postJSON(String path, final String json) {
		// The server comes from the mobile_service setting, or the built-in host when it is unset;
		// path is appended as is, so it must start with '/'.
		final String url = bfgSettings.getString("mobile_service", "https://sdkservices.telvator.com") + path;
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection http = null;
				try {
					http = (HttpURLConnection) new URL(url).openConnection();
					http.setRequestMethod("POST");
					http.setDoOutput(true);
					http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = http.getOutputStream();
					out.write(json.getBytes("UTF-8"));
					out.close();
					// This waits for the server's reply, but the code it returns is not checked;
					// any IOException is only logged.
					http.getResponseCode();
				} catch (IOException e) {
					Log.e(TAG, "not sent to " + url, e);
				} finally {
					if (http != null) {
						http.disconnect();
					}
				}
			}
		}).start();
	}
}

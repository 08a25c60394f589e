package com.telvator.bfglib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * One entry of the weekly specials: the deal's name, its URL and the dates it runs between.
 */
public class bfgpromodashboardWeeklyDeal {
	
	// Dates of the weekly specials, e.g. "2014-03-01 00:00:00"
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public String url;
	public String symbolicname;
	public Date start;
	public Date end;
	
	/**
	 * symbolicname comes from the key, not the dictionary. A missing "url" leaves url null, and a
	 * non-String "url" throws ClassCastException.
	 */
	public void initFromDictionary(Hashtable<String,Object> dictionary, String key) {
		symbolicname = key;
		url = (String)dictionary.get("url");
		start = parseDate(dictionary.get("start"));
		end = parseDate(dictionary.get("end"));
	}
	
	/**
	 * Returns null for a missing or unparseable value, so start and end may be null. Each call
	 * makes a new SimpleDateFormat because instances are not safe to share between threads.
	 * Parsing uses the device's default time zone.
	 */
	private static Date parseDate(Object value) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			return format.parse(value.toString());
		} catch (ParseException e) {
			return null;
		}
	}
}

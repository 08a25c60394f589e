package com.telvator.bfglib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Localized strings, read from .bfgstrings files (key=value lines) and looked up as
 * "<file base name>/<key>".
 */
public class bfgStrings {

	/**
	 * Keyed by file name without its last extension; a later file with the same base name replaces
	 * the earlier one.
	 */
	private static Hashtable<String, Properties> z_stringFiles = new Hashtable<String, Properties>();

	public static void loadStringFile(String fileName, ZipLoaderVM zipFile) {
		byte[] data = (zipFile == null) ? null : zipFile.getFile(fileName);
		if (data == null) {
			return;
		}
		Properties strings = new Properties();
		try {
			strings.load(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
		} catch (IOException e) {
			return;
		}
		int dot = fileName.lastIndexOf('.');
		z_stringFiles.put((dot > 0) ? fileName.substring(0, dot) : fileName, strings);
	}

	/**
	 * A key that is not found is given back as it was asked for.
	 */
	public static String stringFromKey(String key) {
		int slash = key.indexOf('/');
		// The file part ends at the first slash, so the rest of the key may hold slashes. A key
		// starting with a slash is not looked up.
		if (slash > 0) {
			Properties strings = z_stringFiles.get(key.substring(0, slash));
			if (strings != null) {
				String value = strings.getProperty(key.substring(slash + 1));
				if (value != null) {
					return value;
				}
			}
		}
		return key;
	}

	public static void releaseStringFile(String name) {
		z_stringFiles.remove(name);
	}

	public static void destroy() {
		z_stringFiles.clear();
	}
}

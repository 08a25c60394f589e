package com.telvator.bfglib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the SDK: device and screen facts, URLs, dates, prices and zip images.
 */
public class bfgUtils {

	/**
	 * Shared by isDateEnabled and standardizedLocalTime, so a time from one parses in the other.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static bfgUtils z_sharedInstance = null;

	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgUtils();
		}
	}

	public static void destroy() {
		z_sharedInstance = null;
	}

	public static bfgUtils sharedInstance() {
		return z_sharedInstance;
	}

	/**
	 * 0 small, 1 normal, 2 large and 3 extra large screens.
	 */
	public int getScreenResolutionType() {
		int size = bfgManager.getBaseContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// Any size not listed, undefined included, counts as normal.
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return 0;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return 2;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return 3;
		default:
			return 1;
		}
	}

	public boolean isLandscape() {
		return getDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getDeviceOrientation() {
		return bfgManager.getBaseContext().getResources().getConfiguration().orientation;
	}

	public static boolean hasMinimumResolution(int resolutionType) {
		// initialize() must have run: sharedInstance() is null before it and after destroy().
		return sharedInstance().getScreenResolutionType() >= resolutionType;
	}

	/**
	 * The device's id once bfgUDIDManager has made or loaded it, else null.
	 */
	public static String bfgUDID() {
		return bfgSettings.getString("udid", null);
	}

	/**
	 * Copies a file shipped in the app's assets to its files folder and returns the copy's path,
	 * or null when the asset cannot be read.
	 */
	public static String fullPathFromBundle(String fileName) {
		Context context = bfgManager.getBaseContext();
		// An existing copy is overwritten on each call.
		File file = new File(context.getFilesDir(), fileName);
		try {
			InputStream in = context.getAssets().open(fileName);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}

	public static String lastPartOfBundleIdentifier() {
		String packageName = bfgManager.getBaseContext().getPackageName();
		// E.g. "a.b.mygame" gives "mygame"; a name with no dot is returned whole.
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	/**
	 * True from begin on and, when end is given, until end. Dates read "yyyy-MM-dd HH:mm:ss" in
	 * the device's time zone; a date that cannot be read gives false.
	 */
	public static boolean isDateEnabled(String begin, String end) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Date now = new Date();
		try {
			// begin is inclusive and end exclusive; a null bound is not checked.
			if (begin != null && now.before(format.parse(begin))) {
				return false;
			}
			if (end != null && !now.before(format.parse(end))) {
				return false;
			}
		} catch (ParseException e) {
			return false;
		}
		return true;
	}

	public static String standardizedLocalTime() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String fileName) {
		byte[] data = (zipFile == null) ? null : zipFile.getFile(fileName);
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * A nine-patch when the image carries its chunk, else the image scaled as it is.
	 */
	public static Drawable loadNinePatchFromZip(ZipLoaderVM zipFile, String fileName) {
		Bitmap bitmap = loadImageFromZipFile(zipFile, fileName);
		if (bitmap == null) {
			return null;
		}
		// Decoding keeps a chunk only for a PNG compiled as a nine-patch; other images are
		// stretched whole.
		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
			return new NinePatchDrawable(bfgManager.getBaseContext().getResources(), bitmap, chunk, new Rect(), null);
		}
		return new BitmapDrawable(bfgManager.getBaseContext().getResources(), bitmap);
	}

	/**
	 * The number in a store's price text, e.g. 1.99 for "$1.99" or "1,99 €", 1299 for "¥1,299" or
	 * "1.299,00 €"; 0 when there is none. The last separator is the decimal one unless three digits
	 * follow it.
	 */
	public static double parseGooglePrice(String price) {
		Matcher matcher = Pattern.compile("[0-9][0-9.,]*").matcher(price);
		if (!matcher.find()) {
			return 0;
		}
		String number = matcher.group();
		// E.g. "1.299,00": two digits follow the comma, so it is decimal, giving 1299.00. In
		// "1,299" three digits follow, so it is grouping, giving 1299. So "1,234" always reads as
		// 1234.
		int last = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
		if (last < 0 || number.length() - last == 4) {
			return Double.parseDouble(number.replaceAll("[.,]", ""));
		}
		return Double.parseDouble(number.substring(0, last).replaceAll("[.,]", "") + "." + number.substring(last + 1));
	}

	/**
	 * Replaces VAR_UDID, VAR_APP_ID and VAR_GAME_ID in url; a null value stands for this device's
	 * id, the app_id setting and the app's name.
	 */
	public static String replaceURLKeywords(String udid, String appId, String url, String gameId) {
		if (udid == null) udid = (bfgUDID() == null) ? "" : bfgUDID();
		if (appId == null) appId = bfgSettings.getString("app_id", "");
		if (gameId == null) gameId = lastPartOfBundleIdentifier();
		// Values are URL-encoded; every occurrence of a keyword is replaced.
		return url.replace("VAR_UDID", Uri.encode(udid))
				.replace("VAR_APP_ID", Uri.encode(appId))
				.replace("VAR_GAME_ID", Uri.encode(gameId));
	}

	/**
	 * Replaces VAR_VIEW_TYPE in url with the view type it is opened from ("web", "fs", "pm", "mg",
	 * "no").
	 */
	public static String replace_U1LINK_Keywords(String url, String viewType) {
		// viewType goes in as given, without encoding.
		return url.replace("VAR_VIEW_TYPE", viewType);
	}

	/**
	 * Replaces VAR_SERVER with the server setting named settingKey (defaultServer when unset) and
	 * appends the standard parameters to url, which ends with '&'.
	 */
	public static String standardizeGetURL(String settingKey, String defaultServer, String url) {
		String udid = bfgUDID();
		// The parameters are appended directly, so url must already end with '?' or '&'. The
		// server value is not encoded; time is in whole seconds.
		return url.replace("VAR_SERVER", bfgSettings.getString(settingKey, defaultServer))
				+ "udid=" + Uri.encode((udid == null) ? "" : udid)
				+ "&app_id=" + Uri.encode(bfgSettings.getString("app_id", ""))
				+ "&game_id=" + Uri.encode(lastPartOfBundleIdentifier())
				+ "&platform=android"
				+ "&time=" + (System.currentTimeMillis() / 1000);
	}

	/**
	 * "true", "yes", "on" and "1" are true, "false", "no", "off" and "0" false, ignoring case;
	 * anything else gives defaultValue.
	 */
	public static boolean stringToBoolean(String value, boolean defaultValue) {
		if (value != null) {
			// Locale.US keeps the lowering the same whatever the device's language.
			String text = value.trim().toLowerCase(Locale.US);
			if (text.equals("true") || text.equals("yes") || text.equals("on") || text.equals("1")) {
				return true;
			}
			if (text.equals("false") || text.equals("no") || text.equals("off") || text.equals("0")) {
				return false;
			}
		}
		return defaultValue;
	}

	/**
	 * The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String calculateMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask gives 0..255, so a byte of -1 prints as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

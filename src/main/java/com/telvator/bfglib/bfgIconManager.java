package com.telvator.bfglib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Keeps the icon package and reads its JSON files, falling back on the ones shipped with the app.
 */
public class bfgIconManager implements bfgPackageListener
{
	private static bfgIconManager z_sharedInstance = null;

	private String mPackagePath;

	public static bfgIconManager sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgIconManager();
		return z_sharedInstance;
	}

	public static void initialize()
	{
		sharedInstance();
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	public void packageLoaded(String path)
	{
		mPackagePath = path;
	}

	/**
	 * The named JSON file of the icon package, or the asset of that name when there is no package,
	 * no such entry or no JSON in it.
	 */
	public Object loadJSONUseDefaultOnException(String name)
	{
		Object json = null;
		try
		{
			// A null path, a missing entry or an unreadable zip throws here and falls through to
			// the asset.
			ZipFile zip = new ZipFile(mPackagePath);
			try
			{
				json = bfgSettings.readFromJSON(readString(zip.getInputStream(zip.getEntry(name))), null);
			}
			finally
			{
				// Once opened, the zip is closed on every path.
				zip.close();
			}
		}
		catch (Exception e)
		{
			json = null;
		}

		if (json == null)
		{
			try
			{
				json = bfgSettings.readFromJSON(readString(bfgManager.getBaseContext().getAssets().open(name)), null);
			}
			catch (IOException e)
			{
				// If the asset is missing too, null is returned.
				json = null;
			}
		}
		return json;
	}

	private static String readString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		in.close();
		// Files are read as UTF-8.
		return out.toString("UTF-8");
	}
}

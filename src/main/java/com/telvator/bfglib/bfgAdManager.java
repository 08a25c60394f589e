/*
 * Lazily created singleton that records the path it is given in packageLoaded; destroy drops the
 * instance, so the next sharedInstance call starts again with no path.
 */
package com.telvator.bfglib;

/**
 * Keeps the ad package the startup settings name.
 */
public class bfgAdManager implements bfgPackageListener
{
	private static bfgAdManager z_sharedInstance = null;

	private String mPackagePath;

	public static bfgAdManager sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgAdManager();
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
}

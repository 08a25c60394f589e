/*
 * Lazily created singleton; addPackage starts one bfgURLConnection per url, each with its own
 * listener that buffers the body in memory. When loading finishes with no error, no non-200 status
 * and some data, the bytes are written to a file named after the url's last path segment in the
 * app's files folder, and the listener gets that file's absolute path.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches package zips from the SDK service, saves them in the app's files folder and hands each
 * to its listener.
 */
public class bfgPackageManager
{
	private static bfgPackageManager z_sharedInstance = null;

	public static bfgPackageManager sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgPackageManager();
		return z_sharedInstance;
	}

	public void addPackage(final String url, final bfgPackageListener listener)
	{
		bfgURLConnection connection = new bfgURLConnection(url, new bfgURLConnectionListener()
		{
			private ByteArrayOutputStream mData = new ByteArrayOutputStream();
			private boolean mFailed = false;

			public void connection(bfgURLConnectionInterface connection, int statusCode)
			{
				if (statusCode != 200)
					mFailed = true;
			}

			public void connection(bfgURLConnectionInterface connection, byte[] data)
			{
				mData.write(data, 0, data.length);
			}

			public void connection(bfgURLConnectionInterface connection, String error)
			{
				mFailed = true;
			}

			public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
			{
				Context context = bfgManager.getBaseContext();
				if (mFailed || mData.size() == 0 || context == null)
					return;

				// Two urls with the same last segment write to the same file, so the later
				// download overwrites the earlier one.
				File file = new File(context.getFilesDir(), Uri.parse(url).getLastPathSegment());
				try
				{
					FileOutputStream out = new FileOutputStream(file);
					mData.writeTo(out);
					out.close();
				}
				catch (IOException e)
				{
					// A failed write means the listener is never called.
					return;
				}
				listener.packageLoaded(file.getAbsolutePath());
			}
		});
		connection.start();
	}
}

package com.telvator.bfglib;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file of the app's files folder, records its status in bfgDownloadDb and
 * tells bfgManager with a broadcast when it is done. Extras: url, filename, component and resume
 * ("yes" continues a partial file).
 */
public class bfgDownloadService extends IntentService
{
	private static final String NOTIFY = "com.telvator.bfglib.bfgDownloadService.NOTIFY";

	public bfgDownloadService()
	{
		super("bfgDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService runs this on a worker thread, one intent at a time.
		String url = intent.getStringExtra("url");
		File file = new File(getFilesDir(), intent.getStringExtra("filename"));
		boolean resume = "yes".equals(intent.getStringExtra("resume"));

		bfgDownloadDb db = new bfgDownloadDb(this);
		db.open();
		// Recorded as downloading (-1) before the transfer, so a crash partway through leaves the
		// status at -1.
		db.addDownload(url, intent.getStringExtra("filename"), intent.getStringExtra("component"));

		int status;
		try
		{
			download(url, file, resume);
			status = 1;
		}
		catch (IOException e)
		{
			// Only an IOException counts as failure. The partial file stays on disk, so a later
			// request with resume can continue it.
			status = 0;
		}

		db.setDownloadStatus(url, status);
		db.close();

		// Sent after both success and failure.
		sendBroadcast(new Intent(NOTIFY));
	}

	private void download(String url, File file, boolean resume) throws IOException
	{
		HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			if (resume && file.exists())
				http.setRequestProperty("Range", "bytes=" + file.length() + "-");

			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("HTTP status " + code);

			// a 206 answer holds the rest of the file, a 200 answer all of it
			InputStream in = http.getInputStream();
			// Appends only on 206. A server that ignores Range answers 200, and the file is then
			// rewritten from the start.
			OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		}
		finally
		{
			http.disconnect();
		}
	}
}

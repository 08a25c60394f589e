/*
 * Fetches a URL with a GET on a new thread and hands every outcome to the listener through a
 * main-looper Handler, so the callbacks run on the UI thread. A status of 400 or more sends the
 * status, then an error text. A success sends the status, the whole body as bytes, and then the
 * finish call. An IOException sends only its text.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request made on a thread of its own; its listener is called back on the UI thread.
 */
public class bfgURLConnection implements bfgURLConnectionInterface {

	private final String url;
	private final bfgURLConnectionListener listener;
	/**
	 * Bound to the main looper explicitly, so the connection can be constructed on any thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public bfgURLConnection(String url, bfgURLConnectionListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				load();
			}
		}).start();
	}

	private void load() {
		final bfgURLConnection self = this;
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(url).openConnection();
			final int status = http.getResponseCode();
			// Error bodies are not read: a 404 gives connection(404), then connection("HTTP status
			// 404").
			if (status >= 400) {
				handler.post(new Runnable() {
					public void run() {
						listener.connection(self, status);
						listener.connection(self, "HTTP status " + status);
					}
				});
				return;
			}
			InputStream in = http.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The whole body is buffered in memory before it is delivered.
			final byte[] data = out.toByteArray();
			handler.post(new Runnable() {
				public void run() {
					listener.connection(self, status);
					listener.connection(self, data);
					listener.connectionDidFinishLoading(self);
				}
			});
		} catch (final IOException e) {
			handler.post(new Runnable() {
				public void run() {
					listener.connection(self, e.toString());
				}
			});
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}
}

package com.telvator.bfglib;

/**
 * Called back on the UI thread by a bfgURLConnection: the status code, then the body and the end
 * of loading, or an error.
 */
public interface bfgURLConnectionListener {

	/**
	 * Comes first, except when the request fails before a status arrives.
	 */
	void connection(bfgURLConnectionInterface connection, int statusCode);

	void connection(bfgURLConnectionInterface connection, byte[] data);

	void connection(bfgURLConnectionInterface connection, String error);

	void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}

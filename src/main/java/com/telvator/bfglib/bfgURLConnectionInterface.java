package com.telvator.bfglib;

/**
 * A request a bfgURLConnectionListener hears from.
 */
public interface bfgURLConnectionInterface {

	/**
	 * Begins the request; results reach the listener later, not from this call.
	 */
	void start();
}

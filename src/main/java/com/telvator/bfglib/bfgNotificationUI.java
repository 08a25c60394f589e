package com.telvator.bfglib;

/**
 * The SDK's notification screens; started and ended with the SDK.
 */
public class bfgNotificationUI {

	private static bfgNotificationUI z_sharedInstance = null;

	/**
	 * Repeated calls keep the first instance; after destroy the next call creates another.
	 */
	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgNotificationUI();
		}
	}

	public static void destroy() {
		z_sharedInstance = null;
	}
}

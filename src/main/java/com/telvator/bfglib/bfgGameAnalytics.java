package com.telvator.bfglib;

/**
 * The SDK's game analytics; started and ended with the SDK.
 */
public class bfgGameAnalytics {

	private static bfgGameAnalytics z_sharedInstance = null;

	/**
	 * Repeated calls keep the first instance; after destroy the next call creates another.
	 */
	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgGameAnalytics();
		}
	}

	public static void destroy() {
		z_sharedInstance = null;
	}
}

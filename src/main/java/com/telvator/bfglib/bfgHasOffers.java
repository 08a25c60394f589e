package com.telvator.bfglib;

/**
 * The SDK's install tracking; started and ended with the SDK.
 */
public class bfgHasOffers {

	private static bfgHasOffers z_sharedInstance = null;

	/**
	 * Repeated calls keep the first instance; after destroy the next call creates another.
	 */
	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgHasOffers();
		}
	}

	public static void destroy() {
		z_sharedInstance = null;
	}
}

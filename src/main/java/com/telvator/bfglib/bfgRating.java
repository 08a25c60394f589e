package com.telvator.bfglib;

/**
 * The SDK's rating prompt; started and ended with the SDK.
 */
public class bfgRating {

	/**
	 * Set by initialize() and cleared by destroy(); a second initialize() keeps the first
	 * instance.
	 */
	private static bfgRating z_sharedInstance = null;

	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgRating();
		}
	}

	public static void destroy() {
		z_sharedInstance = null;
	}
}

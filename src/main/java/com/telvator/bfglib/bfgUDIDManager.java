package com.telvator.bfglib;

import java.util.UUID;

/**
 * Makes this device's id once and keeps it in the settings.
 */
public class bfgUDIDManager {

	private static bfgUDIDManager z_sharedInstance = null;

	public static bfgUDIDManager sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgUDIDManager();
		}
		return z_sharedInstance;
	}

	public static void destroy() {
		z_sharedInstance = null;
	}

	/**
	 * Loads the id from the settings, or makes and saves one, then posts BFUDID_NOTIFICATION_UPDATED.
	 */
	public void updateBFGUDID() {
		// Needs bfgSettings initialized: otherwise set() drops the id and every call makes a new
		// one.
		String udid = bfgSettings.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			bfgSettings.set("udid", udid);
			// Saved at once, so the same id survives a restart.
			bfgSettings.write();
		}
		// Posted also when the id was already saved.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null) {
			nc.postNotification(NSNotification.notificationWithName("BFUDID_NOTIFICATION_UPDATED", udid), 0L);
		}
	}

	public void stopNotifiers() {
		// the id is made at once, so nothing is left running
	}
}

package com.telvator.bfglib;

/**
 * Announces that the status of a game component's download changed.
 */
public class bfgDownload
{
	public static final String BFG_NOTIFICATION_DOWNLOAD_STATUS_CHANGED = "BFG_NOTIFICATION_DOWNLOAD_STATUS_CHANGED";

	/**
	 * Observers get it later on the main thread. Nothing is sent while the center is not
	 * initialized.
	 */
	public static void downloadStatusChanged()
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
			nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_DOWNLOAD_STATUS_CHANGED, null), 0L);
	}
}

/*
 * Reports the current internet connection as a code, read anew on each call through bfgManager's
 * base context; an instance keeps no state.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's internet connection: 0 none, 1 Wi-Fi, 2 any other.
 */
public class bfgReachability {

	public static bfgReachability reachabilityForInternetConnection() {
		return new bfgReachability();
	}

	public int currentReachabilityStatus() {
		ConnectivityManager manager = (ConnectivityManager) bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Both a missing active network and one that is not yet connected count as none, 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 2;
	}
}

/*
 * Wraps a ConnectivityManager query behind one shared object; getInstance returns that same object
 * whatever context it is given.
 */
package com.app.fsd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class InternetConnectionStatus {

	private static InternetConnectionStatus instance = new InternetConnectionStatus();

	public static InternetConnectionStatus getInstance(Context context) {
		return instance;
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}

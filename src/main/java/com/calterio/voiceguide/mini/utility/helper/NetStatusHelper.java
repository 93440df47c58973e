/*
 * Reports whether the device has a connected active network, asking ConnectivityManager on each
 * call; no active network (null) counts as not connected.
 */
package com.calterio.voiceguide.mini.utility.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetStatusHelper {

	/**
	 * True when the active network is connected.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

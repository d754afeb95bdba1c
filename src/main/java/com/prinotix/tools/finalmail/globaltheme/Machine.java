package com.prinotix.tools.finalmail.globaltheme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Machine {
	/**
	 * True when some network is connected.
	 */
	public static boolean isNetworkOK(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

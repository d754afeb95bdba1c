package com.prinotix.tools.finalmail.globaltheme;

import android.content.Context;

import com.prinotix.tools.finalmail.utils.Utils;

public class Machine {
	/**
	 * True when some network is connected.
	 */
	public static boolean isNetworkOK(Context context) {
		return Utils.isNetworkAvailable(context);
	}
}

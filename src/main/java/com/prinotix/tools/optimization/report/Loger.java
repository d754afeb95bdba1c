package com.prinotix.tools.optimization.report;

import android.util.Log;

/**
 * Debug logging, off by default.
 */
public class Loger {
	public static volatile boolean isShowDebugText = false;

	public static boolean isD() {
		return isShowDebugText;
	}

	public static void d(String tag, String msg) {
		if (isShowDebugText) {
			Log.d(tag, msg);
		}
	}
}

package com.prinotix.tools.optimization.report;

/**
 * Debug logging, which nothing switches on.
 */
public class Logger {

	public static boolean isD() {
		return false;
	}

	public static void d(String tag, String msg) {
	}
}

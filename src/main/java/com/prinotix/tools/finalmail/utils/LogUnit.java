/*
 * Wraps android.util.Log so each log level can be switched on or off at runtime: every method
 * checks its level's flag and forwards to the matching Log call only when that flag is true.
 * Overloads without a tag use the shared TAG, and those with a tag pass it through unchanged. All
 * flags start false, so nothing at all is logged until a caller sets one.
 */
package com.prinotix.tools.finalmail.utils;

import android.util.Log;

/**
 * 日志打印管理类
 *
 */
public class LogUnit {

	/**
	 * Default tag used by every overload that takes no tag argument.
	 */
	final private static String TAG = "EMAIL_WIDGET";

	/**
	 * The flags are volatile so a change made on one thread is seen by logging calls on other
	 * threads. Each flag gates only its own level, so enabling debug does not also enable info or
	 * verbose.
	 */
	public static volatile boolean isShowDebugText = false;
	public static volatile boolean isShowInfoText = false;
	public static volatile boolean isShowWarnText = false;
	public static volatile boolean isShowErrorText = false;
	public static volatile boolean isShowVerboseText = false;

	public static void i(String msg) {
		if (isShowInfoText)
			Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (isShowInfoText)
			Log.i(tag, msg);
	}

	public static void i(String msg, Throwable tr) {
		if (isShowInfoText)
			Log.i(TAG, msg, tr);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (isShowInfoText)
			Log.i(tag, msg, tr);
	}

	/**
	 * Errors are gated the same way as the other levels, so they are dropped too while
	 * isShowErrorText is false.
	 */
	public static void e(String msg) {
		if (isShowErrorText)
			Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (isShowErrorText)
			Log.e(tag, msg);
	}

	public static void e(String msg, Throwable tr) {
		if (isShowErrorText)
			Log.e(TAG, msg, tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (isShowErrorText)
			Log.e(tag, msg, tr);
	}

	public static void w(String msg) {
		if (isShowWarnText)
			Log.w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		if (isShowWarnText)
			Log.w(tag, msg);
	}

	public static void w(String msg, Throwable tr) {
		if (isShowWarnText)
			Log.w(TAG, msg, tr);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (isShowWarnText)
			Log.w(tag, msg, tr);
	}

	public static void d(String msg) {
		if (isShowDebugText)
			Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (isShowDebugText)
			Log.d(tag, msg);
	}

	public static void d(String msg, Throwable tr) {
		if (isShowDebugText)
			Log.d(TAG, msg, tr);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (isShowDebugText)
			Log.d(tag, msg, tr);
	}

	public static void v(String msg) {
		if (isShowVerboseText)
			Log.v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		if (isShowVerboseText)
			Log.v(tag, msg);
	}

	public static void v(String msg, Throwable tr) {
		if (isShowVerboseText)
			Log.v(TAG, msg, tr);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (isShowVerboseText)
			Log.v(tag, msg, tr);
	}

}

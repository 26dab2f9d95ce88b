/*
 * Thin wrappers over android.util.Log at debug, info and error level, passing the tag and message
 * through unchanged.
 */
package com.belvenix.mobile.zs.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtils {

	public static void printDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void printInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void printError(String tag, String msg) {
		Log.e(tag, msg);
	}
}

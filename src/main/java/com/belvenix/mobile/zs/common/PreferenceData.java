/*
 * Writes single strings or booleans to the private preferences file NAME, and each value is
 * committed synchronously on the calling thread.
 */
package com.belvenix.mobile.zs.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存登录账户等简单数据
 */
public class PreferenceData {
	private static final String NAME = "MQ";

	/**
	 * Each call opens a fresh editor, so every put is committed on its own.
	 */
	private static SharedPreferences.Editor edit(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
	}

	public static void putMQString(Context context, String key, String value) {
		edit(context).putString(key, value).commit();
	}

	public static void putMQBoolean(Context context, String key, boolean value) {
		edit(context).putBoolean(key, value).commit();
	}
}

package com.belvenix.mobile.zs.ntclient.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置信息
 * The app's settings in SharedPreferences: push on/off (on by default), the dateline of the last
 * pushed article, and the article font size (0 small .. 3 largest, 1 by default).
 */
public class PreferencesModel {
	private static final String NAME = "ntclient_config";
	private static final String KEY_NEED_PUSH = "need_push";
	private static final String KEY_PUSHTIME = "pushtime";
	private static final String KEY_FONT_SIZE = "font_size";

	private SharedPreferences mPreferences;

	private PreferencesModel(Context context) {
		mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A light wrapper; the platform caches the SharedPreferences, so each call may make a new one
	 * for the given context.
	 */
	public static PreferencesModel getInstance(Context context) {
		return new PreferencesModel(context);
	}

	public boolean getWhetherNeedPush() {
		return mPreferences.getBoolean(KEY_NEED_PUSH, true);
	}

	/** "0" until a pushed article has been noticed. */
	public String get_pushtime_config() {
		return mPreferences.getString(KEY_PUSHTIME, "0");
	}

	public void save_pushtime_config(String pushtime) {
		mPreferences.edit().putString(KEY_PUSHTIME, pushtime).commit();
	}

	public int getFontSize() {
		return mPreferences.getInt(KEY_FONT_SIZE, 1);
	}

	public void setFontSize(int size) {
		mPreferences.edit().putInt(KEY_FONT_SIZE, size).commit();
	}
}

package com.belvenix.mobile.zs.ntclient.model;

import android.content.Context;

/**
 * 版本更新
 * No update source is known to this build, so a check never finds a newer version.
 */
public class UpdateManager {

	public UpdateManager(Context context) {
	}

	/** @return whether a newer version exists: never */
	public boolean checkUpdate() {
		return false;
	}
}

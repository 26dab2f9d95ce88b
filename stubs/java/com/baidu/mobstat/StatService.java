/*
 * Stand-in for Baidu mobstat (com.baidu.mobstat, outside analytics service): page resume and
 * pause reports. Nothing is sent anywhere and nothing is kept.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

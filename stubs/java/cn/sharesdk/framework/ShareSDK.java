/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service). No network: every share is put in
 * SHARED, the service's outbox, one map per share holding the params and the "platform" name.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShareSDK {
	public static final List<HashMap<String, Object>> SHARED = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	public static void initSDK(Context context) {
		// Nothing to set up: the stand-in has no keys and no server.
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}

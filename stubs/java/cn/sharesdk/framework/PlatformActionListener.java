/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the callbacks a Platform answers a
 * share with. They arrive on a worker thread, as the service's did.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable throwable);

	void onCancel(Platform platform, int action);
}

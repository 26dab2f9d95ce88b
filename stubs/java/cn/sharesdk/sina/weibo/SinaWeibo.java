/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the Sina Weibo target, its name and params.
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}
}

/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the WeChat friends target, its name and params.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {
	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}
}

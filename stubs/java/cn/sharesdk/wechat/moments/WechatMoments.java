/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the WeChat moments target, its name and params.
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments {
	public static final String NAME = "WechatMoments";

	public static class ShareParams extends Platform.ShareParams {
	}
}

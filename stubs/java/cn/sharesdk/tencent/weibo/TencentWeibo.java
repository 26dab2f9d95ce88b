/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the Tencent Weibo target, its name and params.
 */
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo {
	public static final String NAME = "TencentWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}
}

/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the QQ target, its name and params.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ {
	public static final String NAME = "QQ";

	public static class ShareParams extends Platform.ShareParams {
	}
}

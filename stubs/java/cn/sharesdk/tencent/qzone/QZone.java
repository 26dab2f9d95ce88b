/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the QZone target, its name and params.
 */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone {
	public static final String NAME = "QZone";

	public static class ShareParams extends Platform.ShareParams {
	}
}

/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the SMS target, its name and params.
 */
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage {
	public static final String NAME = "ShortMessage";

	public static class ShareParams extends Platform.ShareParams {
	}
}

/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the e-mail target, its name and params.
 */
package cn.sharesdk.system.email;

import cn.sharesdk.framework.Platform;

public class Email {
	public static final String NAME = "Email";

	public static class ShareParams extends Platform.ShareParams {
	}
}

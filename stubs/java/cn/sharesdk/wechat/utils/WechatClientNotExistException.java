/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): the error a WeChat share reports
 * when the WeChat client is not installed.
 */
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
	private static final long serialVersionUID = 1L;
}

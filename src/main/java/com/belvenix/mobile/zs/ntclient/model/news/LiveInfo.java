/*
 * Plain data for one live programme, with both fields starting as empty strings.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

/**
 * 直播频道下的一个节目：标题和播放地址
 */
public class LiveInfo {
	public String title = "";
	public String playUrl = "";
}

/*
 * Plain data for one comment, with every text field starting as an empty string.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

/**
 * 一条评论
 */
public class CommentInfo {
	public String userName = "";
	public String content = "";
	public String publishtime = "";
}

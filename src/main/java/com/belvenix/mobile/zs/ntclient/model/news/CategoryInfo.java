/*
 * Plain data for one news category. The fields start as empty strings rather than null, and the
 * setters store whatever they are given.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

/**
 * 栏目：id 为栏目编号，title 为标签页标题，listurl 为列表地址（为空时由栏目编号拼出）
 */
public class CategoryInfo {
	public int id;
	public String title = "";
	public String listurl = "";

	public void setTitle(String title) {
		this.title = title;
	}

	public void setListurl(String listurl) {
		this.listurl = listurl;
	}
}

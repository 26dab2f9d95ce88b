/*
 * Serializable topic record, so it can be carried as an Intent extra. The text fields start as
 * empty strings and fid starts at zero.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

import java.io.Serializable;

/**
 * 专题：作为 "specialInfo" 放进 Intent，fid 为专题的栏目编号
 */
public class SpecialInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int fid;
	public String name = "";
	public String description = "";
	public String icon = "";
}

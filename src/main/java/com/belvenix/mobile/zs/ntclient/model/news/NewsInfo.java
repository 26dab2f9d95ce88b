/*
 * Plain data holder for one news item, filled field by field by its users and passed between
 * components as a Serializable intent extra, as PushService does. String fields start as empty
 * strings rather than null, and id starts at -1.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

import java.io.Serializable;

/**
 * Cloneable is declared without a clone override here, so any cloning relies on Object.clone's
 * field-by-field copy.
 */
public class NewsInfo implements Serializable, Cloneable {
	/**
	 * A fixed serialization id keeps serialized instances readable as long as this class's layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = -7060210544600981681L;
	/**
	 * 新闻ID
	 */
	public int id = -1;
	/**
	 * 分类id
	 */
	public int fid;
	/**
	 * 新闻标题
	 */
	public String title = "";
	/**
	 * 新闻显示时间
	 */
	public String publishtime = "";
	/**
	 * 新闻来源
	 */
	public String source = "";
	/**
	 * 预览图地址
	 */
	public String thumburl = "";
	public String desc = "";
	/**
	 * 新闻类型
	 */
	public String type = "";
	/**
	 * 图集地址
	 */
	public String pictures = "";
	public String picpath = "";
	/**
	 * 视频播放地址
	 */
	public String playurl = "";
	/**
	 * 视频下载地址
	 */
	public String downurl = "";
	/**
	 * 详情页地址
	 */
	public String detailurl = "";
	/**
	 * 持续时间
	 */
	public String duration = "";
	/**
	 * 文件大小
	 */
	public String size = "";
	/**
	 * 评论数量
	 */
	public String comment_count = "";
	/**
	 * 新闻详情页面
	 */
	public String content = "";
	public String staticfile = "";
	public int picnum = 0;
	/**
	 * 栏目标识
	 */
	public int categoryType = 0;
	/**
	 * 点赞数量
	 */
	public int thumbnum = 0;
	public String userName = "";
	public String previewimages = "";

}

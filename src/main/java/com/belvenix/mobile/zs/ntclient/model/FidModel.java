package com.belvenix.mobile.zs.ntclient.model;

import com.belvenix.mobile.zs.ntclient.model.news.CategoryInfo;

/**
 * 栏目id
 * The forum ids of the app's fixed sections. NewsListActivity and LiveListActivity ask the server
 * for the sub-categories of a section by its id (the fid parameter).
 */
public class FidModel {
	private static FidModel instance;

	private CategoryInfo news = category(1);
	private CategoryInfo life = category(2);
	private CategoryInfo onDemmond = category(3);
	private CategoryInfo government = category(4);
	private CategoryInfo live = category(5);

	private FidModel() {
	}

	public static synchronized FidModel getInstance() {
		if (instance == null) {
			instance = new FidModel();
		}
		return instance;
	}

	private static CategoryInfo category(int id) {
		CategoryInfo ci = new CategoryInfo();
		ci.id = id;
		return ci;
	}

	/** 新闻 */
	public CategoryInfo getNews() {
		return news;
	}

	/** 生活 */
	public CategoryInfo getLife() {
		return life;
	}

	/** 点播 */
	public CategoryInfo getOnDemmond() {
		return onDemmond;
	}

	/** 政务 */
	public CategoryInfo getGovernment() {
		return government;
	}

	/** 直播 */
	public CategoryInfo getLive() {
		return live;
	}
}

/*
 * Pairs one NewsInfo with a top-news View and binds the item's title and thumbnail into that view.
 * Both setters must be called before initView, which looks up the text and image views by id and
 * hands the thumbnail URL to the image loader. isShow is a public flag that nothing here reads.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;

public class  TopNewsInfo {

	private NewsInfo	newsInfo;
	private View 		topNewsView;
	
	public boolean isShow = false;
	public NewsInfo getNewsInfo() {
		return newsInfo;
	}

	public void setNewsInfo(NewsInfo newsInfo) {
		this.newsInfo = newsInfo;
	}

	public View getTopNewsView() {
		return topNewsView;
	}

	public void setTopNewsView(View topNewsView) {
		this.topNewsView = topNewsView;
	}

	public void initView(AsyncImageLoader imageloader) {
		TextView tv_topview_news = (TextView) topNewsView.findViewById(R.id.tv_topview_news);
		tv_topview_news.setText(newsInfo.title);
		
		ImageView iv_topview_news = (ImageView) topNewsView.findViewById(R.id.iv_topview_news);
		imageloader.LoadImage(newsInfo.thumburl, iv_topview_news);
	}
}

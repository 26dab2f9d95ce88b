/*
 * Lists one category's news page by page. A NewsLoadThread fetches the cursor's page off the UI
 * thread. The parser fills a list, updates mNextPageInfo and may fill mTopNewsInfo. NewsHandler
 * then rebuilds the top row and replaces or extends mList on the UI thread. setInfo must be called
 * before the view is created because getFirstPage reads info.
 */
package com.belvenix.mobile.zs.ntclient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.activity.BasePlayerActivity;
import com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivity;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.CategoryInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.model.news.TopNewsInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 新闻列表的Fragment: the news of one category (setInfo) in a pull-to-refresh list whose first row
 * is the top news, loaded the way DSWenZhengActivity loads its list. Pulling down reloads page 1,
 * pulling up appends the next page; a video thumbnail plays, a row opens NewsDetailActivity.
 */
public class NewsFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<MyListView>, AdapterView.OnItemClickListener {

	private CategoryInfo info;
	private NewsHandler mHandler;
	private NextPageInfo mNextPageInfo;
	private PullToRefreshListView mListView;
	private ProgressBar mWait_pb;
	private NewsAdapter mAdapter;
	private ArrayList<NewsInfo> mList;
	private TopNewsInfo mTopNewsInfo;
	/** 顶部行当前显示的新闻 */
	private NewsInfo mTopNews;
	private AsyncImageLoader mImageLoader;
	private LayoutInflater mInflater;

	public CategoryInfo getInfo() {
		return info;
	}

	public void setInfo(CategoryInfo info) {
		this.info = info;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_news, container, false);
		mTopNewsInfo = new TopNewsInfo();
		// 首次加载完成前，顶部行先用一个空View占位
		mTopNewsInfo.setTopNewsView(new View(getActivity()));
		// Created in onCreateView on the UI thread, so messages sent from loader threads are
		// handled there.
		mHandler = new NewsHandler();
		mImageLoader = new AsyncImageLoader();
		mWait_pb = (ProgressBar) v.findViewById(R.id.pb_fragment_newslist);
		mListView = (PullToRefreshListView) v.findViewById(R.id.lv_fragment_newslist);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mList = new ArrayList<NewsInfo>();
		mAdapter = new NewsAdapter();
		mListView.setAdapter(mAdapter);
		mWait_pb.setVisibility(View.VISIBLE);
		mNextPageInfo = new NextPageInfo(getFirstPage());
		// A plain thread rather than an AsyncTask; its result comes back through mHandler.
		new NewsLoadThread("up").start();
		return v;
	}

	/**
	 * 第一页地址: a list URL ending with "=" takes the category id, any other list URL only the
	 * page; a category without list URL lists the articles of its id.
	 */
	private String getFirstPage() {
		// Three URL forms: with id 7, a listurl ending "&fid=" becomes "&fid=7&page=1", one ending
		// "&type=x" becomes "&type=x&page=1", and an empty listurl uses the fixed articles address
		// with fid=7.
		if ("".equals(info.listurl)) {
			return "http://news.example:80/plugin.php?id=nantong_source:api_get_articles&fid=" + info.id + "&page=1";
		}
		if (info.listurl.endsWith("=")) {
			return info.listurl + info.id + "&page=1";
		}
		return info.listurl + "&page=1";
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// Pages already loaded have moved the cursor on, so refreshing starts again from a new
		// page-one cursor.
		mNextPageInfo = new NextPageInfo(getFirstPage());
		new NewsLoadThread("up").start();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// 下一页为空表示已到最后一页，一秒后提示并收起
		if ("".equals(mNextPageInfo.getNextPage())) {
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Also hides the spinner, which is only shown for the first load.
					mWait_pb.setVisibility(View.GONE);
					ModelUtils.showToast(mListView.getContext(), R.string.the_end);
					mListView.onRefreshComplete();
				}
			}, 1000);
		} else {
			// Cleared so that an appended page rebuilds the top row only if the parser sets a top
			// news item again.
			mTopNewsInfo.setNewsInfo(null);
			new NewsLoadThread("down").start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 位置0是下拉头，位置1是顶部新闻，其后为列表新闻
		if (!NetworkUtils.isOpenNetwork(getActivity())) {
			ModelUtils.showNoNetToast(getActivity());
		} else {
			Intent i = new Intent(getActivity(), NewsDetailActivity.class);
			// Row 1 opens mTopNews; later rows open mList.get(position - 2), e.g. row 3 opens
			// mList.get(1).
			if (position == 1) {
				i.putExtra("newsInfo", mTopNews);
			} else {
				i.putExtra("newsInfo", mList.get(position - 2));
			}
			getSuperActivity().startToActivity(i);
		}
	}

	/** 第0行是顶部新闻，第p行显示mList.get(p-1) */
	private class NewsAdapter extends BaseAdapter implements View.OnClickListener {
		@Override
		public int getCount() {
			// One extra row for the top news, present even before loading through the placeholder
			// view.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? mTopNews : mList.get(position - 1);
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep the top row's view out of recycling for news rows, so a
			// convertView reaching the news branch is always a list_item_news row.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				// Always returns the stored top view and ignores convertView.
				return mTopNewsInfo.getTopNewsView();
			}
			NewsHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_news, null);
				holder = new NewsHolder();
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}
			NewsInfo newsinfo = mList.get(position - 1);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);
			if (newsinfo.thumburl == null || "".equals(newsinfo.thumburl)) {
				holder.thumb.setImageResource(R.drawable.loading_thumb);
			} else {
				mImageLoader.LoadSmallImage(newsinfo.thumburl, holder.thumb);
			}
			// 有播放地址的是视频：缩略图点击直接播放
			if (!"".equals(newsinfo.playurl)) {
				holder.dv.setVisibility(View.VISIBLE);
				// The NewsInfo is kept on the thumbnail's tag for onClick to read.
				holder.thumb.setTag(newsinfo);
				holder.thumb.setOnClickListener(this);
			} else {
				holder.dv.setVisibility(View.GONE);
				// setOnClickListener makes the view clickable even with a null listener, so
				// clickability is cleared afterwards to let taps reach the row again.
				holder.thumb.setOnClickListener(null);
				holder.thumb.setClickable(false);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The host must be a BasePlayerActivity, since the tagged play URL is handed to its
			// playUrl.
			if (!NetworkUtils.isOpenNetwork(getActivity())) {
				ModelUtils.showNoNetToast(getActivity());
			} else {
				((BasePlayerActivity) getSuperActivity()).playUrl(((NewsInfo) v.getTag()).playurl);
			}
		}
	}

	private class NewsHolder {
		ImageView thumb;
		ImageView dv;
		TextView title;
		TextView publishtime;
	}

	/** 网络请求回来后，在UI线程更新数据 */
	private class NewsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 解析出顶部新闻时重建顶部行；上拉时已清空，追加的页不重建
			if (mTopNewsInfo.getNewsInfo() != null) {
				mTopNews = mTopNewsInfo.getNewsInfo();
				mTopNewsInfo.setTopNewsView(mInflater.inflate(R.layout.topview_news, null));
				// A new layout is inflated on each such message, replacing the placeholder or the
				// previous top view.
				mTopNewsInfo.initView(mImageLoader);
			}
			// arg1为0(首次加载或下拉)替换列表，为1(上拉)追加
			if (msg.arg1 == 0) {
				mList.clear();
			}
			// obj is always the ArrayList built in NewsLoadThread.run.
			mList.addAll((ArrayList<NewsInfo>) msg.obj);
			mAdapter.notifyDataSetChanged();
			// Closes the refresh header and hides the spinner on every result, including an empty
			// page.
			mListView.onRefreshComplete();
			mWait_pb.setVisibility(View.GONE);
		}
	}

	private class NewsLoadThread extends Thread {
		/** "up"从第一页重新加载，其他值追加下一页 */
		private String position;

		public NewsLoadThread(String position) {
			this.position = position;
		}

		@Override
		public void run() {
			// Runs on its own thread, with 10000 passed as the timeout.
			String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(), 10000);
			ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
			// Besides dataList, the parser receives the shared cursor and top-news holder, which
			// handleMessage reads once this message arrives.
			WAPI.parse_category_detail_list_content(scontent, dataList, mNextPageInfo, mTopNewsInfo);
			Message msg = mHandler.obtainMessage();
			msg.obj = dataList;
			// arg1 carries the mode to handleMessage: 0 replaces the list, 1 appends to it.
			msg.arg1 = "up".equals(position) ? 0 : 1;
			mHandler.sendMessage(msg);
		}
	}
}

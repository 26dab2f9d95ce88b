/*
 * Loads pages of interview posts into a pull-to-refresh list. mNextPageInfo is a paging cursor
 * holding the next page's URL. LoadTask fetches that page in the background, the parser fills a
 * new list and updates the cursor, and onPostExecute replaces or extends mList on the UI thread.
 * Pull-down resets the cursor to page one; pull-up either loads the cursor's page or, when the
 * cursor is empty, only shows an end notice.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 访谈记录: the posts of the interview category in a pull-to-refresh list. Pulling down reloads
 * from page one, pulling up appends the next page, and a row opens NewsDetailActivity.
 */
public class WZSecFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<MyListView>, AdapterView.OnItemClickListener {

	/**
	 * Page one of the category; each refresh rebuilds the cursor from this.
	 */
	private static final String FIRST_PAGE = "http://api.example/?json=get_category_posts&id=13&page=1";

	private ProgressBar mWait_pb;
	private AsyncImageLoader mImageLoader;
	private PullToRefreshListView mListView;
	private RecordAdapter mAdapter;
	private LayoutInflater mInflater;
	private ArrayList<NewsInfo> mList;
	private NextPageInfo mNextPageInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		mWait_pb = (ProgressBar) view.findViewById(R.id.pb_fragment_newslist);
		mListView = (PullToRefreshListView) view.findViewById(R.id.lv_fragment_newslist);
		mImageLoader = new AsyncImageLoader();
		mList = new ArrayList<NewsInfo>();
		mAdapter = new RecordAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mWait_pb.setVisibility(View.VISIBLE);
		// The first load uses "up" mode, so it replaces the still-empty list.
		mNextPageInfo = new NextPageInfo(FIRST_PAGE);
		new LoadTask("up").execute();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(getActivity(), NewsDetailActivity.class);
		// 位置0是下拉头
		i.putExtra("newsInfo", mList.get(position - 1));
		((BaseActivity) getActivity()).startToActivity(i);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// A fresh cursor is needed because the pages loaded so far have moved the old one on.
		mNextPageInfo = new NextPageInfo(FIRST_PAGE);
		new LoadTask("up").execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// 下一页为空表示已到最后一页，一秒后提示并收起
		if ("".equals(mNextPageInfo.getNextPage())) {
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					ModelUtils.showToast(mListView.getContext(), R.string.the_end);
					mListView.onRefreshComplete();
				}
			}, 1000);
		} else {
			// Loads the cursor's current URL; the same cursor object is handed to the parser along
			// with the new list.
			new LoadTask("down").execute();
		}
	}

	private class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is the loaded posts only; the list view puts its pull header at position
			// 0, hence position - 1 in onItemClick.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				// Inflated with a null parent, so the layout params on the row's XML root are not
				// applied.
				convertView = mInflater.inflate(R.layout.list_item_news, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			NewsInfo newsinfo = mList.get(position);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);
			// An empty thumbnail URL shows the default picture; otherwise the small cached version
			// is loaded asynchronously into the row.
			if ("".equals(newsinfo.thumburl)) {
				holder.thumb.setImageResource(R.drawable.default_thumb);
			} else {
				mImageLoader.LoadSmallImage(newsinfo.thumburl, holder.thumb);
			}
			// The video marker is set on every bind so a recycled row never keeps the previous
			// post's state.
			holder.dv.setVisibility("video".equals(newsinfo.type) ? View.VISIBLE : View.GONE);
			return convertView;
		}

		private class Holder {
			TextView title, publishtime;
			ImageView thumb, dv;
		}
	}

	private class LoadTask extends AsyncTask<Object, Void, ArrayList<NewsInfo>> {
		/** "up"替换列表，其他值追加 */
		private String position;

		public LoadTask(String position) {
			this.position = position;
		}

		@Override
		protected ArrayList<NewsInfo> doInBackground(Object... params) {
			// A blocking request, with 4000 passed as the timeout; AsyncTask keeps it off the UI
			// thread.
			String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(), 4000);
			ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
			WAPI.parse_fwz_detail_list_content(scontent, dataList, mNextPageInfo);
			return dataList;
		}

		@Override
		protected void onPostExecute(ArrayList<NewsInfo> result) {
			// "up" (first load or pull-down) replaces the list; "down" appends the new page after
			// the posts already shown.
			if ("up".equals(position)) {
				mList.clear();
			}
			mList.addAll(result);
			mAdapter.notifyDataSetChanged();
			// Closes the refresh header and hides the spinner for every result, including an empty
			// page.
			mListView.onRefreshComplete();
			mWait_pb.setVisibility(View.GONE);
		}
	}
}

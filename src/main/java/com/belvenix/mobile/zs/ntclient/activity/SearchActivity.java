/*
 * Searches remote news by keyword and shows the results page by page in a pull-to-refresh list. A
 * search starts from the title bar's search button or the keyboard's editor action. Both reset
 * isNewSearch and mNextPageInfo, point currentPageUrl at the first page and run LoadTask through
 * doSearch. Pulling the list loads the next page into the same shared mNewsList, which
 * NewsListAdapter renders. While a LoadTask runs, isLoading makes both search entry points do
 * nothing. Tapping a row opens the detail screen, and tapping a video's thumbnail or play button
 * plays it.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 搜索界面
 * 
 *
 */
public class SearchActivity extends BasePlayerActivity implements
		View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<MyListView> {
	// Views
	private EditText mSearh_et;
	private PullToRefreshListView mListView;
	private ProgressBar mWait_pb;

	// Datas
	private ArrayList<NewsInfo> mNewsList;

	// Adapter
	private NewsListAdapter mAdapter;

	// Others
	private LayoutInflater mInflater;
	private AsyncImageLoader mImageLoader;

	/**
	 * When true, the next LoadTask replaces mNewsList and scrolls to the top. LoadTask clears it
	 * when done, so later pull-to-refresh loads append instead.
	 */
	private boolean isNewSearch = true;
	/**
	 * Paging state for the current search. It is replaced on every new search, passed to the
	 * parser with each page, and read by onRefresh for the next page URL; an empty next page means
	 * there are no more results.
	 */
	private NextPageInfo mNextPageInfo;
	private String currentPageUrl;
	/**
	 * Set in LoadTask.onPreExecute and cleared in onPostExecute; both search entry points ignore
	 * input while it is true.
	 */
	private boolean isLoading = false;

	@Override
	protected int setLayout() {
		return R.layout.activity_search;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.search, this, this, R.string.app_name);
	}

	@Override
	protected void initBase() {
		mImageLoader = new AsyncImageLoader();
		mInflater = LayoutInflater.from(SearchActivity.this);

		mSearh_et = getTitleModel().getSearch_et();
		mSearh_et.setOnEditorActionListener(this);

		mListView = (PullToRefreshListView) findViewById(R.id.lv_content_search);
		mWait_pb = (ProgressBar) findViewById(R.id.pb_wait_search);

		TextView tv = (TextView) findViewById(R.id.tv_empty_search);
		mListView.setEmptyView(tv);

		mNewsList = new ArrayList<NewsInfo>();
		mAdapter = new NewsListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		case R.id.btn_search_title:
			if (!isLoading) {
				if (!NetworkUtils.isOpenNetwork(SearchActivity.this)) {
					ModelUtils.showNoNetToast(SearchActivity.this);
				} else if (!"".equals(mSearh_et.getText().toString().trim())) {
					// Queries shorter than two characters after trimming are refused: "  a " trims
					// to "a" (length 1) and only shows a toast, while "ab" goes on to search.
					if (mSearh_et.getText().toString().trim().length() < 2) {
						ModelUtils.showToast(this, R.string.count_large_two);
					} else {
						isNewSearch = true;
						mNextPageInfo = new NextPageInfo(WAPI.get_search_list_url(mSearh_et
								.getText().toString().trim()));
						currentPageUrl = mNextPageInfo.getNextPage();
						mWait_pb.setVisibility(View.VISIBLE);
						doSearch();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Same flow as the search button but without the two-character minimum; returning false
		// leaves the event unconsumed.
		if (!isLoading) {
			if (!NetworkUtils.isOpenNetwork(SearchActivity.this)) {
				ModelUtils.showNoNetToast(SearchActivity.this);
			} else if (!"".equals(mSearh_et.getText().toString().trim())) {
				isNewSearch = true;
				mNextPageInfo = new NextPageInfo(WAPI.get_search_list_url(mSearh_et
						.getText().toString().trim()));
				currentPageUrl = mNextPageInfo.getNextPage();
				mWait_pb.setVisibility(View.VISIBLE);
				doSearch();
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!NetworkUtils.isOpenNetwork(SearchActivity.this)) {
			ModelUtils.showNoNetToast(SearchActivity.this);
		} else {
			// 跳转至详细界面
			Intent i = new Intent();
			i.setClass(SearchActivity.this, NewsDetailActivity.class);
			// Rows are offset by one against mNewsList, so list position 1 opens element 0.
			i.putExtra("newsInfo", mNewsList.get(position - 1));
			startToActivity(i);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<MyListView> refreshView) {
		// mNextPageInfo is only created by a search; before one, or when no next page is left, a
		// worker thread waits one second, then on the UI thread hides
		// the spinner, shows the end-of-list toast and ends the refresh, keeping the UI thread
		// free during the wait.
		if (mNextPageInfo == null || "".equals(mNextPageInfo.getNextPage())) {
			new Thread() {
				public void run() {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWait_pb.setVisibility(View.GONE);
							ModelUtils.showToast(SearchActivity.this, R.string.the_end);
							mListView.onRefreshComplete();
						}
					});
				};
			}.start();
		} else if (!isLoading) {
			// Otherwise the next page becomes the current URL, and LoadTask appends its results
			// because isNewSearch is already false after the first page. A load still running ends
			// this refresh itself.
			currentPageUrl = mNextPageInfo.getNextPage();
			doSearch();
		}

	}

	/**
	 * 下载数据
	 */
	private void doSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearh_et.getWindowToken(), 0);
		new LoadTask().execute();
	}

	private class NewsListAdapter extends BaseAdapter implements View.OnClickListener {
		@Override
		public int getCount() {
			return mNewsList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NewsHolder holder;
			// A row is inflated once and its child views cached in a NewsHolder tag; recycled rows
			// read the tag instead of looking the views up again.
			if (convertView == null) {
				holder = new NewsHolder();
				convertView = mInflater.inflate(R.layout.list_item_news, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				holder.play = (Button) convertView.findViewById(R.id.btn_play);
				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}
			NewsInfo newsinfo = mNewsList.get(position);

			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);

			String imageurl = newsinfo.thumburl;
			if (null != imageurl && !"".equals(imageurl)) {
				mImageLoader.LoadImage(imageurl, holder.thumb);
			} else {
				holder.thumb.setImageResource(R.drawable.default_thumb);
			}

			// Only items of type "video" get the play button, the dv image and click handling. The
			// item is stored as the tag so onClick can reach its playurl. The else branch must
			// hide these views and turn off thumbnail clicks, because a recycled row may still
			// show them from an earlier video item.
			if ("video".equals(newsinfo.type)) {
				holder.play.setVisibility(View.VISIBLE);
				holder.dv.setVisibility(View.VISIBLE);
				holder.play.setTag(newsinfo);
				holder.thumb.setTag(newsinfo);
				holder.play.setOnClickListener(this);
				holder.thumb.setOnClickListener(this);
			} else {
				holder.play.setVisibility(View.GONE);
				holder.dv.setVisibility(View.GONE);
				holder.thumb.setClickable(false);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			if (!NetworkUtils.isOpenNetwork(SearchActivity.this)) {
				ModelUtils.showNoNetToast(SearchActivity.this);
			} else {
				NewsInfo ni = (NewsInfo) v.getTag();
				playUrl(ni.playurl);
			}
		}

		private class NewsHolder {
			ImageView dv;
			TextView title;
			TextView publishtime;
			ImageView thumb;
			Button play;
		}
	}

	private class LoadTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Object... params) {
			String scontent = WAPI.get_content_from_remote_url(currentPageUrl,
					10000);
			WAPI.parse_search_list_content(scontent, dataList, mNextPageInfo);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A new search replaces the old results, while any later page is appended after them.
			if (isNewSearch) {
				mNewsList.clear();
			}
			mNewsList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			// Only a new search jumps back to the top. isNewSearch then turns false so following
			// pages append, and isLoading is released to allow the next search.
			if (isNewSearch) {
				mListView.scrollTo(0, 0);
			}
			mListView.onRefreshComplete();
			if (mWait_pb.isShown()) {
				mWait_pb.setVisibility(View.GONE);
			}
			isNewSearch = false;
			isLoading = false;
		}
	}

}

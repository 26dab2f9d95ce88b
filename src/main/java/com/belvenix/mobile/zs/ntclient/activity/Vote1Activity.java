/*
 * Lists polls from a remote JSON feed in a pull-to-refresh list and opens a detail screen for a
 * tapped row. UpLoadTask fetches the page held by mNextPageInfo off the UI thread, parses it with
 * the poll parser and merges the result into mList in onPostExecute for the adapter. onCreate only
 * sets the first-page URL, and loading starts in onResume, so the list reloads from page 1 each
 * time the screen returns to the foreground. Pull-down also reloads page 1, and pull-up appends
 * pages until the next-page string is empty.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 投票
 */
public class Vote1Activity extends BasePlayerActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<MyListView>,
		AdapterView.OnItemClickListener,
		MyAlertDialog.OnMyAlertDialogButtonClickedListener {
	private UpLoadListAdapter mAdapter;
	private LayoutInflater mInflater;
	private PullToRefreshListView mListView;
	/**
	 * Backing rows for the adapter, replaced or extended only in UpLoadTask.onPostExecute.
	 */
	private List<NewsInfo> mList;
	/**
	 * Paging cursor, reset to the first poll page in onCreate, onResume and pull-down, and passed
	 * to the parser so that pull-up can read the next URL.
	 */
	private NextPageInfo mNextPageInfo;
	private AsyncImageLoader mImageLoader;
	private ProgressBar mWait_pb;
	private MySQliteOpenHelper mHelper;
	private boolean isLogin;
	private String mUsername;
	/**
	 * Used as both the request code and the expected result code for the login screen.
	 */
	public static final int TOLOGIN = 10000;

	@Override
	protected int setLayout() {
		return R.layout.activity_uploadlist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mWait_pb is set only in initBase, so initBase must have run within super.onCreate; the
		// spinner stays up until the first onResume load completes.
		mWait_pb.setVisibility(View.VISIBLE);
		// Sets the URL but starts no load, since onResume, which follows onCreate, does the first
		// fetch.
		mNextPageInfo = new NextPageInfo(
				"http://portal.example/?json=poll/get_poll_list");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one, from the first page; "up" clears the
		// list before adding the fetched page.
		mNextPageInfo = new NextPageInfo(
				"http://portal.example/?json=poll/get_poll_list");
		new UpLoadTask("up").execute();
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this,
				this, "投票");
	}

	@Override
	protected void initBase() {
		mWait_pb = (ProgressBar) findViewById(R.id.pb_wait_uploadlist);
		mImageLoader = new AsyncImageLoader();
		mInflater = LayoutInflater.from(this);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_content_uploadlist);
		mList = new ArrayList<NewsInfo>();
		mAdapter = new UpLoadListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		mHelper = new MySQliteOpenHelper(this);

		// Reads the stored username through mHelper, so it must run after mHelper is created.
		checkLogin();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when the login screen returns TOLOGIN with a non-null Intent; it then opens
		// MyUploadActivity and records the login.
		if (requestCode == TOLOGIN && resultCode == TOLOGIN && data != null) {
			startToActivity(new Intent(this, MyUploadActivity.class));
			isLogin = true;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; any other view id is ignored.
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Renders poll rows from mList, and also handles taps on video thumbnails, which carry their
	 * NewsInfo as the view tag.
	 */
	private class UpLoadListAdapter extends BaseAdapter implements
			View.OnClickListener {

		@Override
		public int getCount() {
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
			NewsHolder holder = null;
			// A new row finds its child views once, including the comment-count text, and caches
			// them in the holder; a recycled row reads the holder from its tag.
			if (convertView == null) {
				holder = new NewsHolder();
				convertView = mInflater.inflate(R.layout.list_item_news, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView
						.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				holder.yuedu = (TextView) convertView
						.findViewById(R.id.tv_yuedu);
				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}
			NewsInfo newsinfo = mList.get(position);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);
			// The comment count fills the tv_yuedu text view.
			holder.yuedu.setText(newsinfo.comment_count);
			String imageurl = newsinfo.thumburl;
			// A missing or empty thumbnail URL falls back to the default drawable; otherwise the
			// image loads asynchronously.
			if (imageurl == null || "".equals(imageurl)) {
				holder.thumb.setImageResource(R.drawable.default_thumb);
			} else {
				mImageLoader.LoadSmallImage(imageurl, holder.thumb);
			}
			// Both branches reset dv and thumbnail clickability, so a recycled row does not keep a
			// previous video row's state.
			if ("video".equals(newsinfo.type)) {
				holder.dv.setVisibility(View.VISIBLE);
				holder.thumb.setTag(newsinfo);
				holder.thumb.setOnClickListener(this);
			} else {
				holder.dv.setVisibility(View.GONE);
				holder.thumb.setClickable(false);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Playback needs an open network; without one, only a toast is shown.
			if (!NetworkUtils.isOpenNetwork(Vote1Activity.this)) {
				ModelUtils.showNoNetToast(Vote1Activity.this);
			} else {
				NewsInfo ni = (NewsInfo) v.getTag();
				Vote1Activity.this.playUrl(ni.downurl);
			}
		}

		private class NewsHolder {
			TextView title, publishtime, yuedu;
			ImageView thumb, dv;
		}
	}

	private class UpLoadTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();

		private String position = "";

		public UpLoadTask(String position) {
			this.position = position;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Runs in the background and writes only to the task's dataList; mList is changed
			// later on the UI thread in onPostExecute.
			String scontent = WAPI.get_content_from_remote_url(
					mNextPageInfo.getNextPage(), 4000);
			WAPI.parse_vote_detail_list_content(scontent, dataList,
					mNextPageInfo);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// "up" replaces the list, while "down" appends after the existing rows.
			if ("up".equals(position)) {
				mList.clear();
			}
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			if (mWait_pb.isShown()) {
				mWait_pb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// Starting from a fresh first-page cursor drops any paging progress before the list is
		// replaced.
		mNextPageInfo = new NextPageInfo(
				"http://portal.example/?json=poll/get_poll_list");
		new UpLoadTask("up").execute();
		if (mWait_pb.isShown()) {
			mWait_pb.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// An empty next-page string ends paging: no fetch runs, and after a one-second background
		// wait the UI thread shows the end toast and stops the pull animation.
		if ("".equals(mNextPageInfo.getNextPage())) {
			new Thread() {
				public void run() {
					super.run();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Toasts and onRefreshComplete touch views, so they are posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ModelUtils
									.showToast(Vote1Activity.this, R.string.the_end);
							mListView.onRefreshComplete();
						}
					});

				};
			}.start();
		} else {
			new UpLoadTask("down").execute();
			if (mWait_pb.isShown()) {
				mWait_pb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent();
		i.setClass(this, VoteDetailActivity.class);
		// Positions run one ahead of mList, so position 1 opens mList.get(0).
		i.putExtra("newsInfo", mList.get(arg2 - 1));
		startToActivity(i);
	}

	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,
			int index) {
		// Any index except 1 starts LoginActivity for a TOLOGIN result.
		if (index != 1) {
			startToActivityForResult(new Intent(this, LoginActivity.class),
					TOLOGIN);
		}
	}

	private boolean checkLogin() {
		mUsername = mHelper.getUsername();
		// Only the empty string counts as logged out; null or any other name sets isLogin to true.
		if (!"".equals(mUsername)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
		return isLogin;
	}
}

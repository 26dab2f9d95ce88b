/*
 * Shows a paged, pull-to-refresh list of posts from a remote JSON feed, with a title-bar button
 * that opens the user's uploads once logged in. UpLoadTask does the loading: doInBackground
 * fetches the URL held by mNextPageInfo and parses it into the task's own list, then onPostExecute
 * merges that list into mList on the UI thread, where the adapter reads it. onCreate and pull-down
 * reset mNextPageInfo to page 1 and replace the list. Pull-up appends the next page until
 * getNextPage() returns an empty string. Login state comes from a stored username read in initBase
 * and is also set by a successful login result.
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
 * 网民上传
 */
public class UploadListActivity extends BasePlayerActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<MyListView>,
		AdapterView.OnItemClickListener,
		MyAlertDialog.OnMyAlertDialogButtonClickedListener {
	private UpLoadListAdapter mAdapter;
	private LayoutInflater mInflater;
	private PullToRefreshListView mListView;
	/**
	 * Backing rows for the adapter, changed only in UpLoadTask.onPostExecute, which then calls
	 * notifyDataSetChanged.
	 */
	private List<NewsInfo> mList;
	/**
	 * Paging cursor, replaced by a page-1 instance on first load and on each pull-down; it is
	 * handed to the parser, and pull-up reads the next URL from it.
	 */
	private NextPageInfo mNextPageInfo;
	private AsyncImageLoader mImageLoader;
	private ProgressBar mWait_pb;
	private MySQliteOpenHelper mHelper;
	private boolean isLogin;
	private String mUsername;
	/**
	 * Serves both as the request code for the login screen and as the result code expected back in
	 * onActivityResult.
	 */
	public static final int TOLOGIN = 10000;

	@Override
	protected int setLayout() {
		return R.layout.activity_uploadlist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mWait_pb is assigned only in initBase, so initBase must already have run inside
		// super.onCreate; the spinner stays visible until the first load finishes.
		mWait_pb.setVisibility(View.VISIBLE);
		mNextPageInfo = new NextPageInfo(
				"http://portal.example/?json=get_category_posts&id=8&page=1");
		// "up" makes onPostExecute clear mList before adding, so the first page replaces the
		// current rows.
		new UpLoadTask("up").execute();
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.uploadlist,
				this, this, R.string.upload);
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
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mHelper = new MySQliteOpenHelper(this);

		// Must come after mHelper is created, because it reads the stored username through it.
		checkLogin();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three must hold: the screen started with TOLOGIN must return TOLOGIN as well, with a
		// non-null Intent; otherwise isLogin keeps its old value.
		if (requestCode == TOLOGIN && resultCode == TOLOGIN && data != null) {
			startToActivity(new Intent(this, MyUploadActivity.class));
			isLogin = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		case R.id.btn_upload_title:
			if (!isLogin) {
				// The prompt's button callback is onMyAlertDialogButtonClicked, which opens the
				// login screen for a result.
				ModelUtils.showToLoginDialog(this, this);
			} else {
				startToActivity(new Intent(this, MyUploadActivity.class));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Renders mList rows, and doubles as the click listener for video thumbnails, which carry
	 * their NewsInfo as the view tag.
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
			// Only a newly inflated row looks up its child views; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				holder = new NewsHolder();
				convertView = mInflater.inflate(R.layout.list_item_news, null);
				// Every row is created in this branch, so recycled rows keep this section hidden
				// too.
				convertView.findViewById(R.id.main_rel).setVisibility(
						View.GONE);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView
						.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}
			NewsInfo newsinfo = mList.get(position);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);
			String imageurl = newsinfo.thumburl;
			// A null or empty URL shows the bundled default thumbnail; any other value is loaded
			// asynchronously into the ImageView.
			if (imageurl == null || "".equals(imageurl)) {
				holder.thumb.setImageResource(R.drawable.default_thumb);
			} else {
				mImageLoader.LoadSmallImage(imageurl, holder.thumb);
			}
			// Both branches set dv and the thumbnail's clickability, so a recycled row that showed
			// a video does not keep those settings for a non-video item.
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
			// With no open network only a toast is shown; otherwise the NewsInfo tagged in getView
			// supplies the URL passed to playUrl.
			if (!NetworkUtils.isOpenNetwork(UploadListActivity.this)) {
				ModelUtils.showNoNetToast(UploadListActivity.this);
			} else {
				NewsInfo ni = (NewsInfo) v.getTag();
				UploadListActivity.this.playUrl(ni.downurl);
			}
		}

		private class NewsHolder {
			TextView title, publishtime;
			ImageView thumb, dv;
		}
	}

	private class UpLoadTask extends AsyncTask<Object, Void, Void> {

		private String position = "";
		private ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();

		public UpLoadTask(String position) {
			this.position = position;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Runs off the UI thread, so it fills only the task's own dataList and leaves mList to
			// onPostExecute; the parser also receives mNextPageInfo, which the next pull-up reads.
			String scontent = WAPI.get_content_from_remote_url(
					mNextPageInfo.getNextPage(), 4000);
			WAPI.parse_fwz_detail_list_content(scontent, dataList,
					mNextPageInfo);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so rows are refreshed, the pull animation ends and the
			// first-load spinner is hidden.
			// "up" replaces the list with the fetched page, while any other value appends to it.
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
		// A fresh page-1 cursor discards the earlier paging position before the "up" load replaces
		// the list.
		mNextPageInfo = new NextPageInfo(
				"http://portal.example/?json=get_category_posts&id=8&page=1");
		new UpLoadTask("up").execute();
		if (mWait_pb.isShown()) {
			mWait_pb.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// An empty next-page string means no further pages, so no fetch runs.
		if ("".equals(mNextPageInfo.getNextPage())) {
			// Waits one second on a background thread, then uses runOnUiThread because toasts and
			// onRefreshComplete must run on the UI thread.
			new Thread() {
				public void run() {
					super.run();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							if (mWait_pb.isShown()) {
								mWait_pb.setVisibility(View.GONE);
							}
							ModelUtils.showToast(UploadListActivity.this, R.string.the_end);
							mListView.onRefreshComplete();
						}
					});
				};
			}.start();
		} else {
			// "down" keeps the existing rows and appends the fetched page after them.
			new UpLoadTask("down").execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent();
		i.setClass(this, NewsDetailActivity.class);
		// The clicked position is one ahead of the mList index, so position 1 sends mList.get(0)
		// to the detail screen.
		i.putExtra("newsInfo", mList.get(arg2 - 1));
		startToActivity(i);
	}

	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,
			int index) {
		// Any button index other than 1 opens the login screen; index 1 only lets the dialog
		// close.
		if (index != 1) {
			startToActivityForResult(new Intent(this, Log1Activity.class),
					TOLOGIN);
		}
	}

	/**
	 * Only an exact empty string counts as logged out; any other value, null included, sets
	 * isLogin to true.
	 */
	private boolean checkLogin() {
		mUsername = mHelper.getUsername();
		if (!"".equals(mUsername)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
		return isLogin;
	}
}

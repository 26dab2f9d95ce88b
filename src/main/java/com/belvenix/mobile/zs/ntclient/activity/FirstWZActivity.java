/*
 * Shows a paged, pull-to-refresh list of posts from one category feed; video entries play from
 * their thumbnail and any row opens NewsDetailActivity. Paging state lives in mNextPageInfo. A
 * pull-down resets it to page 1 and runs UpLoadTask with "up", which replaces mList. A pull-up
 * runs it with "down", which appends, unless the next-page URL is empty. The upload button is
 * gated by isLogin, which comes from the stored username or a login result.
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

public class FirstWZActivity extends BasePlayerActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<MyListView>, AdapterView.OnItemClickListener,
		MyAlertDialog.OnMyAlertDialogButtonClickedListener {
	private LayoutInflater mInflater;
	private PullToRefreshListView mListView;
	private UpLoadListAdapter mAdapter;
	private List<NewsInfo> mList;
	private NextPageInfo mNextPageInfo;
	private AsyncImageLoader mImageLoader;
	private MySQliteOpenHelper mHelper;
	private String mUsername;
	private boolean isLogin;
	/**
	 * Serves as both the request code for LoginActivity and the result code it must send back;
	 * onActivityResult requires both to match.
	 */
	public static final int TOLOGIN = 10000;
	private ProgressBar mWait_pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mWait_pb is assigned only in initBase, so this line relies on initBase having run inside
		// super.onCreate.
		mWait_pb.setVisibility(View.VISIBLE);
		mNextPageInfo = new NextPageInfo("http://news.example/?json=get_category_posts&id=3&page=1");
		new UpLoadTask("up").execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_uploadlist;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.uploadlist, this, this, "往期回顾");
	}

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
		checkLogin();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result whose request and result codes are both 10000 and whose data is non-null
		// counts as a login; it opens MyUploadActivity at once and marks the user as logged in.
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
				ModelUtils.showToLoginDialog(this, this);
			} else {
				startToActivity(new Intent(this, MyUploadActivity.class));
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent();
		i.setClass(this, NewsDetailActivity.class);
		// The row position runs one ahead of the mList index here, so row 1 opens mList.get(0).
		i.putExtra("newsInfo", mList.get(position - 1));
		startToActivity(i);
	}

	/************************************** PullTORefresh **********************************************/
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// Resetting to page 1 and passing "up" makes the task clear mList before adding, so a
		// pull-down replaces the list instead of extending it.
		mNextPageInfo = new NextPageInfo("http://news.example/?json=get_category_posts&id=3&page=1");
		new UpLoadTask("up").execute();
		if (mWait_pb.isShown()) {
			mWait_pb.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// An empty next-page URL means there are no more pages. The pull indicator stays up for
		// about a second on a background thread. The end toast and onRefreshComplete then run on
		// the UI thread, since views may only be touched there.
		if ("".equals(mNextPageInfo.getNextPage())) {
			new Thread() {
				public void run() {
					super.run();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ModelUtils.showToast(FirstWZActivity.this, R.string.the_end);
							mListView.onRefreshComplete();
						}
					});
				}
			}.start();
		} else {
			new UpLoadTask("down").execute();
			if (mWait_pb.isShown()) {
				mWait_pb.setVisibility(View.GONE);
			}
		}
	}

	/************************************** uploadListAdapter **********************************************/
	private class UpLoadListAdapter extends BaseAdapter implements View.OnClickListener {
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
			NewsHolder holder;
			// Rows are recycled: a new row inflates the layout and caches its views in a
			// NewsHolder tag, while a reused row just reads that holder back.
			if (convertView == null) {
				holder = new NewsHolder();
				convertView = mInflater.inflate(R.layout.list_item_news, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				holder.yuedu = (TextView) convertView.findViewById(R.id.tv_yuedu);
				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}
			NewsInfo newsinfo = mList.get(position);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);
			holder.yuedu.setText(newsinfo.comment_count);
			String imageurl = newsinfo.thumburl;
			// A null or empty thumbnail URL falls back to the bundled default image instead of
			// starting a load.
			if (imageurl != null && !"".equals(imageurl)) {
				mImageLoader.LoadSmallImage(imageurl, holder.thumb);
			} else {
				holder.thumb.setImageResource(R.drawable.default_thumb);
			}
			// Only "video" items show the dv marker and get a clickable thumbnail. The item is
			// stored as the thumbnail's tag so onClick below can tell which entry was tapped.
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
			// Without a network the tap only shows a toast; otherwise the entry's downurl goes to
			// playUrl from BasePlayerActivity.
			if (!NetworkUtils.isOpenNetwork(FirstWZActivity.this)) {
				ModelUtils.showNoNetToast(FirstWZActivity.this);
				return;
			}
			NewsInfo ni = (NewsInfo) v.getTag();
			playUrl(ni.downurl);
		}

		private class NewsHolder {
			TextView publishtime;
			TextView title;
			ImageView thumb;
			ImageView dv;
			TextView yuedu;
		}
	}

	/************************************** load **********************************************/
	private class UpLoadTask extends AsyncTask<Object, Void, Void> {
		/**
		 * "up" clears mList before adding the new page; any other value, such as "down", keeps the
		 * existing rows.
		 */
		private String position = "";
		private ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();

		public UpLoadTask(String position) {
			this.position = position;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Fetches whatever URL mNextPageInfo currently holds; the parser also receives
			// mNextPageInfo, whose getNextPage the next pull-up reads.
			String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(),
					4000);
			WAPI.parse_fwz_detail_list_content(scontent, dataList, mNextPageInfo);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after every load in either direction, so the list redraws, the
			// pull indicator closes and the first-load spinner hides. The list the adapter reads
			// changes only here, on the UI thread.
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

	/**************************************** login ********************************************/
	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog, int which) {
		// Button index 1 just closes the dialog; any other index starts LoginActivity for a
		// TOLOGIN result handled in onActivityResult.
		switch (which) {
		case 1: // NoClick
			break;
		default: // Ok
			startToActivityForResult(new Intent(this, LoginActivity.class), TOLOGIN);
			break;
		}
	}

	/******************************************** boolean *************************************************/
	private boolean checkLogin() {
		// An empty stored username means logged out. This runs once from initBase; after that,
		// only a matching login result changes isLogin.
		mUsername = mHelper.getUsername();
		if (!"".equals(mUsername)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
		return isLogin;
	}
}

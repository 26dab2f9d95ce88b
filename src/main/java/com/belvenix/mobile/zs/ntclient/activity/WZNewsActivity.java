/*
 * Lists news posts in a pull-to-refresh list, opens a post's details on tap and plays video posts
 * from their thumbnail. setLayout, setTitleModel and initBase override BasePlayerActivity hooks;
 * onCreate then shows the spinner and loads page 1. Pull-down rebuilds the paging cursor at page 1
 * and replaces mList, pull-up appends the cursor's next page, and an empty next page ends paging.
 * The upload button in the title bar opens MyUploadActivity when the user is logged in. Otherwise
 * it shows a login dialog leading to LoginActivity, whose result is handled in onActivityResult.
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

public class WZNewsActivity extends BasePlayerActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<MyListView>, AdapterView.OnItemClickListener, MyAlertDialog.OnMyAlertDialogButtonClickedListener{

	private MySQliteOpenHelper mHelper;
	private ProgressBar mWait_pb;
	private AsyncImageLoader mImageLoader;
	private PullToRefreshListView mListView;
	private UpLoadListAdapter mAdapter;
	private LayoutInflater mInflater;
	private List<NewsInfo> mList;
	
	private NextPageInfo mNextPageInfo;
	
	private String mUsername;
	private boolean isLogin;
	
	public final static int TOLOGIN = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs initBase to have assigned mWait_pb already; the first load reuses the pull-down
		// path by passing "up".
		mWait_pb.setVisibility(View.VISIBLE);
		mNextPageInfo = new NextPageInfo("http://api.example/?json=get_category_posts&id=2&page=1");
		new UpLoadTask("up").execute();
	}
	
	@Override
	protected int setLayout() {
		return R.layout.activity_uploadlist;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.uploadlist, this, this,"南宁问政");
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
		checkLogin();
	}
	/**
	 * Continues to MyUploadActivity only when the TOLOGIN request comes back with TOLOGIN as its
	 * result code and non-null data. isLogin is then set directly rather than reread from the
	 * database.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TOLOGIN:
			if (resultCode == TOLOGIN) {
				if (data != null) {
					startToActivity(new Intent(WZNewsActivity.this,MyUploadActivity.class));
					isLogin = true;
				}
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		case R.id.btn_upload_title:
			// Upload needs a login; otherwise the dialog's callback opens LoginActivity for a
			// result.
			if(!isLogin){
				ModelUtils.showToLoginDialog(this, this);
			}else{
				startToActivity(new Intent(WZNewsActivity.this,MyUploadActivity.class));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Tapping the first post gives arg2 = 1 and sends mList.get(0). Passing the NewsInfo object as
	 * an extra requires it to be Serializable or Parcelable.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent();
		i.setClass(WZNewsActivity.this,NewsDetailActivity.class);
		// position 0 belongs to the pull-to-refresh header
		i.putExtra("newsInfo", mList.get(arg2 -1));
		startToActivity(i);
	}

	/**
	 * Replacing the cursor discards any paging progress, so the reload always starts again at page
	 * 1, and "up" makes the task clear mList before adding.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<MyListView> refreshView) {
		mNextPageInfo = new NextPageInfo("http://api.example/?json=get_category_posts&id=2&page=1");
		new UpLoadTask("up").execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// An empty next page means paging is finished: no request is made, and after a one-second
		// wait off the UI thread the end toast is shown and the refresh animation stopped.
		if("".equals(mNextPageInfo.getNextPage())){
			new Thread(){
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
							ModelUtils.showToast(WZNewsActivity.this, R.string.the_end);
							mListView.onRefreshComplete();
						}
					});
					
				};
			}.start();
		}else{
			new UpLoadTask("down").execute();
		}
	}
	
	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,
			int index) {
		// any button other than index 1 leads to the login screen
		if (index != 1) {
			// Started for a result with TOLOGIN so onActivityResult can send the user on to the
			// upload screen after logging in.
			startToActivityForResult(new Intent(WZNewsActivity.this,LoginActivity.class), TOLOGIN);
		}
	}
	private boolean checkLogin() {
		mUsername = mHelper.getUsername();
		if (!"".equals(mUsername)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
		return isLogin;
	}
	/**
	 * Adapter over mList that also acts as the click listener for video thumbnails, reading the
	 * tapped row's NewsInfo from the thumbnail's tag.
	 */
	private class UpLoadListAdapter extends BaseAdapter implements View.OnClickListener{

		@SuppressWarnings("static-access")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			NewsHolder holder;
			if (convertView == null) {
				holder = new NewsHolder();
				convertView = mInflater.inflate(R.layout.list_item_news, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
				holder.yuedu = (TextView) convertView.findViewById(R.id.tv_yuedu);
				convertView.setTag(holder);
			}else {
				holder = (NewsHolder) convertView.getTag();
			}
			NewsInfo newsinfo = mList.get(position);
			holder.title.setText(newsinfo.title);
			holder.publishtime.setText(newsinfo.publishtime);
			holder.yuedu.setText(newsinfo.comment_count);
			String imageurl = newsinfo.thumburl;
			// Rows are recycled, so every row sets its thumbnail: an async load for a non-empty
			// URL, the default drawable otherwise. Without that, an old post's picture could stay
			// visible.
			if(imageurl != null && !"".equals(imageurl)){
				mImageLoader.LoadSmallImage(imageurl, holder.thumb);
			}else{
				holder.thumb.setImageResource(R.drawable.default_thumb);
			}
			// Video rows show the play marker and store their NewsInfo on the thumbnail for
			// onClick. Other rows hide the marker and make the thumbnail not clickable, so a
			// recycled video row's thumbnail stops responding.
			if("video".equals(newsinfo.type)){
				holder.dv.setVisibility(View.VISIBLE);
				holder.thumb.setTag(newsinfo);
				holder.thumb.setOnClickListener(this);
			}else {
				holder.dv.setVisibility(View.GONE);
				holder.thumb.setClickable(false);
			}
			return convertView;
		}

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
		private class NewsHolder{
			TextView title,publishtime,yuedu;
			ImageView thumb,dv;
		}

		/**
		 * With no network only a toast is shown; otherwise the tagged post's downurl is handed to
		 * playUrl.
		 */
		@Override
		public void onClick(View v) {
			
			if(!NetworkUtils.isOpenNetwork(WZNewsActivity.this)){
				ModelUtils.showNoNetToast(WZNewsActivity.this);
			}else{
				NewsInfo ni = (NewsInfo) v.getTag();
				playUrl(ni.downurl);
			}
		}
		
	}
	/**
	 * A position of "up" makes onPostExecute replace mList, and any other value appends. The
	 * background step fetches the cursor's current page with the argument 4000 and parses it into
	 * a task-local list, so mList is only touched on the UI thread.
	 */
	private class UpLoadTask extends AsyncTask<Object, Void, Void> {

		private String position = "";
		private ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
		public UpLoadTask(String position){
			this.position = position;
		}
		@Override
		protected Void doInBackground(Object... params) {
			String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(),4000);
			WAPI.parse_fwz_detail_list_content(scontent,dataList,mNextPageInfo);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// "up" replaces the whole list while any other position appends to it. Both the clear
			// and the add run on the UI thread, right before the adapter is notified.
			if("up".equals(position))mList.clear();
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			if(mWait_pb.isShown()){
				mWait_pb.setVisibility(View.GONE);
			}
		}
	}

}

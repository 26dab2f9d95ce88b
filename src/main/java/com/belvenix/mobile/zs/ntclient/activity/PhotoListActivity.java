/*
 * Shows a pull-to-refresh list of photo news entries and opens a detail screen for the tapped
 * entry; each row has a title, a picture count and up to three thumbnail previews.
 * PhotoListLoadTask fetches the page named by mNextPageInfo off the UI thread and parses it into
 * its own list. Back on the UI thread it either replaces mList (mode "up") or extends it (mode
 * "down"), then notifies PhotoListAdapter. Creation and pull-down both reset mNextPageInfo to the
 * first page. Pull-up continues from the next page the last parse left there, or ends with a toast
 * when that value is empty.
 */
package com.belvenix.mobile.zs.ntclient.activity;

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
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class PhotoListActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<MyListView>, AdapterView.OnItemClickListener {

	private PullToRefreshListView mListView;
	private LayoutInflater mInflater;
	private AsyncImageLoader mImageLoader;
	private PhotoListAdapter mAdapter;
	/**
	 * Backing data for the adapter; it is only changed in onPostExecute on the UI thread, and each
	 * change is followed by notifyDataSetChanged.
	 */
	private ArrayList<NewsInfo> mList;
	private ProgressBar mWait_pb;
	/**
	 * Paging cursor shared by the pull handlers and the load task; the parser receives it together
	 * with each page's content.
	 */
	private NextPageInfo mNextPageInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner is shown only for the first load; onPostExecute hides it once data arrives.
		mWait_pb.setVisibility(View.VISIBLE);
		mNextPageInfo = new NextPageInfo("http://portal.example:80/plugin.php?id=nantong_source:api_get_articles&fid=71&page=1");
		// Starts at page 1 in "up" mode, so the list is filled from scratch.
		new PhotoListLoadTask("up").execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_photolist;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.photo_news);
	}

	@Override
	protected void initBase() {
		mInflater = LayoutInflater.from(this);
		mImageLoader = new AsyncImageLoader();
		mList = new ArrayList<NewsInfo>();
		mAdapter = new PhotoListAdapter();
		mWait_pb = (ProgressBar) findViewById(R.id.pb_wait_photolist);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_content_photolist);
		mListView.setOnRefreshListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back_title) {
			finishCurrentActivity();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// Pull-down discards the paging state and reloads the first page; "up" mode makes
		// onPostExecute clear mList before adding the new rows.
		mNextPageInfo = new NextPageInfo("http://portal.example:80/plugin.php?id=nantong_source:api_get_articles&fid=71&page=1");
		new PhotoListLoadTask("up").execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// An empty next-page value means the last parsed page had no successor, so no request is
		// made.
		if ("".equals(mNextPageInfo.getNextPage())) {
			// Waits one second on a separate thread rather than the UI thread. The view updates
			// are posted back with runOnUiThread because Android views may only be touched on the
			// main thread, and onRefreshComplete ends the pull-up indicator.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							mWait_pb.setVisibility(View.GONE);
							ModelUtils.showToast(PhotoListActivity.this, R.string.the_end);
							mListView.onRefreshComplete();
						}
					});
				}
			}.start();
		} else {
			// Fetches the page recorded in mNextPageInfo and appends it to the current rows.
			new PhotoListLoadTask("down").execute();
		}
	}

	/**
	 * The background half downloads and parses into dataList. No other code touches dataList until
	 * onPostExecute merges it into mList on the UI thread.
	 */
	private class PhotoListLoadTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
		/**
		 * Load mode: "up" replaces the list contents, and any other value appends.
		 */
		private String position = "";

		public PhotoListLoadTask(String position) {
			super();
			this.position = position;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Blocking network fetch of the current page, run off the UI thread; the parser then
			// fills dataList and is handed mNextPageInfo as well.
			String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(), 10000);
			WAPI.parse_picture_detail_list_content(scontent, dataList,
					mNextPageInfo);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if ("up".equals(position)) {
				mList.clear();
			}
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			// Only the initial load shows the spinner, so later refreshes skip this change.
			if (mWait_pb.isShown()) {
				mWait_pb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads mList directly, so counts and rows reflect the contents at the latest
	 * notifyDataSetChanged.
	 */
	private class PhotoListAdapter extends BaseAdapter {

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
			// The row index doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PicturesHolder holder;
			// Holder pattern: child views are looked up once per inflated row and cached in its
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new PicturesHolder();
				convertView = mInflater.inflate(R.layout.list_item_pictures, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.picnum = (TextView) convertView.findViewById(R.id.tv_picnum);
				holder.preview1 = (ImageView) convertView.findViewById(R.id.iv_preview1);
				holder.preview2 = (ImageView) convertView.findViewById(R.id.iv_preview2);
				holder.preview3 = (ImageView) convertView.findViewById(R.id.iv_preview3);
				convertView.setTag(holder);
			} else {
				holder = (PicturesHolder) convertView.getTag();
			}

			NewsInfo newsinfo = mList.get(position);

			holder.title.setText(newsinfo.title);
			// Picture count followed by a fixed suffix character.
			holder.picnum.setText(newsinfo.picnum + "\u037c");
			// All three previews are hidden first because a recycled row may still show the
			// previous entry's thumbnails.
			holder.preview1.setVisibility(View.INVISIBLE);
			holder.preview2.setVisibility(View.INVISIBLE);
			holder.preview3.setVisibility(View.INVISIBLE);
			String previewimages = newsinfo.pictures;
			if (null != previewimages && !"".equals(previewimages)) {
				// The value holds comma-separated thumbnail addresses. For example, "a.jpg,b.jpg"
				// makes preview1 and preview2 visible and leaves preview3 hidden; entries beyond
				// the third are ignored.
				String[] imgUrl = previewimages.split(",");
				if (imgUrl.length > 0) {
					holder.preview1.setVisibility(View.VISIBLE);
					// The placeholder is set before the asynchronous load so a recycled view does
					// not keep showing an old image while the new one arrives.
					holder.preview1.setImageResource(R.drawable.loading_thumb);
					mImageLoader.LoadSmallImage(imgUrl[0], holder.preview1);
				}
				if (imgUrl.length > 1) {
					holder.preview2.setVisibility(View.VISIBLE);
					holder.preview2.setImageResource(R.drawable.loading_thumb);
					mImageLoader.LoadSmallImage(imgUrl[1], holder.preview2);
				}
				if (imgUrl.length > 2) {
					holder.preview3.setVisibility(View.VISIBLE);
					holder.preview3.setImageResource(R.drawable.loading_thumb);
					mImageLoader.LoadSmallImage(imgUrl[2], holder.preview3);
				}
			}

			return convertView;
		}

		private class PicturesHolder {
			TextView title, picnum;
			ImageView preview1, preview2, preview3;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, PhotoDetailActivity.class);
		// Subtracts one from the list-view position to get the mList index, so tapping position 1
		// opens mList[0]. The entry travels as the newsInfo extra, with position fixed at 0.
		i.putExtra("newsInfo", mList.get(position - 1));
		i.putExtra("position", 0);
		startToActivity(i);
	}
}

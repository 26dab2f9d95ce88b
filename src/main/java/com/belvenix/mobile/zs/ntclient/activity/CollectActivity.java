/*
 * Favorites list: initBase, run from BaseActivity.onCreate, sets up the list, adapter and database
 * helper, and onCreate then starts a task that refills mList from the database and notifies the
 * adapter. Rows whose categoryType is TYPE_INFORMATION render as photo sets with up to three
 * previews. All other rows render as news with a thumbnail and, for videos, a play control that
 * plays downurl through BasePlayerActivity. Tapping a row opens a detail screen for a result, and
 * returning reloads the list; the long-press menu deletes an entry from both the database and the
 * list.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends BasePlayerActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Values of NewsInfo.categoryType; only TYPE_INFORMATION is tested in this class.
	 */
	public static final int TYPE_LIFE = 1;
	public static final int TYPE_NEWS = 0;
	public static final int TYPE_ONDEMAND = 2;
	public static final int TYPE_INFORMATION = 3;
	private AsyncImageLoader mImageLoader;
	private MySQliteOpenHelper mHelper;
	private ListView mListView;
	private List<NewsInfo> mList;
	private CollectAdapter mAdapter;
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task starts after super.onCreate because initBase must already have created mList,
		// mHelper and mAdapter.
		new LoadCollectTask().execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_collect;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this,
				R.string.my_collect);
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		mInflater = LayoutInflater.from(this);
		mImageLoader = new AsyncImageLoader();
		mListView = (ListView) findViewById(R.id.lv_content_collect);

		TextView tv = (TextView) findViewById(R.id.tv_tips_collect);
		// The tips view shows whenever mList is empty, for example before the first load finishes
		// or when nothing is collected.
		mListView.setEmptyView(tv);
		mList = new ArrayList<NewsInfo>();
		mAdapter = new CollectAdapter();

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// The menu has a single item with id 0, and onContextItemSelected does not check the id,
		// so selecting it deletes the pressed row.
		mListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.setHeaderTitle("确定删除");
						menu.add(0, 0, 0, "删除");
					}
				});
	}

	@Override
	protected View setGestureView() {
		// Returning null disables swipe-to-close on this screen.
		return null;
	}

	/**
	 * One row layout holds both the photo-set half and the news half; getView toggles which half
	 * is visible, so the holder caches views of both.
	 */
	class PicturesHolder {
		LinearLayout infoback, newsback;
		TextView title, picnum, newstitle, publishtime;
		ImageView preview1, preview2, preview3, thumb, dv;
		Button play;
	}

	private class CollectAdapter extends BaseAdapter implements View.OnClickListener {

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
			PicturesHolder holder;
			// A view is inflated and its children looked up only when none is recycled; reused
			// rows fetch the cached holder from the tag.
			if (convertView == null) {
				holder = new PicturesHolder();
				convertView = mInflater.inflate(R.layout.listitem_collect, null);
				holder.infoback = (LinearLayout) convertView
						.findViewById(R.id.item_collect_infoback);
				holder.title = (TextView) convertView
						.findViewById(R.id.item_collect_title);
				holder.picnum = (TextView) convertView
						.findViewById(R.id.item_collect_picnum);
				holder.preview1 = (ImageView) convertView
						.findViewById(R.id.item_collect_preview1);
				holder.preview2 = (ImageView) convertView
						.findViewById(R.id.item_collect_preview2);
				holder.preview3 = (ImageView) convertView
						.findViewById(R.id.item_collect_preview3);

				holder.newsback = (LinearLayout) convertView
						.findViewById(R.id.item_collect_newsback);
				holder.newstitle = (TextView) convertView
						.findViewById(R.id.item_collect_news_title);
				holder.publishtime = (TextView) convertView
						.findViewById(R.id.item_collect_news_publishtime);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.item_collect_news_thumb);
				holder.dv = (ImageView) convertView
						.findViewById(R.id.item_collect_news_dv);
				holder.play = (Button) convertView
						.findViewById(R.id.item_collect_news_play);

				convertView.setTag(holder);
			} else {
				holder = (PicturesHolder) convertView.getTag();
			}
			NewsInfo newsinfo = mList.get(position);

			if (newsinfo.categoryType == TYPE_INFORMATION) {
				holder.newsback.setVisibility(View.GONE);
				holder.infoback.setVisibility(View.VISIBLE);

				holder.title.setText(newsinfo.title);
				holder.picnum.setText(newsinfo.picnum + "\u037c");

				// 先隐藏三个ImageView
				holder.preview1.setVisibility(View.INVISIBLE);
				// A recycled row may still show previews from an earlier item, so all three start
				// hidden and only as many as there are URLs are shown.
				holder.preview2.setVisibility(View.INVISIBLE);
				holder.preview3.setVisibility(View.INVISIBLE);
				String previewimages = newsinfo.pictures;
				if (previewimages == null || "".equals(previewimages)) {
					// 不显示任何图像
				} else {
					// Example: "a.jpg,b.jpg" splits into 2 URLs, so preview1 and preview2 are
					// shown and preview3 stays invisible; URLs beyond the third are ignored.
					String[] imgUrl = previewimages.split(",");
					if (imgUrl.length > 0) {
						holder.preview1.setVisibility(View.VISIBLE);
						// The placeholder is set before the asynchronous load so a recycled row
						// does not keep showing the previous item's image.
						holder.preview1
								.setImageResource(R.drawable.loading_thumb);
						mImageLoader.LoadSmallImage(imgUrl[0], holder.preview1);
					}
					if (imgUrl.length > 1) {
						holder.preview2.setVisibility(View.VISIBLE);
						holder.preview2
								.setImageResource(R.drawable.loading_thumb);
						mImageLoader.LoadSmallImage(imgUrl[1], holder.preview2);
					}
					if (imgUrl.length > 2) {
						holder.preview3.setVisibility(View.VISIBLE);
						holder.preview3
								.setImageResource(R.drawable.loading_thumb);
						mImageLoader.LoadSmallImage(imgUrl[2], holder.preview3);
					}
				}
			} else {
				holder.newsback.setVisibility(View.VISIBLE);
				holder.infoback.setVisibility(View.GONE);

				holder.newstitle.setText(newsinfo.title);
				holder.publishtime.setText(newsinfo.publishtime);
				String imageurl = newsinfo.thumburl;
				// A null or empty thumbnail URL falls back to the default image instead of
				// loading.
				if (imageurl == null || "".equals(imageurl)) {
					holder.thumb.setImageResource(R.drawable.default_thumb);
				} else {
					mImageLoader.LoadImage(imageurl, holder.thumb);
				}
				// The literal is on the left, so a null type takes the non-video branch.
				if ("video".equals(newsinfo.type)) {
					holder.play.setVisibility(View.VISIBLE);
					holder.dv.setVisibility(View.VISIBLE);
					// The NewsInfo is stored in the tags so the adapter's onClick can read downurl
					// from whichever view was tapped.
					holder.play.setTag(newsinfo);
					holder.thumb.setTag(newsinfo);
					holder.play.setOnClickListener(this);
					holder.thumb.setOnClickListener(this);
				} else {
					// A recycled view may carry the listener and tag from an earlier video row, so
					// non-video rows hide the play controls and make the thumbnail non-clickable.
					holder.play.setVisibility(View.GONE);
					holder.dv.setVisibility(View.GONE);
					holder.thumb.setClickable(false);
				}
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Network state is checked at click time; without a network only a toast is shown and
			// nothing plays.
			if (!NetworkUtils.isOpenNetwork(CollectActivity.this)) {
				ModelUtils.showNoNetToast(CollectActivity.this);
			} else {
				// Only the play button and thumbnail of video rows use this listener, and getView
				// always sets their tag to a NewsInfo first.
				NewsInfo ni = (NewsInfo) v.getTag();
				playUrl(ni.downurl);
			}
		}
	}

	private class LoadCollectTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
		@Override
		protected Void doInBackground(Object... params) {
			mHelper.getCollectList(dataList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The list is cleared and refilled in place because the adapter reads the same mList
			// field.
			mList.clear();
			mList.addAll(dataList);
			// onPostExecute runs on the UI thread, so the adapter is refreshed here after the
			// background read.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The reload runs for every request and result code, so the list matches the database
		// whenever a detail screen closes.
		super.onActivityResult(requestCode, resultCode, data);
		// 重置加载数据
		new LoadCollectTask().execute();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!NetworkUtils.isOpenNetwork(this)) {
			ModelUtils.showNoNetToast(this);
		} else {
			// The clicked position indexes mList directly because the list has no header views.
			NewsInfo ni = mList.get(position);

			Intent i = new Intent();
			i.putExtra("newsInfo", ni);

			if (ni.categoryType == TYPE_INFORMATION) {
				// Photo sets open their detail screen at picture index 0.
				i.putExtra("position", 0);
				i.setClass(this, PhotoDetailActivity.class);
				startToActivityForResult(i, 0);
			} else {
				i.setClass(this, NewsDetailActivity.class);
				startToActivityForResult(i, 0);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// info.position is the long-pressed row's index; for example, the third row gives 2, and
		// that entry is removed from the database, then from mList, and the list is redrawn.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int index = info.position;
		mHelper.deleteCollect(mList.get(index));
		mList.remove(index);
		mAdapter.notifyDataSetChanged();
		return super.onContextItemSelected(item);
	}
}

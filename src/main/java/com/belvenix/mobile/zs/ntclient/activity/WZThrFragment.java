/*
 * Shows a waterfall-style list of picture posts fetched from a remote JSON feed, loading one more
 * page each time the user pulls for more. onCreateView sets up the list, its adapter, the shared
 * ImageLoader and display options, then starts the first ContentTask. Each ContentTask downloads
 * the URL returned by mNextPageInfo.getNextPage() off the UI thread and parses it into ProgramItem
 * objects, passing mNextPageInfo to the parser as well. On the UI thread the new items are
 * appended to the adapter. StaggeredAdapter sizes each thumbnail from the screen width and the
 * item's image dimensions.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.waterfall.ProgramItem;
import com.android.waterfall.XListView;
import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class WZThrFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener{
	private XListView mAdapterView;
	private NextPageInfo mNextPageInfo;
	private ImageLoader imagloader;
	private DisplayImageOptions mImageOptions;
	private StaggeredAdapter mAdapter;
	private ArrayList<ProgramItem> imageList;
	private int currentPage = 0;
	/**
	 * Holds the screen width in pixels once onCreateView has run. While it is 100 or less, getView
	 * keeps fixed 160x240 thumbnail sizes.
	 */
	public int CLIENT_SCREEN_WIDTH;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wzthr_fragment, container, false);
		// Holds the feed position. Every ContentTask asks it for the URL to fetch at the time it
		// runs.
		mNextPageInfo = new NextPageInfo("http://ask.news.example/?json=get_category_posts&id=11&page=1");
		mAdapterView = (XListView) view.findViewById(R.id.list);
		imageList = new ArrayList<ProgramItem>();
		imagloader = ImageLoader.getInstance();
		imagloader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		mAdapterView.setPullLoadEnable(true);
		mAdapterView.setXListViewListener(this);
		mAdapter = new StaggeredAdapter(getActivity(), mAdapterView, new View.OnClickListener() {
			@Override
			public void onClick(View v) { }
		});
		// Shared by every row in getView. The placeholder drawable shows while loading, for an
		// empty URL and on failure. RGB_565 takes 2 bytes per pixel instead of the 4 used by
		// ARGB_8888.
		mImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loading_thumb)
		.showImageForEmptyUri(R.drawable.loading_thumb)
		.showImageOnFail(R.drawable.loading_thumb).cacheInMemory(true)
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		mAdapterView.setAdapter(mAdapter);
		CLIENT_SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		// Loads the first page as soon as the view exists.
		new ContentTask(getActivity(),2).execute();
		return view;
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Runs once per page load. dataList belongs to each instance, so a result holds only that
	 * page's items.
	 */
	private class ContentTask extends AsyncTask<String, Integer, ArrayList<ProgramItem>> {

		private Context mContext;
		private int mType = 1;
		ArrayList<ProgramItem> dataList = new ArrayList<ProgramItem>();
		public ContentTask(Context context, int type) {
			this.mContext = context;
			this.mType = type;
		}

		@Override
		protected ArrayList<ProgramItem> doInBackground(String... params) {
			try {
	            // Any exception in the download or the parse is printed and swallowed. The task
	            // then returns whatever was added before the failure, which may be nothing.
	            String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(), 10000);
	            WAPI.parse_picture_wall_list_content(scontent,dataList,mNextPageInfo);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return dataList;
		}

		@Override
		protected void onPostExecute(ArrayList<ProgramItem> result) {
			    // Called before the size check, so the load-more footer resets even when a load
			    // fails or returns nothing.
			    mAdapterView.stopLoadMore();
				if (result != null && result.size()>0  ) {
					// The items go into imageList and, separately, into the adapter's own list.
					// Only the adapter's list drives what is displayed.
					imageList.addAll(result);
					mAdapter.addItemLast(result);
					mAdapter.notifyDataSetChanged();
				}
		}
	}
	
	public class StaggeredAdapter extends BaseAdapter{
		private ArrayList<ProgramItem> mInfos;
		private XListView mListView;
		private Context mContext;
		private View.OnClickListener oncl;
		private LruCache< Integer, Bitmap> mMemoryCache;

		public StaggeredAdapter(Context context, XListView xListView, View.OnClickListener onclick) {
			mContext = context;
			mInfos = new ArrayList<ProgramItem>();
			mListView =	 xListView;
			oncl =onclick;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProgramItem duitangInfo = mInfos.get(position);
			// A holder is made only when a row is inflated. Recycled rows reuse the holder stored
			// in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.waterfall_image, null);

				ViewHolder holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.news_pic);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.news_title);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			int imagewidth = duitangInfo.programImagewidth;
			int imageheight = duitangInfo.programImageheight;
			int listwidth = 160;
			int listheight = 240;
			if (CLIENT_SCREEN_WIDTH > 100) {
				// Splits the screen into thirds. For example, a 1080-pixel screen gives 360-pixel
				// thumbnails.
				listwidth = CLIENT_SCREEN_WIDTH / 3;

				if (imagewidth != 0) {
					// Keeps the image's aspect ratio using integer arithmetic. A 400x600 image at
					// width 360 gives 360*600/400 = 540.
					listheight = listwidth * imageheight / imagewidth;
				} else {
					// Reached only when the width is 0. A positive height then gives a 4:3
					// portrait box (360 becomes 480), and a height of 0 gives a square.
					if (imageheight > imagewidth) {
						listheight = listwidth * 4 / 3;
					} else if (imageheight < imagewidth) {
						listheight = listwidth * 3 / 4;
					} else {
						listheight = listwidth;
					}
				}
			}
			holder.contentView.setText(duitangInfo.programTitle);
				holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
						listwidth, listheight));
				 imagloader.displayImage(
						duitangInfo.programThumbpicurl, holder.imageView, mImageOptions);
			// Stores the position as the view id, so a click listener can tell which row was
			// tapped.
			convertView.setId(position);
			convertView.setOnClickListener(oncl);
			return convertView;
		}

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void addItemLast(ArrayList<ProgramItem> datas) {
			mInfos.addAll(datas);
		}

		class ViewHolder {
			ImageView imageView;
			TextView contentView;
			TextView timeView;
		}
	}

	/**
	 * Called by XListView on a pull to load more. It starts another ContentTask, whose result
	 * onPostExecute appends.
	 */
	@Override
	public void onLoadMore() {
		currentPage = currentPage +1;
		new ContentTask(getActivity(),2).execute();	
	}
	
}

/*
 * Builds a swipeable set of live-channel tabs. CategoryLoadTask fetches the categories under the
 * live forum id, and the parser fills mList with LiveListFragment pages; the page indicator is
 * then refreshed. LiveAdapter serves those fragments to the ViewPager and takes each tab title
 * from the fragment's CategoryInfo. Each fragment loads its own LiveInfo entries when its view is
 * created, and tapping an entry plays its URL through the hosting BasePlayerActivity.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.FidModel;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.CategoryInfo;
import com.belvenix.mobile.zs.ntclient.model.news.LiveInfo;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class LiveListActivity extends BasePlayerActivity implements View.OnClickListener {
	private ViewPager mViewPager;
	private PageIndicator mIndicator;
	private LiveAdapter mAdapter;
	private List<LiveListFragment> mList;
	private ProgressBar mWait_pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task uses mList and mWait_pb, both created only in initBase, so it relies on
		// initBase having run inside super.onCreate.
		new CategoryLoadTask().execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_livelist;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.live);
	}

	@Override
	protected void initBase() {
		mList = new ArrayList<LiveListFragment>();
		mAdapter = new LiveAdapter(getSupportFragmentManager());
		mWait_pb = (ProgressBar) findViewById(R.id.pb_wait_livelist);
		mIndicator = (PageIndicator) findViewById(R.id.indicator_livelist);
		mViewPager = (ViewPager) findViewById(R.id.vp_content_livelist);
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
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

	/**************************************** adapter ******************************************/
	private class LiveAdapter extends FragmentPagerAdapter {
		public LiveAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from each fragment's CategoryInfo, so every fragment placed in mList
			// needs setInfo called first, or getInfo() returns null and this line throws a
			// NullPointerException.
			return mList.get(position).getInfo().title;
		}
	}

	/**************************************** fragment ********************************************/
	public static class LiveListFragment extends Fragment implements AdapterView.OnItemClickListener {
		private LayoutInflater mInflater;
		private ListView mListView;
		private LiveListAdapter mAdapter;
		private CategoryInfo info;
		private ArrayList<LiveInfo> mList;
		private BasePlayerActivity superActivity;
		private ProgressBar mWait_pb;

		public CategoryInfo getInfo() {
			return info;
		}

		public void setInfo(CategoryInfo info) {
			this.info = info;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mInflater = inflater;
			// The cast requires the host activity to be a BasePlayerActivity; tapped items are
			// played through it, with position indexing mList directly.
			superActivity = (BasePlayerActivity) getActivity();
			View v = inflater.inflate(R.layout.fragment_livelist, null);
			mWait_pb = (ProgressBar) v.findViewById(R.id.pb_fragment_livelist);
			mListView = (ListView) v.findViewById(R.id.lv_fragment_livelist);
			mList = new ArrayList<LiveInfo>();
			mAdapter = new LiveListAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			// The load starts each time the view is created, and its URL uses info.id, so setInfo
			// must come before this.
			new LoadLiveListTask().execute();
			return v;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			superActivity.playUrl(mList.get(position).playUrl);
		}

		/**************************************** adapter ******************************************/
		private class LiveListAdapter extends BaseAdapter {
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
				// Same holder pattern as the news list: only the title TextView is cached and
				// refilled for each position.
				ItemHolder holder;
				if (convertView == null) {
					holder = new ItemHolder();
					convertView = mInflater.inflate(R.layout.list_item_live, null);
					holder.title = (TextView) convertView.findViewById(R.id.tv_title);
					convertView.setTag(holder);
				} else {
					holder = (ItemHolder) convertView.getTag();
				}
				holder.title.setText(mList.get(position).title);
				return convertView;
			}

			class ItemHolder {
				TextView title;
			}
		}

		/**************************************** task ******************************************/
		private class LoadLiveListTask extends AsyncTask<Object, Void, Void> {
			private ArrayList<LiveInfo> dataList = new ArrayList<LiveInfo>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The spinner covers this fragment's list while its entries load and is hidden
				// again in onPostExecute.
				mWait_pb.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Object... params) {
				String url = "http://source.example:80/plugin.php?id=nantong_source:api_get_articles&fid="
						+ info.id;
				String scontent = WAPI.get_content_from_remote_url(url, 0);
				WAPI.parse_live_list(scontent, dataList);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mList.addAll(dataList);
				mAdapter.notifyDataSetChanged();
				mWait_pb.setVisibility(View.GONE);
			}
		}
	}
	/**************************************** task ******************************************/
	private class CategoryLoadTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<LiveListFragment> dataList = new ArrayList<LiveListFragment>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWait_pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The forum id comes from the live entry of the FidModel singleton and is appended as
			// fid, e.g. an id of 12 ends the URL with fid=12.
			int fid = FidModel.getInstance().getLive().id;
			
			String url = "http://source.example:80/plugin.php?id=nantong_source:api_get_category&fid="+fid;
			String scontent = WAPI.get_content_from_remote_url(url, 10000);
			// The parser writes into the task's list; onPostExecute then moves it into mList, the
			// list LiveAdapter reads for count, pages and titles, and refreshes the pager and the
			// indicator on the UI thread.
			WAPI.parse_category_content_live(scontent, dataList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			mIndicator.notifyDataSetChanged();
			mWait_pb.setVisibility(View.GONE);
		}
	}
}

/*
 * Shows the sub-categories of one news section as swipeable NewsFragment pages under a page
 * indicator. setTitleModel reads the section's title resource from the intent, and initBase binds
 * an empty adapter to the ViewPager. CategoryLoadTask, started from onCreate, maps that title to a
 * category id, fetches and parses the category list off the main thread, then appends the
 * fragments to mList and refreshes the adapter and indicator.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.fragment.NewsFragment;
import com.belvenix.mobile.zs.ntclient.model.FidModel;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class NewsListActivity extends BasePlayerActivity implements
		View.OnClickListener {

	private Intent mSuperIntent;
	/**
	 * String resource id of the section title. It doubles as the key for choosing the category id,
	 * and defaults to app_name.
	 */
	private int mTitle;
	private ProgressBar mWait_pb;
	private ViewPager mViewPager;
	private PageIndicator mIndicator;
	/**
	 * Backing list for CategoryAdapter. It is only modified in onPostExecute on the main thread.
	 */
	private List<NewsFragment> mList;
	private CategoryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new CategoryLoadTask().execute();
	}

	private class CategoryLoadTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWait_pb.setVisibility(View.VISIBLE);
		}

		/**
		 * Filled on the background thread and handed to mList only in onPostExecute, so the
		 * adapter never sees a half-parsed list.
		 */
		private ArrayList<NewsFragment> dataList = new ArrayList<NewsFragment>();

		@Override
		protected Void doInBackground(Object... params) {

			int fid;

			FidModel fm = FidModel.getInstance();
			// The news category is the default. Only the life, on-demand and government-affairs
			// titles override it.
			fid = fm.getNews().id;

			// 根据标题选择栏目id
			if (mTitle == R.string.life) {
				fid = fm.getLife().id;
			} else if (mTitle == R.string.on_demand) {
				fid = fm.getOnDemmond().id;
			} else if (mTitle == R.string.goverment_affairs) {
				fid = fm.getGovernment().id;
			}
			String scontent = WAPI
					.get_content_from_remote_url(
							"http://news.example:80/plugin.php?id=nantong_source:api_get_category&fid="
									+ fid, 10000);
			// Parses the fetched response into NewsFragment entries appended to dataList.
			WAPI.parse_category_content(scontent, dataList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			// Both the pager adapter and the indicator must be notified, or the tabs would not
			// match the new pages.
			mIndicator.notifyDataSetChanged();
			mWait_pb.setVisibility(View.GONE);
		}
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_newslist;
	}

	@Override
	protected TitleModel setTitleModel() {
		mSuperIntent = getIntent();
		mTitle = mSuperIntent.getIntExtra("title", R.string.app_name);
		// mTitle is set here, and CategoryLoadTask later reads it to choose the category.
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, mTitle);
	}

	@Override
	protected void initBase() {
		mWait_pb = (ProgressBar) findViewById(R.id.pb_wait_newslist);
		mIndicator = (PageIndicator) findViewById(R.id.indicator_newslist);
		mViewPager = (ViewPager) findViewById(R.id.vp_content_newslist);
		mList = new ArrayList<NewsFragment>();
		mAdapter = new CategoryAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back_title) {
			finishCurrentActivity();
		}
	}

	private class CategoryAdapter extends FragmentPagerAdapter {

		public CategoryAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Tab labels come from each fragment's info title.
			return mList.get(position).getInfo().title;
		}

		@Override
		public Fragment getItem(int arg0) {
			return mList.get(arg0);
		}
	}
}

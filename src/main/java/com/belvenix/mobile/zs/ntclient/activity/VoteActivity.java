/*
 * Lists polls in a swipeable pager, one fragment per poll, with a line indicator under it. On
 * start, a background task fetches the poll list and lets WAPI turn it into VoteFragment pages;
 * the main thread then appends them to mList and refreshes the pager and the indicator. Each
 * fragment then loads its own poll detail, asking with the stored user id when logged in and with
 * uid 0 otherwise. The login state is read from the local database in initBase. A successful
 * return from a login screen flips that state and makes every loaded fragment reload.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.voteview.VoteView;
import com.belvenix.mobile.zs.ntclient.fragment.BaseFragment;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.VoteInfo;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;

public class VoteActivity extends BaseActivity implements View.OnClickListener {

	private ViewPager mViewPager;
	private LinePageIndicator mIndicator;
	private VotePagerAdapter mAdapter;
	private ArrayList<VoteFragment> mList;
	private ProgressBar mWait_pb;
	private MySQliteOpenHelper mHelper;
	private String mUsername;
	private boolean isLogin;
	/**
	 * Used both as the request code and as the expected result code; onActivityResult acts only
	 * when both equal it.
	 */
	public static final int TOLOGIN = 10000;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mWait_pb, mList and mAdapter must already be set when this runs, since the task's
		// onPreExecute and onPostExecute use them.
		new LoadVoteTask().execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_vote;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.vote);
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		// Reads the login state before any load task runs, because LoadVoteTask passes isLogin to
		// the parser.
		checkLogin();
		mWait_pb= (ProgressBar) findViewById(R.id.pb_wait_vote);
		mIndicator= (LinePageIndicator) findViewById(R.id.indicator_vote);
		float density = getResources().getDisplayMetrics().density;
		mIndicator.setStrokeWidth(4*density);
		mIndicator.setLineWidth(30*density);
		
		mViewPager= (ViewPager) findViewById(R.id.vp_content_vote);
		mAdapter= new VotePagerAdapter(getSupportFragmentManager());
		// Starts empty; the adapter reads this list for every page, so the pager shows no pages
		// until the load task fills it.
		mList = new ArrayList<VoteActivity.VoteFragment>();	
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back_title) {
			finishCurrentActivity();
		}
	}
	private class LoadVoteTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<VoteFragment> dataList = new ArrayList<VoteFragment>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWait_pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Object... params) {
			String scontent = WAPI
					.get_content_from_remote_url(
							"http://api.example:80/plugin.php?id=nantong_source:api_get_polltids",
							10000);
			// Parsed fragments go into the task's list first and are then appended to mList in one
			// call on the main thread.
			WAPI.parse_vote_count(scontent, dataList,isLogin);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after loading, so the pager and the indicator redraw for the
			// new page count.
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			mIndicator.notifyDataSetChanged();
			mWait_pb.setVisibility(View.GONE);
		}

	}

	/**
	 * Pages come straight from mList, so getCount changes only when the list does, and the adapter
	 * must then be notified.
	 */
	private class VotePagerAdapter extends FragmentPagerAdapter {

		public VotePagerAdapter(FragmentManager fm) {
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
	}

	public static class VoteFragment extends BaseFragment {
		private VoteView mVoteView;
		private ProgressBar mWait_pb;
		private VoteInfo mVoteInfo;
		private Context mContext;
		private MySQliteOpenHelper mHelper;
		/**
		 * True only between onCreateView and onDestroyView, so a status update never starts a task
		 * that would touch views that are not there.
		 */
		private boolean isCreateView = false;

		public void setVoteInfo(VoteInfo voteInfo) {
			mVoteInfo = voteInfo;
			// Kept in the arguments too, so a page that the system restores still has its poll.
			Bundle args = new Bundle();
			args.putSerializable("voteInfo", voteInfo);
			setArguments(args);
		}
		
		/**
		 * Switches this poll to logged-in mode; if the view does not exist yet, no task is started
		 * here, and the next onCreateView loads the poll anyway.
		 */
		public void upDateStutes(){
			mVoteInfo.isLogin=true;
			if (isCreateView) {
				new LoadVoteDetailTask().execute();
			}
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mContext = getSuperActivity();
			// Reads the poll back from the arguments set by setVoteInfo, so setVoteInfo must have
			// been called before the fragment is shown.
			mVoteInfo = (VoteInfo) getArguments().getSerializable("voteInfo");
			mHelper = new MySQliteOpenHelper(mContext);
			View v = inflater.inflate(R.layout.fragment_vote, null);
			mWait_pb = (ProgressBar) v.findViewById(R.id.pb_fragment_vote);
			mVoteView = (VoteView) v.findViewById(R.id.vv_vote);
			mVoteView.setFragment(this);
			new LoadVoteDetailTask().execute();
			isCreateView = true;
			return v;
		}

		@Override
		public void onDestroyView() {
			isCreateView = false;
			super.onDestroyView();
		}

		private class LoadVoteDetailTask extends AsyncTask<Object, Void, Void> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mWait_pb.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Object... params) {
				String scontent = null;
				// Logged-in requests send the user id from the local database; otherwise uid is 0,
				// e.g. tid=5 yields ...&tid=5&uid=0.
				if (mVoteInfo.isLogin) {
					String uid = mHelper.getUserid();
					scontent = WAPI
							.get_content_from_remote_url(
									"http://api.example:80/plugin.php?id=nantong_source:api_get_poll&tid="
											+ mVoteInfo.id + "&uid=" + uid,
									10000);
				} else {
					scontent = WAPI
							.get_content_from_remote_url(
									"http://api.example:80/plugin.php?id=nantong_source:api_get_poll&tid="
											+ mVoteInfo.id + "&uid=" + 0,
									10000);
				}
				// The parser fills the same VoteInfo object that onPostExecute then hands to the
				// VoteView.
				WAPI.parse_vote_data(scontent,mVoteInfo);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mVoteView.setVoteInfo(mVoteInfo);
				mWait_pb.setVisibility(View.GONE);
			}

		}

	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when the login screen returns with TOLOGIN and sends data back; then every
		// existing page switches to logged-in mode.
		if (requestCode==TOLOGIN&&resultCode==TOLOGIN) {
			if (data!=null) {
				mUsername =data.getExtras().getString("username");
				isLogin = true;
				upDateAllFragment();
			}
		}
	};
	private boolean checkLogin(){
		mUsername =mHelper.getUsername();
		// An empty stored username counts as logged out; any other value counts as logged in.
		if (!"".equals(mUsername)) {
			isLogin = true;
		}else{
			isLogin = false;
		}
		return isLogin;
	}
	private void upDateAllFragment(){
		for (VoteFragment vf : mList) {
			vf.upDateStutes();
		}
	}
}

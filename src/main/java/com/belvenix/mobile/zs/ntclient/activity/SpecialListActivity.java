/*
 * Loads the list of topics from the server once when the screen is created and shows each topic's
 * name, description and icon in a ListView. LoadSpecialTask fetches and parses the topics on a
 * background thread into the shared mList, then notifies SpecialAdapter. Tapping a row opens
 * SpecialContentActivity with that topic.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.SpecialInfo;

import java.util.ArrayList;

/**
 * 专题列表界面
 * 
 * 
 */
public class SpecialListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	// Views
	private ListView mListView;
	private ProgressBar mWait_pb;

	// Datas
	private ArrayList<SpecialInfo> mList;

	// Adapter
	private SpecialAdapter mAdapter;

	// Others
	private LayoutInflater mInflater;
	private AsyncImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task uses mWait_pb, mList and mAdapter from initBase, so it must start only after
		// initBase has run.
		new LoadSpecialTask().execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_speciallist;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.special);
	}

	@Override
	protected void initBase() {
		mImageLoader = new AsyncImageLoader();
		mInflater = LayoutInflater.from(this);
		mList = new ArrayList<SpecialInfo>();

		mWait_pb = (ProgressBar) findViewById(R.id.pb_wait_speciallist);
		mListView = (ListView) findViewById(R.id.lv_content_speciallist);
		mListView.setOnItemClickListener(this);

		mAdapter = new SpecialAdapter();
		mListView.setAdapter(mAdapter);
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
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent(SpecialListActivity.this, SpecialContentActivity.class);
		// The row position indexes mList directly, and the SpecialInfo is passed as the
		// "specialInfo" extra that SpecialContentActivity reads.
		i.putExtra("specialInfo", mList.get(arg2));
		startToActivity(i);
	}

	private class SpecialAdapter extends BaseAdapter {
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
			ViewHolder vh;
			// A row view is inflated once and its children cached in a ViewHolder tag; recycled
			// rows reuse the tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_special, null);
				vh.title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.desc = (TextView) convertView.findViewById(R.id.tv_desc);
				vh.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			SpecialInfo si = mList.get(position);
			vh.title.setText(si.name);
			vh.desc.setText(si.description);
			// The placeholder is set before the async load, so a recycled row does not keep
			// showing the previous topic's icon while the new one loads.
			vh.icon.setImageResource(R.drawable.loading_thumb);
			mImageLoader.LoadSmallImage(si.icon, vh.icon);
			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView desc;
			ImageView icon;
		}

	}

	private class LoadSpecialTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<SpecialInfo> dataList = new ArrayList<SpecialInfo>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown before the fetch starts and hidden in onPostExecute once
			// the adapter has been notified.
			mWait_pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Object... params) {
			String scontent = WAPI.get_content_from_remote_url(
					"http://portal.example:80/plugin.php?id=nantong_source:api_get_topics",
					4000);
			// Parsed topics go into the task's list first and are appended to mList on the UI thread. Nothing
			// clears mList, which is filled once per screen because the task runs only from
			// onCreate.
			WAPI.parse_special_list(scontent, dataList);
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

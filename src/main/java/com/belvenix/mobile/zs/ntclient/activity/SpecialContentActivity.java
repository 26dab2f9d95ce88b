/*
 * Shows one topic passed in the "specialInfo" extra. Its name titles the screen, its icon is shown
 * at the top, and a NewsFragment added to the content frame lists news for the topic's fid.
 * LoadBannerTask then asks the server for the topic's banner and, if one is returned, loads it
 * into the same image view in place of the icon.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.fragment.NewsFragment;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.CategoryInfo;
import com.belvenix.mobile.zs.ntclient.model.news.SpecialInfo;

import java.util.HashMap;

/**
 * 专题内容界面
 * 
 */
public class SpecialContentActivity extends BasePlayerActivity implements View.OnClickListener {
	// Views
	private ImageView mIcon_iv;
	// Fragments
	private NewsFragment mFragment;
	// Datas
	private SpecialInfo mSpecialInfo;
	private AsyncImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task reads mSpecialInfo and mIcon_iv, which setTitleModel and initBase assign, so it
		// must start only after those have run.
		new LoadBannerTask().execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_specialcontent;
	}

	@Override
	protected TitleModel setTitleModel() {
		// mSpecialInfo is also read by initBase and LoadBannerTask, so this assignment must happen
		// before either of them uses it.
		mSpecialInfo = (SpecialInfo) getIntent().getSerializableExtra("specialInfo");
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, mSpecialInfo.name);
	}

	@Override
	protected void initBase() {
		mImageLoader = new AsyncImageLoader();
		mIcon_iv = (ImageView) findViewById(R.id.iv_icon_specialcontent);
		mImageLoader.LoadSmallImage(mSpecialInfo.icon, mIcon_iv);

		// The fragment receives only a CategoryInfo whose id is the topic's fid.
		CategoryInfo ci = new CategoryInfo();
		mFragment = new NewsFragment();
		ci.id = mSpecialInfo.fid;
		mFragment.setInfo(ci);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fl_content_special, mFragment, "special");
		ft.commit();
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
	
	private class LoadBannerTask extends AsyncTask<Object, Void, Void> {
		HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			String scontent = WAPI.get_content_from_remote_url("http://portal.example:80/plugin.php?id=nantong_source:api_get_banner&fid="
					+ mSpecialInfo.fid, 4000);
			map = new HashMap<String, String>();
			WAPI.parse_banner(scontent, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only a non-empty banner URL replaces the icon; otherwise the icon stays.
			if (!"".equals(map.get("banner")) && map.get("banner") != null) {
				mImageLoader.LoadImage(map.get("banner"), mIcon_iv);
			}
		}
	}

}

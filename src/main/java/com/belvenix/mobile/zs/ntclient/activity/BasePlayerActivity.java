/*
 * Base for screens that play video: it creates a PlayerManager after BaseActivity's setup and
 * forwards URLs to it. It also supplies a horizontal 0–100 progress dialog for dialog id 275, kept
 * in a field so getProgressDialog can return it for updates.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.PlayerManager;

/**
 * 播放器基类
 */
abstract public class BasePlayerActivity extends BaseActivity {
	private PlayerManager manager;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = new PlayerManager(this);
	}

	public void playUrl(String url) {
		manager.playVideo(url);
	}
	/**
	 * 以模式1播放
	 * @param url
	 */
	public void playUrl1(String url){
		manager.playVideo(url, 1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Any other id returns the dialog stored earlier, or null if id 275 was never requested.
		if (id == 275) {
			mProgressDialog = getDownloadProgressDialog(this);
		}
		return mProgressDialog;
	}

	public ProgressDialog getDownloadProgressDialog(Context context) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setMax(100);
		pd.setMessage(getString(R.string.need_player));
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(false);
		return pd;
	}
	public ProgressDialog getProgressDialog(){
		return mProgressDialog;
	}
}

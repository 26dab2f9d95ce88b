package com.belvenix.mobile.zs.ntclient.model;

import android.content.Context;

import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;

/**
 * 播放管理
 * Hands a URL to the system video player (an ACTION_VIEW intent of type video/*).
 */
public class PlayerManager {
	private Context mContext;

	public PlayerManager(Context context) {
		mContext = context;
	}

	public void playVideo(String url) {
		ModelUtils.playVideoBySysPlayer(mContext, url);
	}

	/**
	 * 以模式1播放 (live streams). The system player chooses how to play a stream itself, so the
	 * mode opens the same intent.
	 */
	public void playVideo(String url, int mode) {
		ModelUtils.playVideoBySysPlayer(mContext, url);
	}
}

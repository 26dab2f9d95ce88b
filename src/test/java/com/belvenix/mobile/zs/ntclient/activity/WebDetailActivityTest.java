package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.assertPlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

public class WebDetailActivityTest extends AppTestCase {
	private static final String PAGE = "http://news.example/p/300.html";
	private static final String LINK = "http://news.example/p/301.html";

	/**
	 * ShadowWebView keeps no history of its own, so each load is pushed as an entry. The result is
	 * a screen with two entries, as if the user had followed a link.
	 */
	private static WebDetailActivity openVisited(boolean needOneExit) {
		WebDetailActivity a = open(WebDetailActivity.class,
				new Intent().putExtra("url", PAGE).putExtra("needOneExit", needOneExit));
		WebView wv = a.findViewById(R.id.wv_content_web);
		ShadowWebView s = shadowOf(wv);
		assertEquals(PAGE, s.getLastLoadedUrl());
		s.pushEntryToHistory(PAGE);
		s.getWebViewClient().shouldOverrideUrlLoading(wv, LINK);
		assertEquals(LINK, s.getLastLoadedUrl());
		s.pushEntryToHistory(LINK);
		return a;
	}

	private static void back(WebDetailActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loadsTheUrlAndBackStepsThroughItsPagesUnlessNeedOneExit() {
		WebDetailActivity a = openVisited(false);
		// With two entries the first back calls goBack once and the screen stays open.
		back(a);
		assertEquals(1, shadowOf((WebView) a.findViewById(R.id.wv_content_web)).getGoBackInvocations());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());

		// With needOneExit set, back finishes the screen at once without calling goBack.
		WebDetailActivity b = openVisited(true);
		back(b);
		assertEquals(0, shadowOf((WebView) b.findViewById(R.id.wv_content_web)).getGoBackInvocations());
		assertTrue(b.isFinishing());
	}

	@Test
	public void telPlayvideoRtspAndM3u8Links() throws Exception {
		WebDetailActivity a = open(WebDetailActivity.class, new Intent().putExtra("url", PAGE));
		WebView wv = a.findViewById(R.id.wv_content_web);
		WebViewClient client = shadowOf(wv).getWebViewClient();

		// A tel: link starts nothing by itself; only confirming the dialog starts ACTION_CALL.
		client.shouldOverrideUrlLoading(wv, "tel:07711234567");
		assertNull(nextStarted());
		MainActivityTest.button(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				a.getString(R.string.confirm)).performClick();
		assertEquals(Intent.ACTION_CALL, nextStarted().getAction());

		String video = "http://live.news.example/vod/300.mp4";
		client.shouldOverrideUrlLoading(wv, "playvideo://" + URLEncoder.encode(video, "UTF-8"));
		assertPlays(video);
		client.shouldOverrideUrlLoading(wv, "rtsp://live.news.example/live/1");
		assertPlays("rtsp://live.news.example/live/1");
		client.shouldOverrideUrlLoading(wv, "http://live.news.example/hls/LIVE_XW.m3u8");
		assertPlays("http://live.news.example/hls/LIVE_XW.m3u8");
		a.playUrl1("http://live.news.example/hls/LIVE_DS.m3u8");
		assertPlays("http://live.news.example/hls/LIVE_DS.m3u8");
		// None of the special links replaced the loaded page.
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
	}
}

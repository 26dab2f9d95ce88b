/*
 * Checks NewsDetailActivity with posts parsed from the test server's category list. It covers HTML
 * and video display, collecting, font size, comments, each share button, link handling in the
 * WebView and back from a notification. The helpers posts, with and assertPlays are also used by
 * the collect and comment tests. Collected state and font size are both checked on a second
 * instance, to show they outlast the first one. assertPlays takes the next started intent, so it
 * must be called right after the action that plays.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.bottomtabview.BottomTabView;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;

public class NewsDetailActivityTest extends AppTestCase {
	/**
	 * A page number is appended to this list URL. The tests use pages 1 and 2.
	 */
	static final String NEWS = "http://news.example/?json=get_category_posts&id=21&page=";

	/** The posts of one list page, as the list screens get them from the server. */
	static ArrayList<NewsInfo> posts(String url) {
		ArrayList<NewsInfo> list = new ArrayList<NewsInfo>();
		// Goes through the same fetch-and-parse path as the list screens, so the NewsInfo objects
		// match what those screens pass on.
		WAPI.parse_fwz_detail_list_content(WAPI.get_content_from_remote_url(url, 4000), list, new NextPageInfo(url));
		return list;
	}

	/**
	 * The extra key "newsInfo" is the one the detail and comment screens read.
	 */
	static Intent with(NewsInfo ni) {
		return new Intent().putExtra("newsInfo", ni);
	}

	static void assertPlays(String url) {
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
		assertEquals("video/*", i.getType());
	}

	private static int color(View v) {
		// The collect button's state shows in the colour of its GradientDrawable background.
		return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void showsTheContentAndPlaysItsVideo() throws Exception {
		NewsInfo ni = posts(NEWS + 1).get(0);
		NewsDetailActivity a = open(NewsDetailActivity.class, with(ni));
		WebView wv = a.findViewById(R.id.wv_content_newsdetail);
		until(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		// The body text is kept, but the "会议视频" part is left out of the page.
		assertTrue(html.contains("会议部署地铁三号线建设"));
		assertFalse(html.contains("会议视频"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_video_show_newsdetail).getVisibility());
		assertEquals(ni.title, ((TextView) a.findViewById(R.id.video_title)).getText().toString());
		a.findViewById(R.id.video_btn_start).performClick();
		// Post 0 of page 1 has a video, and its id, 300, appears in the stream URL that plays.
		assertPlays("http://live.news.example/vod/300.m3u8");

		NewsDetailActivity b = open(NewsDetailActivity.class, with(posts(NEWS + 1).get(1)));
		WebView wv2 = b.findViewById(R.id.wv_content_newsdetail);
		until(() -> shadowOf(wv2).getLastLoadDataWithBaseURL() != null);
		// Post 1 has no video, so the video panel stays hidden.
		assertEquals(View.GONE, b.findViewById(R.id.ll_video_show_newsdetail).getVisibility());
	}

	@Test
	public void collectIsKeptAndASecondTapRemovesIt() {
		NewsInfo ni = posts(NEWS + 1).get(1);
		NewsDetailActivity a = open(NewsDetailActivity.class, with(ni));
		// The colour before collecting is kept to compare against after removal.
		int off = color(a.findViewById(R.id.bottom_btn_collect));
		a.findViewById(R.id.bottom_btn_collect).performClick();
		assertEquals(a.getString(R.string.add_collect_success_), toast());

		NewsDetailActivity b = open(NewsDetailActivity.class, with(ni));
		View collect = b.findViewById(R.id.bottom_btn_collect);
		// A new instance shows the collected colour from the start, so the state was read from
		// storage.
		assertEquals(0xFFF39C12, color(collect));
		collect.performClick();
		assertEquals(b.getString(R.string.remove_collect_success_), toast());
		assertEquals(off, color(collect));
		assertFalse(new MySQliteOpenHelper(b).queryIsCollect(ni));
	}

	@Test
	public void fontSizeIsSetAndKept() {
		NewsInfo ni = posts(NEWS + 1).get(1);
		NewsDetailActivity a = open(NewsDetailActivity.class, with(ni));
		a.findViewById(R.id.bottom_btn_font).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_font_newsdetail).getVisibility());
		((BottomTabView) a.findViewById(R.id.btv_font)).getChildAt(3).performClick();
		assertEquals(WebSettings.TextSize.LARGEST,
				((WebView) a.findViewById(R.id.wv_content_newsdetail)).getSettings().getTextSize());

		NewsDetailActivity b = open(NewsDetailActivity.class, with(ni));
		assertEquals(WebSettings.TextSize.LARGEST,
				((WebView) b.findViewById(R.id.wv_content_newsdetail)).getSettings().getTextSize());
		// The reopened screen also marks the stored size's tab as selected.
		assertTrue(((BottomTabView) b.findViewById(R.id.btv_font)).getChildAt(3).isSelected());
	}

	@Test
	public void commentOpensTheCommentList() {
		NewsInfo ni = posts(NEWS + 1).get(1);
		open(NewsDetailActivity.class, with(ni)).findViewById(R.id.bottom_btn_comment).performClick();
		Intent i = nextStarted();
		assertEquals(CommentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(ni.id, ((NewsInfo) i.getSerializableExtra("newsInfo")).id);
	}

	@Test
	public void eachShareButtonReachesTheShareServiceAndItsAnswerShows() throws Exception {
		NewsInfo ni = posts(NEWS + 1).get(1);
		NewsDetailActivity a = open(NewsDetailActivity.class, with(ni));
		a.findViewById(R.id.bottom_btn_share).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_share_newsdetail).getVisibility());
		// SHARED records each share call in order. Clearing it here lets the i-th click line up
		// with entry i.
		ShareSDK.SHARED.clear();
		int[] ids = { R.id.btn_share_weibo, R.id.btn_share_pengyou, R.id.btn_share_qq, R.id.btn_share_weixin,
				R.id.btn_share_tengxun, R.id.btn_share_kongjian, R.id.btn_share_email, R.id.btn_share_sms };
		String[] platforms = { "SinaWeibo", "WechatMoments", "QQ", "Wechat", "TencentWeibo", "QZone", "Email",
				"ShortMessage" };
		// Email and SMS share with no toast, so nothing is awaited for them.
		String[] answers = { "立即分享", "无法分享至微信", "立即分享", "无法分享至微信", "立即分享", "立即分享", null, null };
		for (int i = 0; i < ids.length; i++) {
			// The toast is reset before each click so an earlier button's toast cannot satisfy
			// this one's wait.
			ShadowToast.reset();
			a.findViewById(ids[i]).performClick();
			assertEquals(platforms[i], ShareSDK.SHARED.get(i).get("platform"));
			final String answer = answers[i];
			if (answer != null) {
				until(() -> answer.equals(toast()));
			}
		}
		// The Weibo text is the title followed straight by the static page URL.
		assertEquals(ni.title + ni.staticfile, ShareSDK.SHARED.get(0).get("text"));
		assertEquals(ni.staticfile, ShareSDK.SHARED.get(2).get("titleUrl"));
		assertEquals(ni.thumburl, ShareSDK.SHARED.get(4).get("imageUrl"));
	}

	@Test
	public void linksAskBeforeCallingOpenPicturesAndPlay() throws Exception {
		NewsDetailActivity a = open(NewsDetailActivity.class, with(posts(NEWS + 1).get(0)));
		WebView wv = a.findViewById(R.id.wv_content_newsdetail);
		WebViewClient client = shadowOf(wv).getWebViewClient();

		client.shouldOverrideUrlLoading(wv, "tel:07711234567");
		// A tel: link does not dial at once: it shows a dialog first, and the call starts only
		// after confirm.
		assertNull(nextStarted());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		MainActivityTest.button(d.getWindow().getDecorView(), a.getString(R.string.confirm)).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:07711234567", call.getDataString());

		// viewpic:N opens the picture screen at position N and flags it as coming from a news
		// detail.
		client.shouldOverrideUrlLoading(wv, "viewpic:1");
		Intent pic = nextStarted();
		assertEquals(PhotoDetailActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals(1, pic.getIntExtra("position", -1));
		assertTrue(pic.getBooleanExtra("fromNewsDetail", false));

		String video = "http://live.news.example/vod/300.mp4?a=1&b=2";
		client.shouldOverrideUrlLoading(wv, "playvideo://" + URLEncoder.encode(video, "UTF-8"));
		assertPlays(video);
		// A plain m3u8 link is handed to the player instead of being loaded in the page.
		client.shouldOverrideUrlLoading(wv, "http://live.news.example/hls/LIVE_XW.m3u8");
		assertPlays("http://live.news.example/hls/LIVE_XW.m3u8");
	}

	@Test
	public void backFromANotificationOpensTheMainMenu() {
		Intent i = with(posts(NEWS + 1).get(1)).putExtra("fromNotification", true);
		NewsDetailActivity a = open(NewsDetailActivity.class, i);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// Without fromNotification, back only finishes the screen and starts nothing.
		NewsDetailActivity b = open(NewsDetailActivity.class, with(posts(NEWS + 1).get(1)));
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(nextStarted());
		assertTrue(b.isFinishing());
	}
}

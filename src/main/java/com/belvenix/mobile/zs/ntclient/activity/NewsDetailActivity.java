/*
 * Shows one news item passed in the intent as a NewsInfo. The HTML body goes into a WebView, a
 * video header appears when the item has a play URL, and a bottom bar offers collecting, font
 * size, sharing and comments. initBase reads the item, wires the views and installs a
 * WebViewClient that routes link taps by URL pattern. NewsLoadTask, started from onCreate, reads
 * the item initBase stored, pulls a play URL from the first href, trims the body and loads it.
 * Share actions go through ShareSDK with this activity as the result listener.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.common.bottomtabview.BottomTabView;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.PreferencesModel;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsDetailActivity extends BasePlayerActivity implements
		View.OnClickListener, MyAlertDialog.OnMyAlertDialogButtonClickedListener,
		BottomTabView.OnSelectListener, PlatformActionListener {

	private MySQliteOpenHelper mHelper;
	private PreferencesModel mPreferencesModel;
	private WebView mWebView;
	private LinearLayout mVideoPlay_ll;
	private LinearLayout mFront_ll;
	private LinearLayout mShare_ll;
	private BottomTabView mTabView;
	/**
	 * Read from the "newsInfo" intent extra in initBase. NewsLoadTask may overwrite its playurl,
	 * and the same object is forwarded to the comment and photo screens.
	 */
	private NewsInfo mNewsInfo;
	private WebViewClient mClient;

	private Intent mIntent;
	private Button mCollect_btn;
	/**
	 * Mirrors whether mNewsInfo has a collect row in the database. It is set in initBase and
	 * flipped by doCollect after each insert or delete.
	 */
	private boolean isCollect;
	/**
	 * Body HTML as rewritten by NewsLoadTask. It is written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs after the background step completes.
	 */
	private String mContent;
	private AsyncImageLoader mImageLoader;
	/**
	 * Holds the last tel: URL tapped in the page, so the confirmation dialog callback knows what
	 * number to dial.
	 */
	private String telephone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task dereferences mNewsInfo and the views, so those must already be set when
		// super.onCreate returns.
		new NewsLoadTask().execute();
	}

	private class NewsLoadTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			mContent = mNewsInfo.content;
			// At most one CJK character means the body is only scanned for a play URL and is not
			// trimmed.
			if (!gethanzi(mContent)) {
				// Splitting on the opening of an href attribute makes str[1] start with the first
				// link target. For example, <p><a href="v.m3u8">x</a></p> yields str[1] =
				// v.m3u8">x</a></p>, and splitting that on the closing quote plus > gives v.m3u8.
				String[] str = mContent.split("href=\"");

				if (str.length > 1 && str[1].contains(">")) {
					final String[] url = str[1].split("\">");
					mNewsInfo.playurl = url[0];
				}
			} else {
				final String[] str = mContent.split("href=\""); // 句段
				if (str.length > 1 && str[1].contains(">")) {
					final String[] url = str[1].split("\">");
					mNewsInfo.playurl = url[0];
				}
				// 去掉第一个</p>之前的段落
				String mtext = "";
				// Everything before the first </p> is dropped, and each later segment gets its
				// </p> back. For example, a</p>b</p> splits to [a, b] and becomes b</p>. The
				// trimming happens only when the body contains an href, which is taken to be the
				// paragraph holding the video link.
				String[] mlines = mContent.split("</p>");
				if (mContent.contains("href")) {
					for (int i = 1; i < mlines.length; i++) {
						mtext += (mlines[i] + "</p>");
					}
					mContent = mtext;
				}
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The HTML is loaded only when the body has two or more CJK characters. Otherwise the
			// WebView stays empty.
			if (gethanzi(mContent)) {
				mWebView.loadDataWithBaseURL("", mContent, "text/html", "UTF-8",
						"");
			}
			// The play URL is checked again here because doInBackground may have set it after
			// initBase first decided the panel's visibility.
			if (!"".equals(mNewsInfo.playurl)) {
				mVideoPlay_ll.setVisibility(View.VISIBLE);
				doOnConmandInit();
			} else {
				mVideoPlay_ll.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Counts characters in the CJK range U+4E00 to U+9FA5. The pattern has no groups, so
	 * groupCount() is 0 and each find adds exactly one. For example, "ab中" counts 1 and returns
	 * false, while "中文" counts 2 and returns true.
	 */
	private boolean gethanzi(String source) {
		String regEx = "[\\u4e00-\\u9fa5]"; // unicode编码，判断是否为汉字
		Pattern p = Pattern.compile(regEx);

		Matcher m = p.matcher(source);
		int i = 0;
		while (m.find()) { // m.find())——匹配子字符串 m.matches()——匹配整个字符串
			for (int j = 0; j <= m.groupCount(); j++) {
				i++;
			}
		}
		if (i <= 1) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_newsdetail;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this,
				R.string.app_name);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void initBase() {
		// 初始化shareSDK
		ShareSDK.initSDK(this);
		// Shared by the Weibo and email shares to look up a locally cached thumbnail path.
		mImageLoader = new AsyncImageLoader();

		mPreferencesModel = PreferencesModel.getInstance(this);
		mFront_ll = (LinearLayout) findViewById(R.id.ll_font_newsdetail);
		mShare_ll = (LinearLayout) findViewById(R.id.ll_share_newsdetail);
		mTabView = (BottomTabView) findViewById(R.id.btv_font);

		mIntent = getIntent();
		// This must come before initBottomBar, which queries the database with this item.
		mNewsInfo = (NewsInfo) mIntent.getSerializableExtra("newsInfo");
		// new 数据库 and isCollect
		initBottomBar();

		mWebView = (WebView) findViewById(R.id.wv_content_newsdetail);
		mVideoPlay_ll = (LinearLayout) findViewById(R.id.ll_video_show_newsdetail);
		// This decision uses the play URL from the intent. NewsLoadTask re-evaluates it after
		// parsing the body.
		if (!"".equals(mNewsInfo.playurl)) {
			mVideoPlay_ll.setVisibility(View.VISIBLE);
			doOnConmandInit();
		} else {
			mVideoPlay_ll.setVisibility(View.GONE);

		}

		WebSettings ws = mWebView.getSettings();
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setJavaScriptEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The stored index, from 0 to 3, selects both the highlighted tab drawable and, through
		// setSize, the WebView text size.
		int fontSize = mPreferencesModel.getFontSize();
		mTabView.setShowDrawable(new int[] { R.drawable.slt_font_small,
				R.drawable.slt_font_middle, R.drawable.slt_font_large,
				R.drawable.slt_font_largest }, fontSize);
		mTabView.setOnSelectListener(this);
		setSize(ws, fontSize);

		// 处理网页中的shouldOverrideUrlLoading 问题
		mClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The first matching branch wins. A URL containing "bike" goes to an external
				// viewer even if it also ends in .m3u8.
				if (url.indexOf("bike") != -1 || url.indexOf(".gif") != -1
						|| url.indexOf(".png") != -1) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

				} else if (url.indexOf(".m3u8") != -1) { // 播放网页中的视频
					playUrl(url);
				} else if (url.startsWith("tel:")) {
					// Stored so onMyAlertDialogButtonClicked can dial it once the user confirms in
					// the dialog.
					telephone = url;
					ModelUtils.showTelephoneDialog(NewsDetailActivity.this,
							NewsDetailActivity.this, url);
				} else if (url.startsWith("playvideo:")) {
					int index = url.indexOf("playvideo:");
					// 跳过 "playvideo:" 及其后的两个字符
					String strUrl = url.substring(index + 10 + 2);
					strUrl = URLDecoder.decode(strUrl);
					playUrl(strUrl);

				} else if (url.startsWith("viewpic:")) {
					LogUtils.printInfo(null, "url is " + url);
					// The text after the last colon must be a decimal integer, or parseInt throws.
					// For example, viewpic:3 opens the photo screen at position 3.
					int index = Integer.parseInt(
							url.substring(url.lastIndexOf(':') + 1));
					Intent i = new Intent();
					i.putExtra("position", index);
					i.putExtra("fromNewsDetail", true);
					i.putExtra("newsInfo", mNewsInfo);
					i.setClass(NewsDetailActivity.this,
							PhotoDetailActivity.class);
					startActivity(i);
				} else {
					view.loadUrl(url); // 更新webview内容
				}
				// Returning true for every URL means the WebView never navigates by itself. Plain
				// links are loaded explicitly in the else branch above.
				return true;
			}
		};
		mWebView.setWebViewClient(mClient);
	}

	@Override
	protected View setGestureView() {
		return findViewById(R.id.sv_newsdetail);
	}

	@Override
	protected void finishCurrentActivity() {
		// When opened with fromNotification, the activity starts MainActivity, passes the flag on
		// and slides out left-to-right instead of using the base finish.
		if (mIntent.getBooleanExtra("fromNotification", false)) {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("fromNotification", true);
			startActivity(i);
			finish();
			overridePendingTransition(R.anim.activity_in_from_left,
					R.anim.activity_out_to_right);
		} else {
			super.finishCurrentActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back first steps through the WebView history and only falls through to the base handling
		// when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back_title) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finishCurrentActivity();
			}
		} else if (id == R.id.video_btn_start) {
			// Playback of the item's play URL is refused with a toast when no network is open.
			if (!NetworkUtils.isOpenNetwork(this)) {
				ModelUtils.showNoNetToast(this);
			} else {
				playUrl(mNewsInfo.playurl);
			}
		}
	}

	public void bottonButtonClick(View v) {
		int id = v.getId();
		if (id == R.id.bottom_btn_collect) {
			doCollect();
		} else if (id == R.id.bottom_btn_font) {
			mFront_ll.setVisibility(View.VISIBLE);
		} else {
			// After opening the share panel, the share button also falls through to the network
			// check. That check only gates the comment screen, so the share panel still opens
			// without a network.
			if (id == R.id.bottom_btn_share) {
				mShare_ll.setVisibility(View.VISIBLE);
			}
			if (!NetworkUtils.isOpenNetwork(this)) {
				ModelUtils.showNoNetToast(this);
			} else {
				if (id == R.id.bottom_btn_comment) {
					Intent i = new Intent(this, CommentActivity.class);
					i.putExtra("newsInfo", mNewsInfo);
					startToActivity(i);
				}
			}
		}
	}

	public void shareButtonClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_share_weibo) {
			doShareWeibo();
		} else if (id == R.id.btn_share_pengyou) {
			doSharePengyou();
		} else if (id == R.id.btn_share_qq) {
			doShareQQ();
		} else if (id == R.id.btn_share_weixin) {
			doShareWeixin();
		} else if (id == R.id.btn_share_tengxun) {
			doShareTengxun();
		} else if (id == R.id.btn_share_kongjian) {
			doShareKongjian();
		} else if (id == R.id.btn_share_email) {
			doShareEmail();
		} else if (id == R.id.btn_share_sms) {
			doShareSMS();
		}
	}

	public void onOtherClick(View v) {
		// Hides whichever of the font and share panels is currently visible.
		if (mFront_ll.isShown()) {
			mFront_ll.setVisibility(View.GONE);
		}
		if (mShare_ll.isShown()) {
			mShare_ll.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,
			int which) {
		// Any button other than index 1 dials the stored tel: URI directly with ACTION_CALL.
		if (which != 1) {
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse(telephone));
			startActivity(intent);
		}
	}

	@Override
	public void onSelect(int which) {
		// The choice is persisted first, so the next detail screen opens at the same size.
		mPreferencesModel.setFontSize(which);
		WebSettings ws = mWebView.getSettings();
		setSize(ws, which);
	}

	private void initBottomBar() {
		mHelper = new MySQliteOpenHelper(this);
		isCollect = mHelper.queryIsCollect(mNewsInfo);
		mCollect_btn = (Button) findViewById(R.id.bottom_btn_collect);
		if (isCollect) {
			mCollect_btn
					.setBackgroundResource(R.drawable.btn_bottom_collect_on);
		} else {
			mCollect_btn.setBackgroundResource(R.drawable.btn_bottom_collect);
		}
	}

	private void setSize(WebSettings ws, int which) {
		// Maps tab indices 0 to 3 to the four WebView text sizes. Any other value leaves the
		// current size unchanged.
		if (which == 0) {
			ws.setTextSize(WebSettings.TextSize.SMALLER);
		} else if (which == 1) {
			ws.setTextSize(WebSettings.TextSize.NORMAL);
		} else if (which == 2) {
			ws.setTextSize(WebSettings.TextSize.LARGER);
		} else if (which == 3) {
			ws.setTextSize(WebSettings.TextSize.LARGEST);
		}
	}

	// 执行收藏操作
	private void doCollect() {
		if (!isCollect) {
			mHelper.insertCollect(mNewsInfo, 0);
			ModelUtils.showToast(this, R.string.add_collect_success_);
			mCollect_btn
					.setBackgroundResource(R.drawable.btn_bottom_collect_on);
		} else {
			mHelper.deleteCollect(mNewsInfo);
			ModelUtils.showToast(this, R.string.remove_collect_success_);
			mCollect_btn.setBackgroundResource(R.drawable.btn_bottom_collect);
		}
		// The flag is flipped after the database change and button update, so the next tap
		// reverses this one.
		isCollect = !isCollect;
	}

	/**
	 * Fills the video header with the title and thumbnail. It registers this activity for the play
	 * button, which onClick handles as video_btn_start.
	 */
	private void doOnConmandInit() {
		TextView title_tv = (TextView) findViewById(R.id.video_title);
		ImageView picture_iv = (ImageView) findViewById(R.id.video_iv_show);
		ImageView play_iv = (ImageView) findViewById(R.id.video_btn_start);
		title_tv.setText(mNewsInfo.title);
		AsyncImageLoader imageLoader = new AsyncImageLoader();
		imageLoader.LoadImage(mNewsInfo.thumburl, picture_iv);

		play_iv.setOnClickListener(this);
	}

	private void doShareWeibo() {
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		// Title and static page URL are concatenated into one text. The cached thumbnail is
		// attached only when getTheImage returns a path.
		sp.setText(mNewsInfo.title + mNewsInfo.staticfile);
		String path = mImageLoader.getTheImage(mNewsInfo.thumburl);
		if (path != null) {
			sp.setImagePath(path);
		}
		Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		weibo.setPlatformActionListener(this);
		weibo.share(sp);
	}

	private void doSharePengyou() {
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		// WeChat Moments shares a web page card, so the static page URL, title, text and thumbnail
		// URL are all supplied.
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(getString(R.string.app_name) + ":" + mNewsInfo.title);
		sp.setText(getString(R.string.app_name) + ":" + mNewsInfo.title);
		sp.setImageUrl(mNewsInfo.thumburl);
		sp.setUrl(mNewsInfo.staticfile);
		Platform pengyou = ShareSDK.getPlatform(this, WechatMoments.NAME);
		pengyou.setPlatformActionListener(this);
		pengyou.share(sp);
	}

	private void doShareQQ() {
		QQ.ShareParams sp = new QQ.ShareParams();
		sp.setTitle(mNewsInfo.title);
		sp.setTitleUrl(mNewsInfo.staticfile);
		sp.setImageUrl(mNewsInfo.thumburl);
		Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
		qq.setPlatformActionListener(this);
		qq.share(sp);

	}

	private void doShareWeixin() {
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(getString(R.string.app_name) +":"+ mNewsInfo.title);
		sp.setText(getString(R.string.app_name) +":"+mNewsInfo.title);
		sp.setImageUrl(mNewsInfo.thumburl);
		sp.setUrl(mNewsInfo.staticfile);
		Platform weixin = ShareSDK.getPlatform(this, Wechat.NAME);
		weixin.setPlatformActionListener(this);
		weixin.share(sp);
	}

	private void doShareTengxun() {
		TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
		sp.setText(mNewsInfo.title);
		sp.setImageUrl(mNewsInfo.thumburl);
		Platform tengxun = ShareSDK.getPlatform(this, TencentWeibo.NAME);
		tengxun.setPlatformActionListener(this);
		tengxun.share(sp);
	}

	private void doShareKongjian() {
		QZone.ShareParams sp = new QZone.ShareParams();
		sp.setTitle(mNewsInfo.title);
		sp.setTitleUrl(mNewsInfo.staticfile);
		sp.setImageUrl(mNewsInfo.thumburl);
		sp.setSite("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		sp.setSiteUrl(mNewsInfo.staticfile);
		Platform kongjian = ShareSDK.getPlatform(this, QZone.NAME);
		kongjian.setPlatformActionListener(this);
		kongjian.share(sp);
	}

	/**
	 * The address and body are left empty, so the email carries only the title and, when cached,
	 * the thumbnail file.
	 */
	private void doShareEmail() {
		Email.ShareParams sp = new Email.ShareParams();
		sp.setAddress("");
		sp.setTitle(mNewsInfo.title);
		sp.setText("");
		String path = mImageLoader.getTheImage(mNewsInfo.thumburl);
		if (path != null) {
			sp.setImagePath(path);
		}
		Platform email = ShareSDK.getPlatform(this, Email.NAME);
		email.setPlatformActionListener(this);
		email.share(sp);
	}

	private void doShareSMS() {
		ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
		sp.setAddress("");
		sp.setText(mNewsInfo.title + mNewsInfo.staticfile);
		Platform sms = ShareSDK.getPlatform(this, ShortMessage.NAME);
		sms.setPlatformActionListener(this);
		sms.share(sp);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// The toast is posted through runOnUiThread so it shows on the main thread whatever thread
		// ShareSDK calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ModelUtils.showToast(NewsDetailActivity.this, "立即分享");
			}
		});
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> arg2) {
		// SMS and email completions show no toast. All other platforms do.
		if (!platform.getName().equals(ShortMessage.NAME)
				&& !platform.getName().equals(Email.NAME)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ModelUtils.showToast(NewsDetailActivity.this, "立即分享");
				}
			});
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		// Compares class names as strings. A missing WeChat client gets its own toast, and every
		// other error gets the generic one.
		if (throwable.getClass().toString()
				.contains(WechatClientNotExistException.class.toString())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ModelUtils.showToast(NewsDetailActivity.this, "无法分享至微信");
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ModelUtils.showToast(NewsDetailActivity.this, "立即分享");
				}
			});
		}
	}

}

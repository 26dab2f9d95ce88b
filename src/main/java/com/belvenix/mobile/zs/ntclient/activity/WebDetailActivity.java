/*
 * Shows a web page named by the launching Intent in a WebView. Intent extras switch JavaScript,
 * plugins and zoom on or off. Every link tap goes through a custom WebViewClient, which sends some
 * URLs to external apps, passes stream URLs to playUrl and asks for confirmation on tel: links.
 * Other links load in place. The back key and the title back button walk the WebView history
 * unless needOneExit is set, and otherwise close the screen.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;

import java.net.URLDecoder;

// 网页类型
public class WebDetailActivity extends BasePlayerActivity implements
		View.OnClickListener, MyAlertDialog.OnMyAlertDialogButtonClickedListener {
	// 浏览新闻的网页
	private WebView mWebView;
	/**
	 * Hidden when a page finishes loading and never shown again here.
	 */
	private ProgressBar mWait_pb;
	private Intent mSuperIntent;
	private WebViewClient mClient;
	/**
	 * Keeps the last tel: URL tapped, so the dialog callback knows which number to dial.
	 */
	private String telephone;
	/**
	 * When true, back closes the activity at once instead of going back through page history.
	 */
	private boolean needOneExit = false;

	@Override
	protected int setLayout() {
		return R.layout.activity_web;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this,
				R.string.app_name);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initBase() {
		mSuperIntent = getIntent();
		needOneExit = mSuperIntent.getBooleanExtra("needOneExit", false);
		mWait_pb = (ProgressBar) findViewById(R.id.pb_fragment_webdetail);
		mWebView = (WebView) findViewById(R.id.wv_content_web);
		WebSettings ws = mWebView.getSettings();
		// The "canJs" and "zoom" extras both default to true, so they only change anything when
		// the caller passes false.
		if (mSuperIntent.getBooleanExtra("canJs", true)) {
			ws.setJavaScriptEnabled(true);// 可用js
			ws.setPluginState(WebSettings.PluginState.ON);
		} else {
			ws.setJavaScriptEnabled(false);
			ws.setPluginState(WebSettings.PluginState.OFF);
		}
		// Every page is fetched from the network rather than the cache.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (mSuperIntent.getBooleanExtra("zoom", true)) {
			ws.setSupportZoom(true);// 支持缩放
			ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			ws.setBuiltInZoomControls(true);
			ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 这个屏幕适应
		}
		String url = mSuperIntent.getStringExtra("url");
		// Without a "url" extra no client is installed and nothing is loaded.
		if (url != null) {
			mClient = new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mWait_pb.setVisibility(View.GONE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 链接包含 bike、.gif 或 .png 时交给外部应用打开
					if (url.indexOf("bike") != -1 || url.indexOf(".gif") != -1
							|| url.indexOf(".png") != -1) {
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} else {
						if (url.indexOf(".m3u8") != -1) {
							playUrl(url);
						} else if (url.startsWith("tel:")) {
							telephone = url;
							ModelUtils.showTelephoneDialog(
									WebDetailActivity.this,
									WebDetailActivity.this, url);
						} else if (url.startsWith("playvideo:")) {
							int index = url.indexOf("playvideo:");
							String strUrl = url.substring(index + 12);
							strUrl = URLDecoder.decode(strUrl);
							playUrl(strUrl);
						} else if (url.startsWith("rtsp://")) {
							playUrl(url);
						} else {
							LogUtils.printError("123", "url is " + url);
							// Every other URL loads inside this same WebView.
							view.loadUrl(url);
						}
					}
					// Returning true for every URL means the WebView never navigates by itself.
					// That is why the last branch calls loadUrl explicitly.
					return true;
				}
			};
			mWebView.setWebViewClient(mClient);
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected View setGestureView() {
		return mWebView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack() && !needOneExit) {
				mWebView.goBack();
				return true;
			}
			// After finishing, false is still returned, so the back key is reported as not
			// handled. Keys other than back also return false.
			this.finishCurrentActivity();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back_title:
			if (mWebView.canGoBack() && !needOneExit) {
				mWebView.goBack();
			} else {
				this.finishCurrentActivity();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,
			int index) {
		// Any button other than index 1 places the call directly with ACTION_CALL, using the
		// stored tel: URL.
		if (index != 1) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telephone));
			startActivity(intent);
		}
	}

}

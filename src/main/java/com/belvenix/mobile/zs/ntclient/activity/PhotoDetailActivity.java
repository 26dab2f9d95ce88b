/*
 * Shows the pictures of one news item as a swipeable, zoomable gallery. The NewsInfo and start
 * position come from the launching intent. LoadPhotoTask gathers image URLs into mUrlList, either
 * by splitting the item's comma-separated picture list or, when opened from a news detail, by
 * fetching and parsing the article remotely. On the UI thread it then builds one PhotoView per URL
 * into mViewList, which ViewPagerAdapter serves to the pager. The bottom bar toggles a local
 * favourite, saves the current page's image to storage and the media library, or opens comments.
 * The share panel hands the item to a chosen ShareSDK platform, whose results come back through
 * the PlatformActionListener callbacks.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PhotoDetailActivity extends BaseActivity implements View.OnClickListener,
	ViewPager.OnPageChangeListener, PlatformActionListener{
	
	private ViewPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private TextView mPage_tv;
	private TextView mTitle_tv;
	private List<String> mUrlList;
	private List<View> mViewList;
	/**
	 * Page index taken from the intent extra "position" (default 0); it is applied only after
	 * LoadPhotoTask has filled the pager.
	 */
	private int mCurrentPosition;
	private AsyncImageLoader mImageLoader;
	private NewsInfo mNewsInfo;
	private Button mCollect_btn;
	private LinearLayout mShare_ll;
	private boolean isCollect;
	private MySQliteOpenHelper mHelper;
	/**
	 * True when opened with "fromNewsDetail"; it decides where the URLs come from and whether the
	 * bottom bar is set up.
	 */
	private boolean isFromDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The load task reads mNewsInfo, mUrlList, mViewPager and mAdapter, so these must already
		// be assigned when it runs.
		new LoadPhotoTask().execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_photodetail;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.photo_news);
	}

	@Override
	protected void initBase() {
		//初始化ShareSDK
		ShareSDK.initSDK(this);
		Intent intent = getIntent();
		mImageLoader = new AsyncImageLoader();
		mUrlList = new ArrayList<String>();
		mViewList = new ArrayList<View>();
		mHelper = new MySQliteOpenHelper(this);
		mNewsInfo = (NewsInfo) intent.getSerializableExtra("newsInfo");
		isFromDetail = intent.getBooleanExtra("fromNewsDetail", false);
		// From a news detail, the comment, collect and share buttons are hidden and initBottomBar
		// is skipped, so mShare_ll and isCollect stay unset on that path.
		if(isFromDetail){
			findViewById(R.id.bottom_btn_comment).setVisibility(View.INVISIBLE);
			findViewById(R.id.bottom_btn_collect).setVisibility(View.INVISIBLE);
			findViewById(R.id.bottom_btn_share).setVisibility(View.INVISIBLE);
			getTitleModel().getTitle_tv().setText(R.string.app_name);
		}else{
			initBottomBar();
		}
		mCurrentPosition = intent.getIntExtra("position", 0);
		
		mTitle_tv = (TextView)findViewById(R.id.tv_title_photodetail);
		mPage_tv = (TextView)findViewById(R.id.tv_count_photodetail);
		mCollect_btn = (Button)findViewById(R.id.bottom_btn_collect);
		mTitle_tv.setText(mNewsInfo.title);
		mViewPager = (ViewPager)findViewById(R.id.vp_content_photodetail);
		mViewPager.setOnPageChangeListener(this);
		mAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		}
	}
	
	/**
	 * 底部按钮点击事件
	 */
	public void bottonButtonClick(View v){
		switch(v.getId()){
		case R.id.bottom_btn_collect:
			doCollect();
			return;
		case R.id.bottom_btn_save:
			new SaveImageTask().execute();
			return;
		case R.id.bottom_btn_share:
			mShare_ll.setVisibility(View.VISIBLE);
		}
		if(!NetworkUtils.isOpenNetwork(this)){
			ModelUtils.showNoNetToast(this);
			return;
		}
		switch(v.getId()){
		case R.id.bottom_btn_comment:
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("newsInfo", mNewsInfo);
			startToActivity(intent);
			break;
		}
	}
	
	/** 分享按钮点击事件 */
	public void shareButtonClick(View v){
		switch(v.getId()){
		case R.id.btn_share_weibo:
			doShareWeibo();
			break;
		case R.id.btn_share_pengyou:
			doSharePengyou();
			break;
		case R.id.btn_share_qq:
			doShareQQ();
			break;
		case R.id.btn_share_weixin:
			doShareWeixin();
			break;
		case R.id.btn_share_tengxun:
			doShareTengxun();
			break;
		case R.id.btn_share_kongjian:
			doShareKongjian();
			break;
		case R.id.btn_share_email:
			doShareEmail();
			break;
		case R.id.btn_share_sms:
			doShareSMS();
		}
	}
	
	/** 分享框外点击事件 */
	public void onOtherClick(View v){
		// A tap outside the share panel closes it only while it is showing.
		if(mShare_ll.isShown()){
			mShare_ll.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		// The label counts from 1. For example, position 2 of 5 pages reads "(3/5) ".
		mPage_tv.setText("("+(position+1)+"/"+mViewList.size()+") ");
	}
	
	/**
	 * Serves the prebuilt views in mViewList. Each view is its own page key, so isViewFromObject
	 * is an identity check and destroyItem simply detaches the view.
	 */
	private class ViewPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViewList.get(position));
			return mViewList.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
	}
	
	private class LoadPhotoTask extends AsyncTask<Object, Void, Void>{

		@Override
		protected Void doInBackground(Object... params) {
			ArrayList<String> dataList = new ArrayList<String>();
			if(!isFromDetail){
				LogUtils.printInfo("123", "pictures is "+mNewsInfo.pictures);
				// A list such as "a.jpg, b.jpg" gives two entries; the stray space is left in and
				// removed later by trim() in onPostExecute.
				String urls[] = mNewsInfo.pictures.split(",");
				for(int i=0; i<urls.length; i++){
					mUrlList.add(urls[i]);
				}
			}else{
				String content = WAPI.get_content_from_remote_url("http://news.example:80/plugin.php?id=nantong_source:api_get_article_info&tid="+mNewsInfo.id, 4000);
				WAPI.parse_information_detail_content(content, dataList, mNewsInfo);
			}
			
			// On the split path dataList is still empty, so this only adds the URLs parsed on the
			// remote path.
			mUrlList.addAll(dataList);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Each page first shows the default thumbnail, and AsyncImageLoader replaces it when
			// the image arrives. Views are built here on the UI thread, not in doInBackground.
			for(String url : mUrlList){
				PhotoView pv = new PhotoView(PhotoDetailActivity.this);
				pv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				pv.setImageResource(R.drawable.default_thumb);
				mImageLoader.LoadImage(url.trim(), pv);
				mViewList.add(pv);
			}
			// The adapter must be notified before setCurrentItem; otherwise the pager still sees
			// zero pages and cannot move to the start position.
			mAdapter.notifyDataSetChanged();
			mViewPager.setCurrentItem(mCurrentPosition);
			mPage_tv.setText("("+(mCurrentPosition+1)+"/"+mViewList.size()+") ");
		}
	}
	
	/** 初始化底部按钮的背景 */
	private void initBottomBar(){
		mShare_ll = (LinearLayout)findViewById(R.id.ll_share_newsdetail);
		// The button background reflects whether this item is already in the local favourites
		// table.
		isCollect = mHelper.queryIsCollect(mNewsInfo);
		mCollect_btn = (Button)findViewById(R.id.bottom_btn_collect);
		if(isCollect){
			mCollect_btn.setBackgroundResource(R.drawable.btn_bottom_collect_on);
		}else{
			mCollect_btn.setBackgroundResource(R.drawable.btn_bottom_collect);
		}
	}
	
	/** 执行收藏操作 */
	private void doCollect(){
		// Inserts or deletes the favourite row depending on the current state, updates the button,
		// then flips isCollect so the next tap does the opposite.
		if(!isCollect){
			mHelper.insertCollect(mNewsInfo, 3);
			ModelUtils.showToast(this, R.string.add_collect_success_);
			mCollect_btn.setBackgroundResource(R.drawable.btn_bottom_collect_on);
		}else{
			mHelper.deleteCollect(mNewsInfo);
			ModelUtils.showToast(this, R.string.remove_collect_success_);
			mCollect_btn.setBackgroundResource(R.drawable.btn_bottom_collect);
		}
		isCollect = !isCollect;
	}
	
	/** 分享到新浪微博 */
	private void doShareWeibo(){
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		sp.setText(mNewsInfo.title+mNewsInfo.staticfile);
		// The image path is set only when the loader returns a path for the thumbnail; otherwise
		// only text is shared.
		String path = mImageLoader.getTheImage(mNewsInfo.thumburl);
		if(path != null){
			sp.setImagePath(path);
		}
		Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		weibo.setPlatformActionListener(this);
		weibo.share(sp);
	}
	
	/** 分享到朋友圈 */
	private void doSharePengyou(){
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(getString(R.string.app_name)+":"+mNewsInfo.title);
		sp.setText(getString(R.string.app_name)+":"+mNewsInfo.staticfile);
		sp.setImageUrl(mNewsInfo.thumburl);
		sp.setUrl(mNewsInfo.staticfile);
		Platform pengyou = ShareSDK.getPlatform(this, WechatMoments.NAME);
		pengyou.setPlatformActionListener(this);
		pengyou.share(sp);
	}

	/** 分享到QQ */
	private void doShareQQ(){
		QQ.ShareParams sp = new QQ.ShareParams();
		sp.setTitle(mNewsInfo.title);
		sp.setTitleUrl(mNewsInfo.staticfile);
		sp.setImageUrl(mNewsInfo.thumburl);
		Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
		qq.setPlatformActionListener(this);
		qq.share(sp);
	}
	
	/** 分享到微信好友 */
	private void doShareWeixin(){
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(getString(R.string.app_name)+":"+mNewsInfo.title);
		sp.setText(getString(R.string.app_name)+":"+mNewsInfo.staticfile);
		sp.setImageUrl(mNewsInfo.thumburl);
		sp.setUrl(mNewsInfo.staticfile);
		Platform weixin = ShareSDK.getPlatform(this, Wechat.NAME);
		weixin.setPlatformActionListener(this);
		weixin.share(sp);
	}
	
	/** 分享到腾讯微博 */
	private void doShareTengxun(){
		TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
		sp.setText(mNewsInfo.title);
		sp.setImageUrl(mNewsInfo.staticfile);
		Platform tengxun = ShareSDK.getPlatform(this, TencentWeibo.NAME);
		tengxun.setPlatformActionListener(this);
		tengxun.share(sp);
	}
	
	/** 分享到空间 */
	private void doShareKongjian(){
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
	
	/** 分享到邮箱 */
	private void doShareEmail(){
		Email.ShareParams sp = new Email.ShareParams();
		sp.setAddress("");
		sp.setTitle(mNewsInfo.title);
		sp.setText(mNewsInfo.staticfile);
		sp.setImagePath(mNewsInfo.thumburl);
		Platform email = ShareSDK.getPlatform(this, Email.NAME);
		email.setPlatformActionListener(this);
		email.share(sp);
	}

	/** 分享到短信 */
	private void doShareSMS(){
		ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
		sp.setAddress("");
		sp.setText(mNewsInfo.title+mNewsInfo.staticfile);
		Platform sms = ShareSDK.getPlatform(this, ShortMessage.NAME);
		sms.setPlatformActionListener(this);
		sms.share(sp);
	}
	
	@Override
	public void onCancel(Platform platform, int arg1) {
		// The toast is posted through runOnUiThread, so it is shown on the UI thread whatever
		// thread invokes the callback.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ModelUtils.showToast(PhotoDetailActivity.this, "");
			}
	    });
	}

	@Override
	public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
		// SMS and email shares are completed without a toast.
		if(!platform.getName().equals(ShortMessage.NAME) && !platform.getName().equals(Email.NAME)){
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ModelUtils.showToast(PhotoDetailActivity.this, "");
				}
		    });
		}
	}

	@Override
	public void onError(Platform platform, int arg1, Throwable arg2) {
		arg2.printStackTrace();
		
		// The exception is matched by comparing class-name strings rather than with instanceof.
		if(arg2.getClass().toString().contains(WechatClientNotExistException.class.toString())){
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ModelUtils.showToast(PhotoDetailActivity.this, "");
				}
		    });
		}else this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ModelUtils.showToast(PhotoDetailActivity.this, "");
			}
	    });
	}
	
	/** 保存图片时异步访问 */
	private class SaveImageTask extends AsyncTask<Object, Void, Void>{
		private final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		/**
		 * Outcome flag read in onPostExecute: 0 means written, 1 means the file already existed,
		 * and -1 (kept on a null bitmap or an IOException) means failure.
		 */
		private int ret = -1;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ModelUtils.showToast(PhotoDetailActivity.this, R.string.saving);
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The file name joins the news id and the current page index. For example, id 42 on
			// page 3 gives "423.png".
			String name = "" + mNewsInfo.id + mViewPager.getCurrentItem() + ".png";
			Bitmap bmp = mImageLoader.getTheImage(mUrlList.get(mViewPager.getCurrentItem()), 1);
			Uri uri = null;
			OutputStream outputStream = null;
			File file = new File(SDcardUtils.IMAGE_SAVE_PATH);
			if (!file.exists())
				file.mkdirs();
			File theFile = new File(file, name);
			// An existing file is never overwritten, and no second media-library entry is added.
			if (theFile.exists()) {
				ret = 1;
			}else if(bmp != null){
				// 图片还未载入或文件打不开时不建文件，提示保存失败
				try {
					outputStream = new FileOutputStream(theFile);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.close();
					ret = 0;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				
				// After the PNG is written, a MediaStore row carrying its path, size and MIME type
				// is inserted so the image appears in the gallery.
				File fileCuttedImage = new File(file, name);
				ContentValues contentValues = new ContentValues(9);//9是contentValues的容量
				contentValues.put(MediaStore.MediaColumns.TITLE, mNewsInfo.title);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);		//文件名
				contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
				contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				contentValues.put(MediaStore.MediaColumns.DATA, fileCuttedImage.getAbsolutePath());
				contentValues.put(MediaStore.MediaColumns.SIZE, fileCuttedImage.length());
				uri = getContentResolver().insert(STORAGE_URI, contentValues);
				// The returned URI is sent in a NEW_PICTURE broadcast.
				PhotoDetailActivity.this.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			int res = -1;
			// ret is mapped to a toast string. Any value other than 0 or 1 shows the failure
			// message.
			if(ret == 0){
				res = R.string.saved_ok;
			}else if(ret == 1){
				res = R.string.has_exist;
			}else {
				res = R.string.saved_fail;
			}
			ModelUtils.showToast(PhotoDetailActivity.this, res);
		}
	}

}

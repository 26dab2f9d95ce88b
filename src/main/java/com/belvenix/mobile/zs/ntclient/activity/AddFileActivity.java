/*
 * Collects a news contribution: title, description, contact name and phone, plus photos, videos
 * and audio recordings shown as thumbnails in a Gallery. Media arrive through onActivityResult,
 * are saved or referenced under the SD-card upload folders, and become FileItem entries in mList,
 * which FileAdapter renders. Submitting validates the input, fills mUploadInfo and opens a popup
 * whose buttons store the record in SQLite through mHelper and then either finish or start
 * SendTask. SendTask posts a multipart request and, when the server replies with a non-empty
 * message, marks the record uploaded with state "1". When opened with isNew false, a saved
 * UploadInfo is reloaded, and a record already uploaded is shown read-only.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.common.SelectPicPopupWindow;
import com.belvenix.mobile.zs.ntclient.common.SelectVideoPopupWindow;
import com.belvenix.mobile.zs.ntclient.common.UploadPopupWindow;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.FileItem;
import com.belvenix.mobile.zs.ntclient.model.news.UploadInfo;
import com.belvenix.mobile.zs.ntclient.model.ugc.CustomMultipartEntity;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.belvenix.mobile.zs.utils.MyUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.ProxySelector;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 投稿界面
 * 
 */
public class AddFileActivity extends BasePlayerActivity implements
		OnClickListener {
	// 请求码
	private static final int PHOTO_GRAPH = 1;// 拍照
	private static final int PHOTO_RESULT = 3;// 结果
	private static final int VIDEO = 4;// 录像
	/**
	 * VIDEO_RESULT comes back from the video picker and is handled exactly like VIDEO;
	 * AUDIO_RESULT comes back from RecordActivity.
	 */
	private static final int VIDEO_RESULT = 5;
	private static final int AUDIO_RESULT = 6;

	/**
	 * The record being edited: a new object for a fresh contribution, or the one deserialized from
	 * the intent otherwise. Its update state "1" hides the upload button, the inputs and the
	 * delete buttons.
	 */
	private UploadInfo mUploadInfo;

	/**
	 * These trimmed copies of the four text fields are filled only by judegeInput and are read
	 * later by SendTask, so an upload relies on validation having run first.
	 */
	private String mTitle;
	private EditText mTitle_et;
	private String mContent;
	private EditText mContent_et;
	private String mName;
	private EditText mName_et;
	private String mPhone;
	private EditText mPhone_et;
	private LinearLayout mAddFile_ll;
	private LinearLayout mFiles_ll;
	private Gallery mGallery;
	private FileAdapter mAdapter;

	/**
	 * Attached files in display order. FileAdapter reads this list directly, so every change is
	 * followed by notifyDataSetChanged. doInitData replaces it with the saved record's list, and
	 * onClick passes it to mUploadInfo.setFiles.
	 */
	private ArrayList<FileItem> mList;
	private LayoutInflater mInflater;

	UploadPopupWindow uploadWindow;
	SelectPicPopupWindow picWindow;
	SelectVideoPopupWindow videoWindow;

	private ProgressDialog pd;

	private PopopWindowClickListener mPopopWindowClick;

	private AsyncImageLoader mImageLoader;

	private AddFileHandler mHandler;
	private MySQliteOpenHelper mHelper;

	/**
	 * Read from the "isNew" extra, which defaults to true; false means a saved contribution is
	 * being reopened.
	 */
	private boolean isNew;

	/**
	 * Delivers progress and outcome messages on the main thread. It holds the activity only
	 * weakly, so a queued message cannot keep a finished activity alive, and a message that
	 * arrives after the activity is collected is dropped. The what codes are 0 progress, 1 done, 2
	 * cancelled and 3 dismiss only.
	 */
	private static class AddFileHandler extends Handler {
		private WeakReference<AddFileActivity> mReference;

		public AddFileHandler(AddFileActivity activity) {
			mReference = new WeakReference<AddFileActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AddFileActivity activity = mReference.get();
			if (activity == null)
				return;
			if (msg.what == 0) {// 进度
				// The percentage comes from arg1 (total) and arg2 (uploaded). Multiplying before
				// dividing keeps integer precision: 30 of 120 gives 3000 / 120 = 25. arg1 must be
				// non-zero.
				activity.progressStatus = (msg.arg2 * 100) / msg.arg1;
				activity.pd.setProgress(activity.progressStatus);
			} else if (msg.what == 1) {// 完成
				activity.pd.dismiss();
				// On completion the record is marked uploaded and persisted before the dialog
				// appears, and that dialog's confirm button finishes the activity.
				activity.mUploadInfo.setUpdatestate("1");
				activity.mHelper.updateUploadInfo(activity.mUploadInfo);
				activity.showMsgDialog_finish(activity
						.getString(R.string.upload_done));

			} else if (msg.what == 2) {// 取消
				activity.pd.dismiss();
				activity.showMsgDialog(activity.getString(R.string.cancel));
			} else if (msg.what == 3) {

				activity.pd.dismiss();
			}

		}

	}

	/**
	 * An information dialog whose only button just closes it.
	 */
	private void showMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips_);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * The same dialog, except that confirming also finishes the activity; it is used after a
	 * successful upload.
	 */
	private void showMsgDialog_finish(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips_);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishCurrentActivity();

					}
				});
		builder.create().show();
	}

	/**
	 * The last percentage shown, written by AddFileHandler.
	 */
	private int progressStatus = 0;
	public static final int PROGRESS_DIALOG = 274;

	// BasePlayerActivity answers onCreateDialog(int, Bundle) itself: the upload's id goes on to onCreateDialog(int).
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return id == PROGRESS_DIALOG ? onCreateDialog(id) : super.onCreateDialog(id, args);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every id builds a fresh progress dialog and stores it in pd, which AddFileHandler later
		// updates and dismisses, so the dialog must exist before those messages arrive.
		pd = getDownloadProgressDialog(this);
		pd.setMessage(getString(R.string.uploading));
		return pd;
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_addfile;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.addfile, this, this,
				R.string.i_want_upload);
	}

	@Override
	protected void initBase() {

		// The handler, the database helper and the image loader are created before the views are
		// bound, because later callbacks and adapter rows use them.
		mHandler = new AddFileHandler(this);
		mHelper = new MySQliteOpenHelper(this);
		mImageLoader = new AsyncImageLoader();
		// The three folders are created up front because savePic and createVideoThumbnail write
		// into them without checking. UPLOAD_IMAGES holds full photos, UPLOAD_SIMAGES holds photo
		// thumbnails and UPLOAD_VIDEOS holds video thumbnails.
		File imagesDir = new File(SDcardUtils.UPLOAD_IMAGES);
		if (!imagesDir.exists()) {
			imagesDir.mkdirs();
		}
		File videosDir = new File(SDcardUtils.UPLOAD_VIDEOS);
		if (!videosDir.exists()) {
			videosDir.mkdirs();
		}
		File thumbsDir = new File(SDcardUtils.UPLOAD_SIMAGES);
		if (!thumbsDir.exists()) {
			thumbsDir.mkdirs();
		}
		// mInflater and mList must exist before doInitView attaches FileAdapter, whose getCount
		// and getView read them.
		mInflater = LayoutInflater.from(this);
		mPopopWindowClick = new PopopWindowClickListener();
		mList = new ArrayList<FileItem>();
		Intent intent = getIntent();
		isNew = intent.getBooleanExtra("isNew", true);
		doInitView();
		// doInitView has already run because doInitData fills the views it looks up.
		if (!isNew) {
			mUploadInfo = (UploadInfo) intent
					.getSerializableExtra("uploadInfo");
			doInitData();
		} else {
			mUploadInfo = new UploadInfo();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Fixes the title-bar upload button at 160 pixels each time window focus changes, by which
		// point the title layout exists.
		Button btn = (Button) findViewById(R.id.btn_upload_title);
		btn.setWidth(160);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent means the source returned nothing, and then no item is added.
		if (data != null) {
			Bitmap photo;
			if (requestCode == PHOTO_GRAPH && resultCode == RESULT_OK) {
				// 相机返回一部分数据 可以保存一个小图
				if (data != null) {
					Bundle bundleExtras = data.getExtras();
					photo = (Bitmap) bundleExtras.get("data");
					savePic(photo);
				}

			} else if (requestCode == PHOTO_RESULT && resultCode == RESULT_OK
					&& null != data) {
				// 从相册中获取一张图片

				Uri originalUri = data.getData(); // 获得图片的uri
				ContentResolver resolver = getContentResolver();
				try {
					// Loads the full picked image into memory. Any failure is only printed, and no
					// item is added.
					photo = MediaStore.Images.Media.getBitmap(resolver,
							originalUri);
					savePic(photo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ((requestCode == VIDEO || requestCode == VIDEO_RESULT)
					&& resultCode == RESULT_OK) {
				// uri 为用户录制或选择的视频的地址
				Uri originalUri = data.getData();
				// Both recording and picking resolve the content URI to a file path through
				// MediaStore. The video itself is referenced in place; only a thumbnail named
				// s_<millis>.jpg is written.
				String filepath = uri2filePath(originalUri);
				String thumbName = "s_" + System.currentTimeMillis() + ".jpg";
				saveVideo(filepath, thumbName);
			} else if (requestCode == AUDIO_RESULT && resultCode == RESULT_OK
					&& data != null) {
				Bundle bundle = data.getExtras();
				// RecordActivity returns the recording's file name in "audioname". Audio items get
				// the thumbnail name "default" because setThumb draws a fixed audio icon for type
				// "2" and never reads it.
				String audioname = bundle.getString("audioname").trim();
				FileItem file = new FileItem();
				file.setFilename(audioname);
				file.setFiletype("2");
				file.setThumbname("default");
				mList.add(file);
				mAdapter.notifyDataSetChanged();
				// The file strip is revealed once the first item arrives.
				if (!mFiles_ll.isShown()) {
					mFiles_ll.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back_title) {
			finishCurrentActivity();
		} else if (id == R.id.btn_upload_title) {
			// 判断输入的格式
			if (judegeInput()) {
				// The form values are copied in with state "0", meaning not yet uploaded, and a
				// millisecond timestamp. The popup then offers to upload now or save locally, and
				// its buttons are handled by PopopWindowClickListener.
				mUploadInfo.setTitle(mTitle);
				mUploadInfo.setDescription(mContent);
				mUploadInfo.setUserName(mName);
				mUploadInfo.setUserPhone(mPhone);
				mUploadInfo.setFiles(mList);
				mUploadInfo.setUpdatestate("0");
				mUploadInfo.setDatetime(System.currentTimeMillis() + "");
				uploadWindow = new UploadPopupWindow(this, mPopopWindowClick);
				uploadWindow.showAtLocation((View) findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}

		}
	}

	/** 添加文件 */
	public void addFileUGCClick(View view) {
		// The photo and video buttons open chooser popups whose buttons go to
		// PopopWindowClickListener. The audio button starts RecordActivity directly.
		int id = view.getId();
		if (id == R.id.btn_ugc_photo) {
			picWindow = new SelectPicPopupWindow(AddFileActivity.this,
					mPopopWindowClick);
			picWindow.showAtLocation((View) findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else if (id == R.id.btn_ugc_audio) {
			Intent intent = new Intent(this, RecordActivity.class);
			startToActivityForResult(intent, AUDIO_RESULT);
		} else if (id == R.id.btn_ugc_video) {
			videoWindow = new SelectVideoPopupWindow(AddFileActivity.this,
					mPopopWindowClick);
			videoWindow.showAtLocation((View) findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		}

	}

	public void setProgressStatus(int state, int totalsize, int uploadsize) {
		// Routes the state and sizes through AddFileHandler so the dialog updates on the main
		// thread. state follows the handler's codes, and totalsize must be non-zero for state 0.
		Message msg = mHandler.obtainMessage();
		msg.what = state;
		msg.arg1 = totalsize;
		msg.arg2 = uploadsize;
		mHandler.sendMessage(msg);
	}

	/** 判断输入的格式 */
	private boolean judegeInput() {
		// The checks run in order and stop at the first failure with a toast: SD card present,
		// title non-empty and at most 256 characters, description, contact name, contact phone,
		// then at least one file.
		if (!SDcardUtils.checkSdCardExists()) {
			ModelUtils.showToast(this, R.string.need_SDCard);
			return false;
		}

		mTitle = mTitle_et.getText().toString().trim();
		if ("".equals(mTitle)) {
			ModelUtils.showToast(AddFileActivity.this,
					R.string.title_not_null);
			return false;
		}
		// 投稿标题长度不能超过256个字符
		if (mTitle.length() > 256) {
			ModelUtils.showToast(AddFileActivity.this,
					R.string.title_length_out);
			return false;
		}
		mContent = mContent_et.getText().toString().trim();
		if ("".equals(mContent)) {
			ModelUtils.showToast(AddFileActivity.this,
					R.string.content_not_null);
			return false;
		}
		mName = mName_et.getText().toString().trim();
		if ("".equals(mName)) {
			ModelUtils.showToast(AddFileActivity.this,
					R.string.contacts_name_not_null);
			return false;
		}
		mPhone = mPhone_et.getText().toString().trim();
		if ("".equals(mPhone)) {
			ModelUtils.showToast(AddFileActivity.this,
					R.string.contacts_phone_not_null);
			return false;
		}
		if (mList.size() == 0) {
			ModelUtils.showToast(AddFileActivity.this,
					R.string.file_not_null);
			return false;
		}
		return true;
	}

	private void doInitView() {
		mAddFile_ll = (LinearLayout) this.findViewById(R.id.ll_ugc_addfile);
		mFiles_ll = (LinearLayout) this.findViewById(R.id.ll_files);

		mTitle_et = (EditText) this.findViewById(R.id.edt_title);
		mContent_et = (EditText) this.findViewById(R.id.edt_description);
		mName_et = (EditText) this.findViewById(R.id.edt_username);
		mPhone_et = (EditText) this.findViewById(R.id.edt_user_phone);
		mGallery = (Gallery) this.findViewById(R.id.gallery);
		mAdapter = new FileAdapter();
		mGallery.setAdapter(mAdapter);
	}

	/** 显示已保存的投稿 */
	private void doInitData() {
		// The file strip is shown without checking the list size.
		mFiles_ll.setVisibility(View.VISIBLE);
		mTitle_et.setText(mUploadInfo.getTitle());
		mContent_et.setText(mUploadInfo.getDescription());
		mName_et.setText(mUploadInfo.getUserName());
		mPhone_et.setText(mUploadInfo.getUserPhone());
		// The adapter reads mList, so swapping in the saved list and notifying is enough to
		// redisplay it.
		mList = mUploadInfo.getFiles();
		mAdapter.notifyDataSetChanged();
		if ("1".equals(mUploadInfo.getUpdatestate())) {
			// 已经上传过的话 屏蔽上传按钮、输入框和添加文件
			getTitleModel().getUpload_btn().setVisibility(View.GONE);
			mTitle_et.setEnabled(false);
			mContent_et.setEnabled(false);
			mName_et.setEnabled(false);
			mPhone_et.setEnabled(false);
			mAddFile_ll.setVisibility(View.GONE);
		}

	}

	/** 保存图片 含图片和缩略图 */
	private void savePic(Bitmap photo) {
		// One millisecond timestamp T names both files, T.jpg and s_T.jpg, so a photo stays paired
		// with its thumbnail. The item stores full paths and type "3".
		String timestr = System.currentTimeMillis() + "";
		String photopath = timestr + ".jpg";
		String thumbpath = "s_" + timestr + ".jpg";
		MyUtils.saveBitmap(photo, SDcardUtils.UPLOAD_IMAGES, photopath);
		// The thumbnail is cut to 120x120 before it is saved, the same size used for video
		// thumbnails.
		Bitmap thumbnail = MyUtils.extractThumbnail(photo, 120, 120);
		MyUtils.saveBitmap(thumbnail, SDcardUtils.UPLOAD_SIMAGES, thumbpath);
		FileItem file = new FileItem();
		file.setFilename(SDcardUtils.UPLOAD_IMAGES + photopath);
		file.setFiletype("3");
		file.setThumbname(SDcardUtils.UPLOAD_SIMAGES + thumbpath);
		mList.add(file);
		mAdapter.notifyDataSetChanged();
		if (!mFiles_ll.isShown()) {
			mFiles_ll.setVisibility(View.VISIBLE);
		}
	}

	/** 保存视频文件 */
	private void saveVideo(String filepath, String thumbName) {
		// Only the video's original path is stored. If that file is gone by upload time, SendTask
		// skips it because it checks exists().
		String thumbpath = SDcardUtils.UPLOAD_VIDEOS + thumbName;
		createVideoThumbnail(filepath, thumbName);
		FileItem file = new FileItem();
		file.setFilename(filepath);
		file.setFiletype("1");
		file.setThumbname(thumbpath);
		mList.add(file);
		mAdapter.notifyDataSetChanged();
		if (!mFiles_ll.isShown()) {
			mFiles_ll.setVisibility(View.VISIBLE);
		}
	}

	/** 生成视频缩略图 */
	private void createVideoThumbnail(String filePath, String thumbname) {
		Bitmap videoThumb;
		// MINI_KIND asks the platform for a small frame of the video, which is then cut to 120x120
		// like photo thumbnails.
		videoThumb = ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Images.Thumbnails.MINI_KIND);
		videoThumb = MyUtils.extractThumbnail(videoThumb, 120, 120);
		MyUtils.saveBitmap(videoThumb, SDcardUtils.UPLOAD_VIDEOS, thumbname);
	}

	/** uri转化为文件地址 */
	private String uri2filePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Queries the DATA column for the URI and returns the value from the first row.
		// managedQuery ties the cursor to the activity's lifecycle.
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int actual_image_column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(actual_image_column_index);
	}

	private void saveToLocal() {
		// A positive id means the record already has a database row, so it is updated instead of
		// inserted.
		if (mUploadInfo.getId() > 0) {
			mHelper.updateUploadInfo(mUploadInfo);
		} else {
			mHelper.insertUploadInfo(mUploadInfo);
		}
	}

	private void uploadToServer() {
		// Runs the upload off the main thread. SendTask reads the validated fields and mList
		// directly.
		new SendTask().execute();
	}

	/**
	 * Binds mList to the Gallery and recycles row views through ItemHolder. Item ids are simply
	 * positions.
	 */
	private class FileAdapter extends BaseAdapter {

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
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = mInflater.inflate(R.layout.list_item_file, null);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.iv_thumb);
				holder.play = (Button) convertView.findViewById(R.id.btn_play);
				holder.delete = (Button) convertView
						.findViewById(R.id.btn_delete);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			// 对于已经上传的图片不允许删除
			if ("1".equals(mUploadInfo.getUpdatestate())) {
				holder.delete.setVisibility(View.GONE);
			}
			FileItem fItem = mList.get(position);
			setThumb(holder, fItem);

			holder.play.setTag(fItem);
			holder.thumb.setTag(fItem);
			holder.delete.setTag(fItem);
			// Each bind gets a new listener. The clicked item is taken from the view tag rather
			// than the position, so the item is found by identity when it is removed.
			ItemClickListener itemClick = new ItemClickListener();
			holder.delete.setOnClickListener(itemClick);
			holder.thumb.setOnClickListener(itemClick);
			// Only videos (type "1") show a play button. Audio and photo items hide it because
			// tapping their thumbnail opens them.
			if ("1".equals(fItem.getFiletype())) {
				holder.play.setVisibility(View.VISIBLE);
				holder.play.setOnClickListener(itemClick);
			} else if ("2".equals(fItem.getFiletype())) {
				holder.play.setVisibility(View.GONE);
			} else if ("3".equals(fItem.getFiletype())) {
				holder.play.setVisibility(View.GONE);
			}
			return convertView;
		}

		private void setThumb(ItemHolder holder, FileItem fItem) {
			// Audio items use a fixed icon; every other type loads its saved thumbnail file
			// asynchronously.
			if ("2".equals(fItem.getFiletype())) {
				holder.thumb.setImageResource(R.drawable.bl_item_audio);
			} else {
				mImageLoader.LoadImageFromFile(fItem.getThumbname(),
						holder.thumb);
			}
		}

		class ItemClickListener implements OnClickListener {

			@Override
			public void onClick(View v) {
				// A thumbnail tap opens the item by type: audio through ModelUtils.playAudio, a
				// photo in ImageViewActivity, or a video through the base player. The play button
				// also plays the video.
				FileItem fi = (FileItem) v.getTag();
				int id = v.getId();
				if (id == R.id.iv_thumb) {
					if ("2".equals(fi.getFiletype())) {
						ModelUtils.playAudio(AddFileActivity.this,
								fi.getFilename());
					} else if ("3".equals(fi.getFiletype())) {
						Intent intent = new Intent(AddFileActivity.this,
								ImageViewActivity.class);
						intent.putExtra("imagepath", fi.getFilename());
						startToActivity(intent);
					} else if ("1".equals(fi.getFiletype())) {
						playUrl("file:/" + fi.getFilename());

					}

				} else if (id == R.id.btn_play) {
					// 开始播放

					playUrl("file:/" + fi.getFilename());
				} else if (id == R.id.btn_delete) {
					// 从gallery 中移除
					mList.remove(fi);
					mAdapter.notifyDataSetChanged();
					// When the last item is removed, the strip is hidden again.
					if (mList.size() == 0) {
						mFiles_ll.setVisibility(View.GONE);
					}
				}
			}

		}

		class ItemHolder {
			ImageView thumb;
			Button play;
			Button delete;

		}
	}

	/**
	 * Posts the contribution as a multipart form. Progress comes from CustomMultipartEntity's byte
	 * callbacks, and the reply is parsed on the background thread, so onPostExecute only reads
	 * map.
	 */
	private class SendTask extends AsyncTask<Object, Integer, Void> {
		/**
		 * Set just before execute so that transferred() has a denominator.
		 */
		private long totalSize;
		private HashMap<String, String> map;
		/**
		 * This dialog belongs to the task and is separate from the activity's pd.
		 */
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AddFileActivity.this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.uploading));
			// Back cannot dismiss the dialog; only its cancel button can.
			pd.setCancelable(false);
			pd.setButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// 取消上传: 正在发送的请求在下一次进度回调时中止
							cancel(false);
							pd.dismiss();
						}
					});
			pd.show();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String result = null;
			HttpClient httpClient = new DefaultHttpClient();
			((DefaultHttpClient) httpClient).setRoutePlanner(new ProxySelectorRoutePlanner(
					httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
			HttpParams parms = httpClient.getParams();
			// Both the connect timeout and the read timeout are 180000 ms, which is three minutes.
			parms.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 180000);
			parms.setParameter(CoreConnectionPNames.SO_TIMEOUT, 180000);
			final HttpPost httpPost = new HttpPost(
					"http://news.example:80/plugin.php?id=nantong_source:api_post_brokenews");
			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// num is the number of bytes written so far: 512000 of 2048000
								// gives 25. After a cancel, abort makes execute throw, and the
								// catch below absorbs it.
								if (isCancelled()) {
									httpPost.abort();
								}
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				// The user id and name come from the local database, not from the form.
				String userid = mHelper.getUserid();
				String username = mHelper.getUsername();
				multipartContent.addPart("uid", new StringBody(userid,
						Charset.forName("UTF-8")));
				multipartContent.addPart("username",
						new StringBody(username, Charset.forName("UTF-8")));
				multipartContent.addPart("subject", new StringBody(mTitle,
						Charset.forName("UTF-8")));
				multipartContent.addPart("message", new StringBody(mContent,
						Charset.forName("UTF-8")));
				multipartContent.addPart("linkuser", new StringBody(mName,
						Charset.forName("UTF-8")));
				multipartContent.addPart("linkmethod", new StringBody(mPhone,
						Charset.forName("UTF-8")));
				// Files are grouped by type, so the parts go out as image[] first, then audio[],
				// then video[], with one part per file.
				ArrayList<String> picList = new ArrayList<String>();
				ArrayList<String> audioList = new ArrayList<String>();
				ArrayList<String> videoList = new ArrayList<String>();
				for (int i = 0; i < mList.size(); i++) {
					String type = mList.get(i).getFiletype();
					String path = mList.get(i).getFilename();
					if ("1".equals(type)) {
						videoList.add(path);
					} else if ("3".equals(type)) {
						picList.add(path);
					} else if ("2".equals(type)) {
						audioList.add(path);
					}
				}
				if (picList.size() > 0) {
					for (int i = 0; i < picList.size(); i++) {
						File f = new File(picList.get(i));
						if (f.exists()) {
							multipartContent.addPart("image[]", new FileBody(f));
						}
					}
				}
				if (audioList.size() > 0) {
					for (int i = 0; i < audioList.size(); i++) {
						File f = new File(audioList.get(i));
						if (f.exists()) {
							multipartContent.addPart("audio[]", new FileBody(f));
						}
					}
				}
				if (videoList.size() > 0) {
					for (int i = 0; i < videoList.size(); i++) {
						File f = new File(videoList.get(i));
						if (f.exists()) {
							multipartContent.addPart("video[]", new FileBody(f));
						}
					}
				}
				// The length is computed only after every part is added and before execute,
				// because the progress callback divides by it.
				totalSize = multipartContent.getContentLength();
				LogUtils.printDebug("123", "total is " + totalSize);
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost);
				// Only a 200 response body is kept; any other status leaves result null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					result = EntityUtils.toString(response.getEntity(), "utf-8");
					LogUtils.printInfo("123", "result is " + result);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The connections are shut down whether or not the request failed, since exceptions
			// are caught above.
			httpClient.getConnectionManager().shutdown();
			map = new HashMap<String, String>();
			// Parsing runs even when result is null, so the contents of map depend on how WAPI
			// handles that case.
			WAPI.parse_commentupload_result(result, map);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the main thread with the percentage computed in transferred().
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void v) {
			// A non-empty server "message" counts as success: the record is marked uploaded and
			// the finishing dialog shows that message. An empty message shows the failure toast.
			if (pd.isShowing()) {
				pd.dismiss();
				String message = map.get("message").trim();
				if (!"".equals(message)) {
					mUploadInfo.setUpdatestate("1");
					mHelper.updateUploadInfo(mUploadInfo);
					showMsgDialog_finish(message);
				} else {
					message = getString(R.string.send_fail_);
					ModelUtils.showToast(AddFileActivity.this, message);
				}
			}

		}
	}

	/** 弹出框的点击事件监听 */
	private class PopopWindowClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// All three popups share this listener, so it first dismisses whichever of them exist
			// and then acts on the button id.
			if (picWindow != null) {
				picWindow.dismiss();
			}
			if (videoWindow != null) {
				videoWindow.dismiss();
			}
			if (uploadWindow != null) {
				uploadWindow.dismiss();
			}
			int id = v.getId();
			if (id == R.id.btn_take_photo) {
				// 拍照
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startToActivityForResult(intent, PHOTO_GRAPH);
			} else if (id == R.id.btn_pick_photo) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				// 返回数据缩略图
				intent.putExtra("return-data", true);
				startToActivityForResult(intent, PHOTO_RESULT);

			} else if (id == R.id.btn_take_video) {
				Intent intent = new Intent(
						MediaStore.ACTION_VIDEO_CAPTURE);
				// An EXTRA_VIDEO_QUALITY of 1 requests high-quality recording.
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startToActivityForResult(intent, VIDEO);
			} else if (id == R.id.btn_pick_video) {
				// Picks a video from the external media store. uri2filePath later resolves the
				// returned URI to a path.
				Intent intent3 = new Intent(Intent.ACTION_PICK, null);
				intent3.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
				startToActivityForResult(intent3, VIDEO_RESULT);
			} else if(id==R.id.btn_uploadnow){
				// The record is saved before the upload so that it exists in the database when a
				// successful upload updates its state.
				saveToLocal();
				uploadToServer();
			}else if(id==R.id.btn_savelocal){
				// With save only, the record stays in state "0" and can be reopened later with
				// isNew false.
				saveToLocal();
				finishCurrentActivity();
			}

		}
	}

}

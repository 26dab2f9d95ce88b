/*
 * Lists the uploads kept in the local SQLite store and lets the user add, edit or delete them. The
 * list loads once, asynchronously, at creation and reloads in full whenever AddFileActivity
 * returns. A long-press context menu deletes an entry from both the database and the in-memory
 * list. mList is the single list the adapter reads, and it changes only on the UI thread. Each row
 * shows a title, time, upload-state label and a thumbnail taken from the first attached file.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.FileItem;
import com.belvenix.mobile.zs.ntclient.model.news.UploadInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;

import java.util.ArrayList;

public class MyUploadActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private LayoutInflater mInflater;

	private TextView mEmpty_tv;// 空的listivew内容
	private ListView mListView;// listview
	private MyUploadAdapter mAdapter;// 适配器
	private MySQliteOpenHelper mHelper;// 数据库帮助类
	private ArrayList<UploadInfo> mList;
	/**
	 * Request codes for AddFileActivity. onActivityResult reloads regardless of them, and
	 * onItemClick passes a literal 0.
	 */
	public static final int TOADD = 0;
	public static final int TOMODIFY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// MyUploadTask reads mHelper and adds to mList, both set in initBase, so it must not run
		// before initBase has.
		super.onCreate(savedInstanceState);

		// 查询该用户上传的所有数据
		new MyUploadTask().execute();
	}

	@Override
	protected int setLayout() {
		return R.layout.activity_myupload;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.myupload, this, this,
				R.string.i_want_upload);
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		mEmpty_tv = (TextView) findViewById(R.id.tv_empty_myupload);
		mListView = (ListView) findViewById(R.id.lv_content_myupload);
		// With no rows, the list view shows the empty-state text in place of the list.
		mListView.setEmptyView(mEmpty_tv);
		mListView.setOnItemClickListener(this);
		// The menu holds a single delete item, so onContextItemSelected treats any selection as a
		// delete.
		mListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.setHeaderTitle("确定删除");
						menu.add(0, 0, 0, "删除");
					}
				});
		mList = new ArrayList<UploadInfo>();
		mAdapter = new MyUploadAdapter();
		mListView.setAdapter(mAdapter);

		// getView uses this inflater; mList is still empty at this point, so no row is built
		// before it is set.
		mInflater = LayoutInflater.from(this);
	}

	@Override
	protected View setGestureView() {
		return null;
	}

	// 重写就是为了检测 文件添加的情况，以便刷新上传列表数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, including cancel, and rebuilds the whole list from the database
		// rather than patching it.
		mList.clear();
		mHelper.getMyUploadInfo(mList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:// 退出
			finishCurrentActivity();
			break;
		case R.id.btn_upload_title:// 添加文件
			if (!SDcardUtils.checkSdCardExists()) {
				ModelUtils.showToast(this, R.string.need_SDCard);
			} else {
				Intent i = new Intent(this, AddFileActivity.class);
				i.putExtra("isNew", true);
				startToActivityForResult(i, TOADD);
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo infos = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = infos.position; // 获得当前所选择的menu所对应的position
		// The database row is deleted before the list entry is removed, while position still
		// points at the same UploadInfo.
		mHelper.deleteUplaodInfo(mList.get(position));
		mList.remove(position);
		mAdapter.notifyDataSetChanged();
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent(this, AddFileActivity.class);
		// The chosen item is sent with isNew false, matching the true sent when adding a new file.
		i.putExtra("uploadInfo", mList.get(arg2));
		i.putExtra("isNew", false);
		startToActivityForResult(i, 0);
	}

	private class MyUploadTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Filled on the background thread so the adapter's list is never touched off the UI
		 * thread.
		 */
		private ArrayList<UploadInfo> dataList = new ArrayList<UploadInfo>();
		@Override
		protected Void doInBackground(Object... arg0) {
			mHelper.getMyUploadInfo(dataList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 适配器读的列表只在UI线程上改动
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class MyUploadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row id is just the position.
			return arg0;
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			MyUploadHolder holder;
			// Rows are recycled: a row is inflated and its views cached in a holder only when no
			// view is offered for reuse.
			if (convertView == null) {
				holder = new MyUploadHolder();
				convertView = mInflater.inflate(R.layout.list_item_upload,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.iv_thumb);
				holder.publishtime = (TextView) convertView
						.findViewById(R.id.tv_publishtime);
				holder.uploadstate = (TextView) convertView
						.findViewById(R.id.tv_uploadstate);
				convertView.setTag(holder);
			} else {
				holder = (MyUploadHolder) convertView.getTag();
			}

			UploadInfo uInfo = mList.get(arg0);

			holder.title.setText(uInfo.getTitle());
			holder.publishtime.setText(uInfo.getDatetime());
			String updatestate = uInfo.getUpdatestate();
			// A state of "0" picks one label, and any other value, including null, picks the
			// other.
			if ("0".equals(updatestate)) {
				holder.uploadstate.setText("\u03b4\ufffd\u03f4\ufffd");
			} else {
				holder.uploadstate.setText("\ufffd\ufffd\ufffd\u03f4\ufffd");
			}
			ArrayList<FileItem> files = uInfo.getFiles();
			// Only the first file sets the thumbnail. Type "2" gets the audio icon, any other type
			// decodes its thumbnail path, and an item with no files gets the default image.
			if (files != null && files.size() > 0) {
				FileItem fi = files.get(0);
				if ("2".equals(fi.getFiletype())) {
					holder.thumb.setImageResource(R.drawable.bl_item_audio);
				} else {
					String thumbname = fi.getThumbname();
					// Decoded on the UI thread, at full size, each time a row is bound.
					Bitmap bm = BitmapFactory.decodeFile(thumbname);
					holder.thumb.setImageBitmap(bm);
				}
			} else {
				holder.thumb.setImageResource(R.drawable.default_thumb);
			}
			return convertView;
		}

		
		/**
		 * Caches a row's child views so a recycled row skips findViewById.
		 */
		class MyUploadHolder {
			TextView title;
			ImageView thumb;
			TextView publishtime;
			TextView uploadstate;
		}

	}

}

/*
 * Shows a pull-to-refresh list of comments fetched page by page from a remote JSON API, and lets a
 * logged-in user post a new comment. onCreateView wires the views through initbase, seeds the
 * paging cursor with page 1 and starts LoadCommentTask. Each later pull either loads the cursor's
 * current page and appends it, or, once the cursor's next page is empty, just reports the end.
 * Login state comes from the stored username and is rechecked in onStart. Posting runs
 * SendCommentTask, which locks the send button until the reply arrives.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.CommentInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WZFirstFragment extends Fragment implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<MyListView>,MyAlertDialog.OnMyAlertDialogButtonClickedListener{
	
	private MySQliteOpenHelper mHelper;
	private ProgressBar mWait_pb;
	private AsyncImageLoader mImageLoader;
	private PullToRefreshListView mListView;
	private CommentAdapter mAdapter;
	private LayoutInflater mInflater;
	private List<CommentInfo> mList;
	
	private String mUsername;
	private boolean isLogin;
	
	private NextPageInfo mNextPageInfo;
	
	
	private String cookie ;
	private String nonce ;
	private Button btn_tw;
	private EditText edt;
	
	public final static int TOLOGIN = 10000;
	
	String status11;
	
	@Override
	public android.view.View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wzfirst_fragment, container, false);
		initbase(view);		
		mNextPageInfo = new NextPageInfo("http://api.example/?json=get_category_posts&id=12&page=1");
		new LoadCommentTask().execute();
		return view;
	}
	
	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog, int index) {
		// any button other than index 1 leads to the login screen
		if (index != 1) {
			getActivity().startActivity(new Intent(getActivity(),LoginActivity.class));
		}
	}


	/**
	 * An empty next page means the last page was already loaded, so nothing is fetched. A thread
	 * waits one second off the UI thread, then on the UI thread hides the spinner, shows the end
	 * toast and stops the refresh animation.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<MyListView> refreshView) {
		if("".equals(mNextPageInfo.getNextPage())){
			// Taken now: once the screen is left, getActivity() gives null.
			final Activity activity = getActivity();
			new Thread(){
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWait_pb.setVisibility(View.GONE);
							ModelUtils.showToast(activity, R.string.the_end);
							mListView.onRefreshComplete();
						}
					});
					
				};
			}.start();
		}else{
			new LoadCommentTask().execute();
		}
		
	}
	/**
	 * Percent-encodes String.valueOf(value) as UTF-8 for a query string, so "a b&c" becomes
	 * "a+b%26c" and null becomes "null". Every JVM must support UTF-8, so the checked exception is
	 * rethrown unchecked.
	 */
	private static String encodeParam(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Counts the user as logged in whenever the stored username is anything but the empty string,
	 * and caches the answer in isLogin for onClick.
	 */
	private boolean checkLogin(){
		mUsername = mHelper.getUsername();
		if (!"".equals(mUsername)) {
			isLogin = true;
		}else {
			isLogin = false;
		}
		return isLogin;
	}
	private void initbase(View v){
		mHelper = new MySQliteOpenHelper(getActivity());
		mWait_pb = (ProgressBar) v.findViewById(R.id.pb_wait_uploadlist);
		mImageLoader = new AsyncImageLoader();
		mInflater = LayoutInflater.from(getActivity());
		mListView = (PullToRefreshListView) v.findViewById(R.id.lv_content_comment);
		mList = new ArrayList<CommentInfo>();
		
		checkLogin();
		
		edt = (EditText) v.findViewById(R.id.edt);
		btn_tw = (Button) v.findViewById(R.id.btn_tw);
		btn_tw.setOnClickListener(this);
		
		mList = new ArrayList<CommentInfo>();
		mAdapter = new CommentAdapter();
		mListView.setAdapter(mAdapter);

		mListView.setOnRefreshListener(this);
		
	}
	

	/**
	 * Rechecking on each start lets a user who just signed in through LoginActivity post without
	 * the fragment being recreated.
	 */
	@Override
	public void onStart() {
		super.onStart();
		checkLogin();
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		
		case R.id.btn_tw:
			
			// Logged-out users get a dialog whose choice is handled in
			// onMyAlertDialogButtonClicked. Only the exact empty string is rejected, so
			// whitespace-only text is still sent.
			if(!isLogin){
				ModelUtils.showToLoginDialog(getActivity(), this);
			}else{
				if("".equals(edt.getText().toString())){
					ModelUtils.showToast(getActivity(), R.string.comment_not_null);
					return;
				}
				new SendCommentTask().execute();
			}
			
			break;
	
		default:
			break;
		}
	}
	

	
	/**
	 * Reads mList directly, so each change to that list has to happen on the UI thread and be
	 * followed by notifyDataSetChanged, as LoadCommentTask does.
	 */
	private class CommentAdapter extends BaseAdapter{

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

				Holder holder;
				if (convertView == null) {
					holder = new Holder();
					convertView = mInflater.inflate(R.layout.list_item_comment, null);
					holder.txt_content = (TextView) convertView.findViewById(R.id.item_com_con);
					holder.txt_publishtime = (TextView) convertView.findViewById(R.id.item_com_publishtime);
					holder.txt_username = (TextView) convertView.findViewById(R.id.item_com_username);
					convertView.setTag(holder);
				}else {
					holder = (Holder) convertView.getTag();
				}
				CommentInfo info = mList.get(position);
				holder.txt_content.setText(info.content);
				holder.txt_publishtime.setText(info.publishtime);
				holder.txt_username.setText(info.userName);
				return convertView;
				
		}
		private class Holder{
			TextView txt_username,txt_publishtime,txt_content;
		}
	}
	
	
	/**
	 * Fetches the cursor's page with the argument 4000 and parses it for post 158, the id the send
	 * task posts to, into a task-local list. onPostExecute appends that list on the UI thread, and
	 * nothing here ever clears mList, so each page lands after the earlier ones.
	 */
	private class LoadCommentTask extends AsyncTask<Object, Void, Void> {
		private ArrayList<CommentInfo> dataList = new ArrayList<CommentInfo>();

		@Override
		protected Void doInBackground(Object... params) {
			LogUtils.printError("123","\ufffd\ufffd\ufffd\u06f5\ufffd\u05b7:"+mNextPageInfo.getNextPage());
			String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(),4000);
			WAPI.parse_comment_detail_list_content(scontent,dataList,mNextPageInfo,158);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			if(mWait_pb.isShown()){
				mWait_pb.setVisibility(View.GONE);
			}
		}
	}

	private class SendCommentTask extends AsyncTask<Object, Void, Void> {

		private String scontent ;
		private HashMap<String,String> map;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button and dropping its listener keep a second tap from sending the
			// comment again; onPostExecute restores both whatever the reply.
			btn_tw.setEnabled(false);
			btn_tw.setOnClickListener(null);
			mWait_pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Object... params) {
			map=new HashMap<String, String>();
			String content = edt.getText().toString();
			mHelper.getUserid();
			
			// The stored user id is encoded and sent both as the name and as the local part of the
			// email field. The comment text is encoded too, so characters such as & or # cannot
			// split the query.
			String userid = encodeParam(mHelper.getUserid());
			scontent = WAPI.get_content_from_remote_url("http://api.example/?json=submit_comment&post_id=158&name="+userid+"&email="+userid+"@163.com&content="+encodeParam(content), 40000);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		// Any reply containing "pending" or "ok" counts as sent: the input is cleared and a fixed
		// success text replaces the reply before it is toasted. Any other reply shows the
		// send-failure string.
		if(scontent.contains("pending")|| scontent.contains("ok")){
			edt.setText("");
			scontent="发送成功，请等待审核";
		}else {
			scontent=getString(R.string.send_fail_);
		}
			
			btn_tw.setEnabled(true);
			btn_tw.setOnClickListener(WZFirstFragment.this);
			mWait_pb.setVisibility(View.GONE);
			ModelUtils.showToast(getActivity(),scontent);
		}
	}

}

/*
 * Shows a poll as a scrolling list: row 0 is a fixed header with the poll's image, title, status
 * and text, each middle row is one option with a checkbox and a result bar, and the last row is a
 * send button. setVoteInfo must run before the list is shown or tapped, because the adapter, item
 * clicks and sending all read mVoteInfo. setFragment must run before a send succeeds, since
 * success calls back into that fragment. Taps toggle each option's checked flag within the
 * maxchoices limit. The send button either asks the user to log in or runs a background task that
 * joins the checked option ids and submits them through WAPI.
 */
package com.belvenix.mobile.zs.common.voteview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.common.pinprogress.PinProgressButton;
import com.belvenix.mobile.zs.ntclient.activity.BaseActivity;
import com.belvenix.mobile.zs.ntclient.activity.LoginActivity;
import com.belvenix.mobile.zs.ntclient.activity.VoteActivity;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.VoteInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * The view is its own item-click listener, send-button listener and login-dialog listener, so all
 * three flows share the same fields.
 */
public class VoteView extends ListView implements AdapterView.OnItemClickListener, View.OnClickListener, MyAlertDialog.OnMyAlertDialogButtonClickedListener {
	private Context mContext;
	private LayoutInflater mInflater;
	private View mOtherView;
	private VoteAdapter mAdapter;
	private TextView mStutas_tv;
	private TextView mTitle_tv;
	private TextView mContent_tv;
	private TextView mCounts_tv;
	private TextView mSuccess_tv;
	private TextView mVoters_tv;
	private ImageView mThumb_iv;
	private RelativeLayout mSend_rl;
	private Button mSend_btn;
	/**
	 * Count of options checked by taps. setVoteInfo resets it to 0, and onItemClick keeps it in
	 * step with the options' checked flags.
	 */
	private int selectTotal = 0;
	private VoteInfo mVoteInfo;
	private AsyncImageLoader mImageLoader;
	private MySQliteOpenHelper mHelper;
	private VoteActivity.VoteFragment mFragment;

	public VoteView(Context context) {
		super(context);
		init(context);
	}

	public VoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public VoteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void onClick(View v) {
		// Passing this as the dialog listener sends the user's answer to
		// onMyAlertDialogButtonClicked.
		if(!mVoteInfo.isLogin){
			ModelUtils.showToLoginDialog(mContext, this);
		}else{
			new SendCommentTask().execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Skips the header row (0) and the footer row (size + 1), and every tap once the poll has
		// expired or the user has voted. With 3 options, only positions 1 to 3 get through, and
		// they map to list index position - 1.
		if(position==0||position==mVoteInfo.list.size()+1||"1".equals(mVoteInfo.expiration) ||mVoteInfo.votecount>0)
			return;
		CheckBox cb = (CheckBox) view.findViewById(R.id.cb_vote_item);
		// The row's checkbox gives the current state. The model flag is updated along with it so
		// that getPids and redrawn rows agree.
		if(cb.isChecked()){
			cb.setChecked(false);
			mVoteInfo.list.get(position-1).setChecked(false);
			selectTotal--;
		}else{
			// Unchecking is always allowed. With maxchoices 2 and two options already checked, a
			// third tap only shows a toast naming the limit.
			if(selectTotal==mVoteInfo.maxchoices){
				ModelUtils.showToast(mContext, "最多选择"+mVoteInfo.maxchoices+"项");
			}else{
				mVoteInfo.list.get(position-1).setChecked(true);
				cb.setChecked(true);
				selectTotal++;
			}
		}
	}
	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,int index) {
		// Any button other than index 1 opens the login screen for a result under request code
		// VoteActivity.TOLOGIN.
		if(index!=1){
			((BaseActivity)mContext). startToActivityForResult(new Intent(mContext, LoginActivity.class), VoteActivity.TOLOGIN);
		}
	}

	public void  setVoteInfo(VoteInfo voteInfo){
		this.mVoteInfo = voteInfo;
		mImageLoader.LoadImage(voteInfo.attachment, mThumb_iv);
		mTitle_tv.setText(voteInfo.title);
		mContent_tv.setText(voteInfo.content);
		mCounts_tv.setText("最多选择"+voteInfo.maxchoices+"项");
		mVoters_tv.setText("");
		// An expired poll takes precedence over an earlier vote. Only the third branch leaves the
		// button enabled and wired to onClick.
		if("1".equals(voteInfo.expiration)){
			mStutas_tv.setText("已过期");
			mSend_btn.setText("投票已过期");
			mSend_btn.setEnabled(false);
			mSend_btn.setOnClickListener(null);
		}else if(voteInfo.votecount>0){
			mStutas_tv.setText("进行中");
			mSend_btn.setText("您已投过票");
			mSend_btn.setEnabled(false);
			mSend_btn.setOnClickListener(null);
		}else{
			mStutas_tv.setText("进行中");
			mSend_btn.setText("\u0376\u01b1");
			mSend_btn.setEnabled(true);
			mSend_btn.setOnClickListener(VoteView.this);
		}
		selectTotal = 0;
		// A new adapter is set so the list is rebuilt from the new poll data.
		mAdapter = new VoteAdapter();
		setAdapter(mAdapter);
	}
	public void setFragment(VoteActivity.VoteFragment voteFragment){
		this.mFragment = voteFragment;
	}

	/**
	 * Shared by all three constructors. The header is inflated once here and kept, then reused as
	 * row 0 instead of being recycled.
	 */
	private void init(Context context) {
		this.setVerticalScrollBarEnabled(false);
		mHelper = new MySQliteOpenHelper(context);
		mContext=context;
		mInflater=LayoutInflater.from(context);
		mImageLoader=new AsyncImageLoader();
		mOtherView = inflate(context, R.layout.vote_other, null);
		initView(mOtherView);
		setOnItemClickListener(this);
	}
	protected int dp2px(float value) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. For example, 50dp at density 2.0 gives 100.5, which becomes
		// 100.
		return (int) (value * scale + 0.5f);
	}

	/**
	 * The footer row is built in code: a 50dp-high container with AbsListView params, because it
	 * is a list row, holding a full-size button with 5dp top and bottom margins.
	 */
	private void initView(View v) {
		mSend_rl = new RelativeLayout(mContext);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(50f));
		mSend_rl.setLayoutParams(lp);
		mSend_btn = new Button(mContext);
		mSend_btn.setBackgroundResource(R.drawable.slt_send_vote);
		mSend_btn.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp.topMargin = dp2px(5);
		rlp.bottomMargin = dp2px(5);
		mSend_btn.setLayoutParams(rlp);
		mSend_rl.addView(mSend_btn);
		mThumb_iv = (ImageView) v.findViewById(R.id.iv_thumb_vote_other);
		mTitle_tv = (TextView) v.findViewById(R.id.tv_title_vote_other);
		mStutas_tv = (TextView) v.findViewById(R.id.tv_stutas_vote_other);
		mContent_tv = (TextView) v.findViewById(R.id.tv_content_vote_other);
		mCounts_tv = (TextView) v.findViewById(R.id.tv_counts_vote_other);
		mSuccess_tv = (TextView) v.findViewById(R.id.tv_success_vote_other);
		mVoters_tv = (TextView) v.findViewById(R.id.tv_voters_vote_ohter);
	}

	// Row 0 is the vote header, the last row holds the send button, the rows between are the options.
	private class VoteAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Two extra rows, one for the header and one for the footer.
			return mVoteInfo.list.size()+2;
		}

		@Override
		public Object getItem(int position) {
			// Shifts by one so that position 1 is the first option.
			return mVoteInfo.list.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// With 3 options the count is 5, giving 0 → type 0, 1 to 3 → type 1, and 4 → type 2.
			// Separate types keep option rows from being recycled into the header or footer.
			return position==0?0:position==getCount()-1?2:1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if(type==0){
				// The header and footer are the same single instances every time, so convertView
				// is ignored for them.
				convertView = mOtherView;
			}else if(type==2){
				convertView = mSend_rl;
			}else{
				ViewHolder vh =null;
				if(convertView==null){
					vh = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item_vote_before, parent,false);
					vh.iv = (ImageView) convertView.findViewById(R.id.iv_thumb_item);
					vh.tv = (TextView) convertView.findViewById(R.id.tv_vote_item);
					vh.cb = (CheckBox) convertView.findViewById(R.id.cb_vote_item);
					vh.ll = (LinearLayout) convertView.findViewById(R.id.ll_vote_numb);
					vh.ppb = (PinProgressButton) convertView.findViewById(R.id.ppb_vote_numb);
					vh.numb = (TextView) convertView.findViewById(R.id.tv_vote_numb);
					convertView.setTag(vh);
				}else{
					vh=(ViewHolder) convertView.getTag();
				}
				// A null or empty URL hides the thumbnail with INVISIBLE, which keeps its space so
				// option texts stay aligned.
				if(mVoteInfo.list.get(position-1).imageUrl!=null&&!"".equals(mVoteInfo.list.get(position-1).imageUrl)){
					vh.iv.setVisibility(View.VISIBLE);
					LogUtils.printDebug("123", "imageUrl is "+mVoteInfo.list.get(position-1).imageUrl);
					mImageLoader.LoadSmallImage(mVoteInfo.list.get(position-1).imageUrl, vh.iv);
				}else{
					vh.iv.setVisibility(View.INVISIBLE);
				}
				
				// Numbers options from their position, so the first option reads "1.".
				vh.tv.setText(String.valueOf(position)+"."+mVoteInfo.list.get(position-1).polloption);
				if("1".equals(mVoteInfo.expiration)){
					vh.cb.setVisibility(View.INVISIBLE);
				}else if(mVoteInfo.votecount>0){
					vh.cb.setVisibility(View.INVISIBLE);
				}else{
					vh.cb.setVisibility(View.VISIBLE);
					// Setting the state from the model is needed because a recycled row still
					// holds the previous option's check state.
					vh.cb.setChecked(mVoteInfo.list.get(position-1).isChecked());
				}
				// Results are shown when visible is 1 or when the user has already voted.
				if(mVoteInfo.visible!=1&&mVoteInfo.votecount<=0){
					vh.ll.setVisibility(View.INVISIBLE);
				}else{
					vh.ll.setVisibility(View.VISIBLE);
					// A total of 0 avoids dividing by zero: max 1 with progress 0 draws an empty
					// bar labelled 0%.
					if(mVoteInfo.total==0){
						vh.ppb.setMax(1);
						vh.ppb.setProgress(0);
						vh.numb.setText("0%");
					}else{
						vh.ppb.setMax(mVoteInfo.total);
						vh.ppb.setProgress(Integer.parseInt((mVoteInfo.list.get(position-1).votes)));
						double votes = Double.parseDouble(mVoteInfo.list.get(position-1).votes);
						// votes is stored as a string. For example, 3 votes out of a total of 8
						// gives 3*100/8 = 37.5, shown as "37.5%".
						double percent = votes*100/mVoteInfo.total;
						vh.numb.setText(new DecimalFormat("0.0").format(percent)+"%");
					}
				}
			}
			return convertView;
		}
		private class ViewHolder{
			ImageView iv;
			TextView tv;
			CheckBox cb;
			LinearLayout ll;
			PinProgressButton ppb;
			TextView numb;
		}
	}

	private class SendCommentTask extends AsyncTask<Object, Void, Void>{

		/**
		 * Filled by WAPI's parser on the background thread and read in onPostExecute on the UI
		 * thread.
		 */
		private HashMap<String, String> map;
		/**
		 * Set to false when nothing is checked, so onPostExecute skips reading the map.
		 */
		private boolean canSend = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button and removing its listener stops a second tap from starting
			// another request while one is running.
			mSend_btn.setEnabled(false);
			mSend_btn.setOnClickListener(null);
		}
		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			String userid = mHelper.getUserid();
			String username = mHelper.getUsername();

			String pids = getPids();
			if("".equals(pids)){
				canSend=false;
			}else{
				LogUtils.printInfo("123", "pids is "+pids);
				WAPI.parse_commentupload_result(WAPI.getVoteUpResult(pids, String.valueOf(mVoteInfo.id), userid, username), map);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(canSend){
				// An empty message counts as failure and shows a toast. Any other text shows the
				// success label and asks the fragment to update its status.
				String message = map.get("message").trim();
				if("".equals(message)){
					message = mContext.getString(R.string.send_fail_);
					ModelUtils.showToast(mContext, message);
				}else{
					mSuccess_tv.setVisibility(View.VISIBLE);
					mFragment.upDateStutes();
				}
			}
			// The button is enabled and wired again whatever the outcome.
			mSend_btn.setEnabled(true);
			mSend_btn.setOnClickListener(VoteView.this);
		}
	}
	/**
	 * Joins the polloptionid of each checked option with commas, in list order. For example,
	 * checked ids 7 and 9 give "7,9". It is called from doInBackground, so the empty-vote toast is
	 * posted through runOnUiThread.
	 */
	private String getPids(){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mVoteInfo.list.size(); i++) {
			if(mVoteInfo.list.get(i).isChecked()){
				if(sb.length()>0)sb.append(",");
				sb.append(mVoteInfo.list.get(i).polloptionid);
			}
		}
		if("".equals(sb.toString())){
			((BaseActivity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ModelUtils.showToast(mContext, "投票不能为空！");
				}
			});
		}
		return sb.toString();
	}
}

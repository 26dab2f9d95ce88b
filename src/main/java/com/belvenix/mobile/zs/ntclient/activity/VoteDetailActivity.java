/*
 * Lets the user pick one answer of a poll and submit it. A background task loads the poll's
 * answers and turns each into a radio button whose view id is the answer's aid, so the checked id
 * is the aid to send. Voting is allowed only after answers have arrived and one is checked. The
 * request then runs on a separate thread, which reports success or failure to a main-thread
 * handler. On success the handler opens VoteCompActivity with the news item, the answers and the
 * chosen aid, and closes this screen; otherwise it shows a toast.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.VoteDetail;
import com.belvenix.mobile.zs.common.imageswitchwall.ImageSwitchWall;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;

import java.util.ArrayList;

public class VoteDetailActivity extends BaseActivity implements View.OnClickListener, ImageSwitchWall.OnItemClickListener {
	private TextView tv_title;
	private TextView tv_status;
	private TextView tv_ren;
	private TextView tv_time;
	private RadioGroup ll_check;
	private NewsInfo mNewsInfo;
	private ArrayList<VoteDetail> vt;
	private String scontent;
	private Button btn_lan_2;
	/**
	 * Set by NewsLoadTask once at least one answer exists, and cleared when a vote is sent, so a
	 * second tap cannot send again.
	 */
	private boolean canclick = false;
	/**
	 * The aid of the checked answer, or null before any choice.
	 */
	protected Integer chooose;
	 
	@Override
	protected int setLayout() {
		return R.layout.activity_votedetail;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "投票");
	}

	@Override
	protected void initBase() {
		mNewsInfo = (NewsInfo) getIntent().getSerializableExtra("newsInfo");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_status= (TextView) findViewById(R.id.tv_status);
		tv_ren=(TextView) findViewById(R.id.tv_ren);
		tv_time=(TextView) findViewById(R.id.tv_time);
		ll_check=(RadioGroup) findViewById(R.id.ll_check);
		btn_lan_2 = (Button) findViewById(R.id.btn_lan_2);
		btn_lan_2.setOnClickListener(this);
		tv_title.setText(mNewsInfo.title);
		tv_ren.setText(mNewsInfo.comment_count+"人");
		tv_time.setText(mNewsInfo.publishtime);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new NewsLoadTask().execute();
		// Relies on initBase having set ll_check by the time super.onCreate returns.
		ll_check.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int check) {
				Integer groupId=arg0.getId();
				// The checked id is the aid given to the button in NewsLoadTask; RadioGroup passes
				// -1 when the check is cleared.
				chooose = check;
				tv_ren.setText(mNewsInfo.comment_count+"人");
			}
		});
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if (id == R.id.btn_back_title) {
			finishCurrentActivity();
		}else if(id == R.id.btn_lan_2){
			// voting needs a chosen answer
			if(canclick && chooose != null){
				new Thread(mythread).start();
				btn_lan_2.setTextColor(getResources().getColor(R.color.darkgray));
				btn_lan_2.setClickable(false);
				canclick = false;
			}
		}
	}
	/**
	 * Only its run method is used, as the Runnable of the thread started in onClick.
	 */
	private Thread mythread = new Thread() {
		public void run() {
			Looper.prepare();
			String contentString = WAPI
					.get_content_from_remote_url(
							"http://poll.example/?json=poll/vote_poll&poll_id="+mNewsInfo.id+"&poll_aid="+chooose.intValue(),
							10000);
			// Any response containing the quoted word ok counts as success.
			if (contentString.contains("\"ok\"")) {
				myhandler.sendEmptyMessage(1);
			} else {
				myhandler.sendEmptyMessage(2);
			}
			// Nothing is handled on this thread, so its looper is quit first and loop() returns.
			Looper.myLooper().quit();
			Looper.loop();
		};
	};
	/**
	 * Created with the activity on the main thread, so both messages are handled there and may
	 * touch views.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Intent i= new Intent();
				i.setClass(VoteDetailActivity.this, VoteCompActivity.class);
				i.putExtra("newsInfo", mNewsInfo);
				i.putExtra("VoteDetail", vt);
				i.putExtra("choose", chooose);
				startToActivity(i);
				finish();
				break;
			default:
				Toast.makeText(VoteDetailActivity.this, "投票失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	private class NewsLoadTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			scontent = WAPI
					.get_content_from_remote_url(
							"http://poll.example/?json=poll/get_poll_detail&poll_id="+mNewsInfo.id,
							10000);
			vt = new ArrayList<VoteDetail>();
			WAPI.parse_vote_detail_content(scontent, vt);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(vt.size()>0){
				// Replaces whatever the group held with one button per answer.
				ll_check.removeAllViews();
				for(VoteDetail v :vt){
						
						RadioButton ckb =new RadioButton(VoteDetailActivity.this);
						ckb.setId(v.getPolla_aid());
						ckb.setText(v.getPolla_answers());
						ll_check.addView(ckb);
					}
				canclick = true;
			}
		}

	}
	@Override
	public void onItemClick(ViewGroup parent, View view, int position) {
	}

}

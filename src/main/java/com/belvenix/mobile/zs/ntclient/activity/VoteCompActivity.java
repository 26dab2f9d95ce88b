/*
 * Shows a poll's results right after the user has voted. The screen is built in code from what
 * VoteDetailActivity passes in the intent: the news item, the list of answers and the aid of the
 * chosen answer. The chosen answer is counted once more and marked with a checked icon, and the
 * total is the comment count plus one, so the new vote is included. For each answer it adds a row
 * with the icon and the answer text. Below that row comes a bar whose coloured part is as wide as
 * that answer's share, with the share printed as a percentage on top.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.VoteDetail;
import com.belvenix.mobile.zs.common.imageswitchwall.ImageSwitchWall;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;

import java.text.NumberFormat;
import java.util.ArrayList;

public class VoteCompActivity extends BaseActivity implements View.OnClickListener, ImageSwitchWall.OnItemClickListener {
	private TextView tv_title;
	private TextView tv_status;
	private TextView tv_ren;
	private TextView tv_time;
	private LinearLayout ll_check;
	private NewsInfo mNewsInfo;
	private ArrayList<VoteDetail> voteDetail;
	/**
	 * Answer id of the vote just cast, compared with each answer's aid.
	 */
	private Integer choose ;
	private int total;
	private int width ;
 
	@Override
	protected int setLayout() {
		return R.layout.activity_votecomp;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "投票");
	}

	@Override
	protected void initBase() {
		mNewsInfo = (NewsInfo) getIntent().getSerializableExtra("newsInfo");
		voteDetail = (ArrayList<VoteDetail>) getIntent().getSerializableExtra("VoteDetail");
		choose=(Integer) getIntent().getSerializableExtra("choose");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_status= (TextView) findViewById(R.id.tv_status);
		tv_ren=(TextView) findViewById(R.id.tv_ren);
		tv_time=(TextView) findViewById(R.id.tv_time);
		ll_check=(LinearLayout) findViewById(R.id.ll_check);
		tv_title.setText(mNewsInfo.title);
		// Adds one for the vote just cast, e.g. a comment count of 9 gives a total of 10, shown as
		// 10人.
		total=Integer.valueOf(mNewsInfo.comment_count).intValue()+1;
		tv_ren.setText(total+"人");
		tv_time.setText(mNewsInfo.publishtime);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels; the bars span it minus 20 px of padding on each side.
		width = wm.getDefaultDisplay().getWidth();
		int max=0;
		String my=null;
		for (VoteDetail vt:voteDetail) {
			vt.getPolla_qid();
			if(vt.getPolla_answers().length()>max){
				my=vt.getPolla_answers();
			}
		}
		TextView tv=new TextView(this); 
		tv.setText(my);
		LinearLayout myll=new LinearLayout(this);
		for (VoteDetail vt:voteDetail) {
				
				LinearLayout answerRow=new LinearLayout(this);
				answerRow.setOrientation(LinearLayout.HORIZONTAL);
				ImageView iv=new ImageView(this);
				// The chosen answer gets its vote added locally, matching the extra one in total.
				if (vt.getPolla_aid().intValue()==choose.intValue()) {
					vt.setPolla_votes((Integer.valueOf(vt.getPolla_votes())+1)+"");
					iv.setBackgroundResource(R.drawable.vote_check);
				}else{
					iv.setBackgroundResource(R.drawable.vote_nocheck);
				}
				answerRow.addView(iv);
				TextView tv1=new TextView(this);
				tv1.setText(vt.getPolla_answers());
				answerRow.addView(tv1);
				ll_check.addView(answerRow);
				LinearLayout l2=new LinearLayout(this);
				l2.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout votedBar=new LinearLayout(this);
				LinearLayout barRow=new LinearLayout(this);
				LinearLayout restBar=new LinearLayout(this);	
				// Odd aids get a blue bar and all others, even or negative odd, get a red one, so
				// neighbouring answers with consecutive aids alternate.
				switch(vt.getPolla_aid()%2){
				case 1:
					votedBar.setBackgroundColor(getResources().getColor(R.color.blue));
					break;
				default:
					votedBar.setBackgroundColor(getResources().getColor(R.color.f_12_red));
					break;
				}
				// bar split into the voted share and the remainder, 20px padding on each side
				double ratio = (double) Integer.valueOf(vt.getPolla_votes())/total;
				final double acx_w = (width-40)*ratio;
				final double acx_ybw = (width-40)*(1-ratio);
				barRow.addView(votedBar,new ViewGroup.LayoutParams((int)acx_w,30));
				restBar.setBackgroundColor(getResources().getColor(R.color.white));
				barRow.addView(restBar,new ViewGroup.LayoutParams((int)acx_ybw,30));
				barRow.setPadding(20, 0, 20, 0);
				FrameLayout barFrame = new FrameLayout(this);
				barFrame.addView(barRow); 
				TextView tv2=new TextView(this);
				NumberFormat fmt=NumberFormat.getPercentInstance();
				fmt.setMaximumFractionDigits(2);
				// Up to two decimals, in the default locale's percent style: 0.3 shows as 30%, 1/3
				// as 33.33%.
				tv2.setText(fmt.format(ratio));
				barFrame.addView(tv2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				
				ll_check.addView(barFrame);
		}
		}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back_title) {
			finishCurrentActivity();
		}
	}

	@Override
	public void onItemClick(ViewGroup parent, View view, int position) {
		
	}

}

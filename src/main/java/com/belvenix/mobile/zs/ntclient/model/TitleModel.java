/*
 * Binds a shared title bar inside an activity and sets it up for one kind of screen. Each
 * constructor looks up the title text, search field and four buttons by resource id, sets the
 * title text, then shows or hides views and attaches the caller's click listener according to the
 * screen kind. The activity's content view must already be set and contain every looked-up id,
 * because the results are used straight away. The getters let the activity read the search text,
 * retitle the bar or restyle the upload button afterwards.
 */
package com.belvenix.mobile.zs.ntclient.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;

public class TitleModel {


	/**
	 * Chooses the branch taken in setListenerAndVisible; it is fixed once the constructor runs.
	 */
	private TitleOfActivity mWhich;

	/**
	 * One listener is shared by every button it is attached to, so it has to tell clicks apart by
	 * the clicked view, for example by its id.
	 */
	private View.OnClickListener mListener;
	
	private TextView mTitle_tv;

	private EditText mSearch_et;

	private Button mBack_btn;

	private Button mLogo_btn;

	private Button mSearch_btn;
	
	private Button mUpLoad_btn;
	
	private Context context;

	public EditText getSearch_et() {
		return mSearch_et;
	}

	public TextView getTitle_tv() {
		return mTitle_tv;
	}

	public Button getUpload_btn() {
		return mUpLoad_btn;
	}

	/**
	 * Screen kinds. other, and any kind with no branch of its own, only gets the back button
	 * wired.
	 */
	public enum TitleOfActivity {
		main, search,uploadlist,myupload,addfile,other
	}

	/**
	 * titile is a string resource id, resolved through setText(int); the String constructor below
	 * does the same lookups with literal text.
	 */
	public TitleModel(TitleOfActivity which,Activity activity,View.OnClickListener listener, int titile) {
		this.mWhich = which;
		this.mListener = listener;
		this.mTitle_tv = (TextView) activity.findViewById(R.id.tv_title_title);
		mTitle_tv.setText(titile);
		context = activity;
		mSearch_et = (EditText) activity.findViewById(R.id.et_search_title);
		mBack_btn = (Button) activity.findViewById(R.id.btn_back_title);
		mLogo_btn = (Button) activity.findViewById(R.id.btn_logo_title);
		mSearch_btn = (Button) activity.findViewById(R.id.btn_search_title);
		mUpLoad_btn = (Button) activity.findViewById(R.id.btn_upload_title);
		// Runs last because it touches every view looked up above.
		setListenerAndVisible();
	}

	public TitleModel(TitleOfActivity which,Activity activity,View.OnClickListener listener, String titile) {
		this.mWhich = which;
		this.mListener = listener;
		this.mTitle_tv = (TextView) activity.findViewById(R.id.tv_title_title);
		mTitle_tv.setText(titile);
		mSearch_et = (EditText) activity.findViewById(R.id.et_search_title);
		mBack_btn = (Button) activity.findViewById(R.id.btn_back_title);
		mLogo_btn = (Button) activity.findViewById(R.id.btn_logo_title);
		mSearch_btn = (Button) activity.findViewById(R.id.btn_search_title);
		mUpLoad_btn = (Button) activity.findViewById(R.id.btn_upload_title);
		setListenerAndVisible();
	}

	/**
	 * Each branch changes only the views it names; the rest keep the visibility set in the layout.
	 * For search, for example, the back and logo buttons are left as laid out.
	 */
	private void setListenerAndVisible() {
		if (mWhich == TitleOfActivity.main) {
			mBack_btn.setVisibility(View.GONE);
			mLogo_btn.setVisibility(View.VISIBLE);
			mSearch_btn.setVisibility(View.GONE);
			mLogo_btn.setOnClickListener(mListener);
		} else if (mWhich == TitleOfActivity.search) {
			// On the search screen the edit field takes the title text's place.
			mTitle_tv.setVisibility(View.GONE);
			mSearch_btn.setVisibility(View.VISIBLE);
			mSearch_et.setVisibility(View.VISIBLE);
			mBack_btn.setOnClickListener(mListener);
			mSearch_btn.setOnClickListener(mListener);
		} else if (mWhich == TitleOfActivity.uploadlist) {
			mBack_btn.setVisibility(View.VISIBLE);
			mLogo_btn.setVisibility(View.GONE);
			mSearch_btn.setVisibility(View.GONE);
			mUpLoad_btn.setVisibility(View.VISIBLE);
			mUpLoad_btn.setBackgroundResource(R.drawable.upload);
			mBack_btn.setOnClickListener(mListener);
			mUpLoad_btn.setOnClickListener(mListener);
		} else if (mWhich == TitleOfActivity.myupload) {
			mUpLoad_btn.setVisibility(View.VISIBLE);
			mBack_btn.setOnClickListener(mListener);
			// uploadlist and myupload use the upload drawable, while addfile uses the myupload
			// one.
			mUpLoad_btn.setBackgroundResource(R.drawable.upload);
			mUpLoad_btn.setOnClickListener(mListener);
			mBack_btn.setOnClickListener(mListener);
		} else if (mWhich == TitleOfActivity.addfile) {
			mUpLoad_btn.setVisibility(View.VISIBLE);
			mBack_btn.setOnClickListener(mListener);
			mUpLoad_btn.setBackgroundResource(R.drawable.myupload);
			mUpLoad_btn.setOnClickListener(mListener);
			mBack_btn.setOnClickListener(mListener);
		} else {
			mBack_btn.setOnClickListener(mListener);
		}
	}
}

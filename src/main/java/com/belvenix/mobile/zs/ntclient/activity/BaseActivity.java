/*
 * Template base for the app's screens: onCreate calls the subclass hooks in a fixed order (layout,
 * title model, initBase, then the optional gesture view). Every touch is fed to a right-swipe
 * gesture before normal dispatch. A completed swipe and the Back key both close through
 * finishCurrentActivity with a left-to-right slide, and subclasses use the same method for their
 * back buttons. Resume and pause are reported to Baidu StatService for statistics.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.model.ToRightGesture;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;

abstract public class BaseActivity extends FragmentActivity implements
		ToRightGesture.OnSuccessListener {
	private TitleModel mTitleModel;
	private View mGestureView;
	private ToRightGesture mGesture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set first so setTitleModel and initBase can find views by id.
		setContentView(setLayout());
		mTitleModel = setTitleModel();
		initBase();
		mGestureView = setGestureView();
		// Swipe-to-close is only wired when a subclass returns a view; the default null leaves
		// mGesture unset and dispatchTouchEvent skips it.
		if (mGestureView != null) {
			mGesture = new ToRightGesture(this);
			mGesture.setNeedJudgeEdge(setNeedEdgeJudge());
			mGesture.setOnSuccessListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flg;
		// Back is consumed here so the exit goes through finishCurrentActivity and plays its slide
		// animation instead of the default one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishCurrentActivity();
			flg = true;
		} else {
			flg = super.onKeyDown(keyCode, event);
		}
		return flg;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mGestureView != null && mGesture != null) {
			// The gesture's return value is ignored and every event still reaches normal dispatch,
			// so child views keep receiving touches.
			mGesture.onTouch(mGestureView, event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onSuccess() {
		finishCurrentActivity();
	}

	protected TitleModel getTitleModel() {
		return mTitleModel;
	}

	protected abstract void initBase();

	protected View setGestureView() {
		return null;
	}

	protected boolean setNeedEdgeJudge() {
		return false;
	}

	protected abstract int setLayout();

	protected abstract TitleModel setTitleModel();

	public void startToActivity(Intent i) {
		startActivity(i);
		// The transition is overridden right after starting so the new screen slides in from the
		// right while this one slides out left.
		overridePendingTransition(R.anim.activity_in_from_right,
				R.anim.activity_out_to_left);
	}

	public void startToActivityForResult(Intent i, int requestCode) {
		startActivityForResult(i, requestCode);
		overridePendingTransition(R.anim.activity_in_from_right,
				R.anim.activity_out_to_left);
	}

	protected void finishCurrentActivity() {
		finish();
		overridePendingTransition(R.anim.activity_in_from_left,
				R.anim.activity_out_to_right);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}

/*
 * A touch listener that compares the down and up points in screen coordinates and fires onSuccess
 * for a long, mostly horizontal swipe to the right.
 */
package com.belvenix.mobile.zs.model;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * 向右滑动手势：按下到抬起向右移动足够远、且以横向为主时回调 onSuccess。
 * setNeedJudgeEdge(true) 时只有从屏幕左边缘开始的滑动才算数。
 */
public class ToRightGesture implements View.OnTouchListener {

	public interface OnSuccessListener {
		void onSuccess();
	}

	/** 最短滑动距离 dp */
	private static final int MIN_DISTANCE = 100;
	/** 左边缘宽度 dp */
	private static final int EDGE_WIDTH = 30;

	private final float mDensity;
	private boolean mNeedJudgeEdge;
	private OnSuccessListener mListener;
	private boolean mTracking;
	private float mDownX;
	private float mDownY;

	public ToRightGesture(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void setNeedJudgeEdge(boolean needJudgeEdge) {
		mNeedJudgeEdge = needJudgeEdge;
	}

	public void setOnSuccessListener(OnSuccessListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			// Edge width is converted from dp to px: at density 2, 30dp is 60px, so only a down
			// left of x=60 starts tracking.
			mTracking = !mNeedJudgeEdge || mDownX < EDGE_WIDTH * mDensity;
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getRawX() - mDownX;
			float dy = Math.abs(event.getRawY() - mDownY);
			// At density 2 a swipe needs dx above 200px and vertical drift under half of dx, e.g.
			// dx 300 accepts dy below 150.
			if (mTracking && dx > MIN_DISTANCE * mDensity && dy < dx / 2) {
				mListener.onSuccess();
			}
			mTracking = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			break;
		}
		// Returning false leaves every event unconsumed, so the view still handles its own
		// touches.
		return false;
	}
}

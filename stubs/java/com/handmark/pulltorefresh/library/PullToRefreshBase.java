/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library, outside library): a
 * vertical layout around one refreshable view. Dragging down while the view is at its top, or up
 * while it is at its end, grows a label (half the drag); releasing past the threshold starts a
 * refresh and calls the listener: OnRefreshListener.onRefresh for either direction,
 * OnRefreshListener2.onPullDownToRefresh / onPullUpToRefresh. No new pull starts until
 * onRefreshComplete. The top label is given to the subclass to place (PullToRefreshListView makes
 * it the list's header row); the bottom label sits below the view.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final TextView mHeaderLabel;
	private final TextView mFooterLabel;
	private final int mTouchSlop;
	private final int mThreshold;
	private OnRefreshListener<T> mListener;
	private OnRefreshListener2<T> mListener2;
	private float mDownY;
	private int mPull = PULL_NONE;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderLabel = newLabel(context);
		mFooterLabel = newLabel(context);
		// The header label sits in a wrapper so that at height 0 it takes no room in a list.
		LinearLayout header = new LinearLayout(context);
		header.addView(mHeaderLabel, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs, header);
		// The view is built from this layout's attributes; only this layout keeps the id.
		mRefreshableView.setId(View.NO_ID);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterLabel, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	private static TextView newLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.GRAY);
		return label;
	}

	/** Builds the wrapped view; header is the pull-down label, to be shown at its top. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs, View header);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
		mListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener2 = listener;
		mListener = null;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		showLabel(mHeaderLabel, 0, "");
		showLabel(mFooterLabel, 0, "");
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPull = PULL_NONE;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			startPull(ev.getY() - mDownY);
		}
		return mPull != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		float dy = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			startPull(dy);
			if (mPull == PULL_DOWN) {
				int h = Math.max(0, (int) dy / 2);
				showLabel(mHeaderLabel, h, h < mThreshold ? "下拉刷新" : "松开立即刷新");
			} else if (mPull == PULL_UP) {
				int h = Math.max(0, (int) -dy / 2);
				showLabel(mFooterLabel, h, h < mThreshold ? "上拉加载更多" : "松开立即加载");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int pull = mPull;
			mPull = PULL_NONE;
			if (pull == PULL_NONE) {
				break;
			}
			TextView label = pull == PULL_DOWN ? mHeaderLabel : mFooterLabel;
			if (ev.getAction() == MotionEvent.ACTION_UP
					&& label.getLayoutParams().height >= mThreshold
					&& (mListener != null || mListener2 != null)) {
				mRefreshing = true;
				showLabel(label, mThreshold, "正在加载...");
				if (mListener != null) {
					mListener.onRefresh(this);
				} else if (pull == PULL_DOWN) {
					mListener2.onPullDownToRefresh(this);
				} else {
					mListener2.onPullUpToRefresh(this);
				}
			} else {
				showLabel(label, 0, "");
			}
			break;
		}
		return true;
	}

	private void startPull(float dy) {
		if (mPull != PULL_NONE) {
			return;
		}
		if (dy > mTouchSlop && isReadyForPullDown()) {
			mPull = PULL_DOWN;
		} else if (dy < -mTouchSlop && isReadyForPullUp()) {
			mPull = PULL_UP;
		}
	}

	private static void showLabel(TextView label, int height, String text) {
		ViewGroup.LayoutParams lp = label.getLayoutParams();
		lp.height = height;
		label.setLayoutParams(lp);
		label.setText(text);
	}
}

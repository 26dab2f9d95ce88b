/*
 * Stand-in for the waterfall library (com.android.waterfall, outside code): a scrolling
 * waterfall of three columns. Each adapter row is put once, in order, under the shortest column;
 * rows already shown stay (a shrinking adapter lays everything out again). With pull load on, a
 * footer below the columns loads more when it is scrolled into view or tapped: it calls
 * IXListViewListener.onLoadMore once and waits for stopLoadMore.
 */
package com.android.waterfall;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

public class XListView extends ScrollView implements View.OnClickListener {
	private static final int COLUMNS = 3;

	public interface IXListViewListener {
		void onLoadMore();
	}

	private final LinearLayout mContent;
	private final LinearLayout[] mColumns = new LinearLayout[COLUMNS];
	private final int[] mColumnHeights = new int[COLUMNS];
	private final TextView mFooter;
	private ListAdapter mAdapter;
	private int mShown;
	private IXListViewListener mListener;
	private boolean mPullLoad;
	private boolean mLoading;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContent = new LinearLayout(context);
		mContent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		for (int i = 0; i < COLUMNS; i++) {
			mColumns[i] = new LinearLayout(context);
			mColumns[i].setOrientation(LinearLayout.VERTICAL);
			row.addView(mColumns[i], new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		mContent.addView(row);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setTextColor(Color.GRAY);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		mFooter.setPadding(0, pad, 0, pad);
		mFooter.setText("查看更多");
		mFooter.setVisibility(View.GONE);
		mFooter.setOnClickListener(this);
		mContent.addView(mFooter);
		addView(mContent);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mShown = getCount() + 1;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mFooter.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText("查看更多");
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	private void fill() {
		int count = getCount();
		if (count < mShown) {
			for (int i = 0; i < COLUMNS; i++) {
				mColumns[i].removeAllViews();
				mColumnHeights[i] = 0;
			}
			mShown = 0;
		}
		for (; mShown < count; mShown++) {
			int shortest = 0;
			for (int i = 1; i < COLUMNS; i++) {
				if (mColumnHeights[i] < mColumnHeights[shortest]) {
					shortest = i;
				}
			}
			View child = mAdapter.getView(mShown, null, mColumns[shortest]);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mColumnHeights[shortest] += child.getMeasuredHeight();
			mColumns[shortest].addView(child);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (t > oldt && t + getHeight() >= mContent.getHeight()) {
			loadMore();
		}
	}

	@Override
	public void onClick(View v) {
		loadMore();
	}

	private void loadMore() {
		if (mPullLoad && !mLoading && mListener != null) {
			mLoading = true;
			mFooter.setText("正在加载...");
			mListener.onLoadMore();
		}
	}
}

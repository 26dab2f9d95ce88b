/*
 * A horizontal strip of equal-width image tabs built by setShowDrawable; a tap marks the tapped
 * child selected, clears the others, then reports the index to the listener.
 */
package com.belvenix.mobile.zs.common.bottomtabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 一排等宽的选项，同一时刻只有一项处于选中状态（图片用 state_selected 的 selector 区分），
 * 点击某项后选中它并通知监听者。
 */
public class BottomTabView extends LinearLayout implements View.OnClickListener {

	public interface OnSelectListener {
		void onSelect(int which);
	}

	private OnSelectListener mListener;

	public BottomTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * 每个图片资源生成一项，selected 为初始选中的序号
	 */
	public void setShowDrawable(int[] drawables, int selected) {
		removeAllViews();
		for (int i = 0; i < drawables.length; i++) {
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(drawables[i]);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setOnClickListener(this);
			// Zero width with weight 1 splits the row evenly, e.g. four tabs each take a quarter.
			addView(iv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// An out-of-range index leaves every tab unselected.
		select(selected);
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The child index matches the order of the drawables array passed to setShowDrawable.
		int which = indexOfChild(v);
		select(which);
		mListener.onSelect(which);
	}

	private void select(int which) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == which);
		}
	}
}

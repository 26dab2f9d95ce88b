/*
 * Subclass of the library TabPageIndicator that only forwards the XML constructor and adds no
 * behaviour.
 */
package com.belvenix.mobile.zs.common.voteview;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.TabPageIndicator;

/**
 * 页面顶部的标签指示器
 */
public class UmeTabPageIndicator extends TabPageIndicator {

	public UmeTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

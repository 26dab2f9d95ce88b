/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library, outside library): the
 * ListView that PullToRefreshListView wraps.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Stand-in for Baidu mobstat (com.baidu.mobstat, outside analytics service): an Activity that
 * reports its resume and pause to StatService.
 */
package com.baidu.mobstat;

import android.app.Activity;

public class StatActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}

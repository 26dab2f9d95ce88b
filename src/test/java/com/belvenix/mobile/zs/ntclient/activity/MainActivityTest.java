/*
 * Checks MainActivity's menu entries and its back key. Each clickable entry must start its own
 * screen, and one entry shows a toast instead. On back, cancel keeps the stored user, while
 * confirm clears the user and kills the process. The static button helper finds a dialog button by
 * its label and is also used by other tests in the package.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTestCase {

	@Test
	public void entriesOpenTheirScreens() {
		MainActivity a = open(MainActivity.class);
		// ids and screens are parallel arrays: the entry at index i must start the screen at the
		// same index.
		int[] ids = { R.id.rel_main, R.id.ll_1, R.id.ll_2, R.id.ll_4, R.id.ll_5, R.id.ll_6 };
		Class<?>[] screens = { WenZhengZbActivity.class, FirstWZActivity.class, UploadListActivity.class,
				Vote1Activity.class, WZNewsActivity.class, SettingActivity.class };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		// The ll_3 entry only shows a toast and starts no activity.
		a.findViewById(R.id.ll_3).performClick();
		assertEquals("暂无在线调查,请稍后再试！", toast());
		assertNull(nextStarted());
	}

	/**
	 * Depth-first search of the view tree. It returns the first Button whose text equals the
	 * label, or null if none matches.
	 */
	static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private AlertDialog backDialog(MainActivity a) {
		// The key event goes straight to onKeyDown, and the dialog it raises is taken from the
		// shadow's latest dialog.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void backAsksAndConfirmDeletesTheUser() {
		MainActivity a = open(MainActivity.class);
		MySQliteOpenHelper db = new MySQliteOpenHelper(a);
		db.saveUserInfo("tester", "123456", "1", "13800138000", "s1");

		AlertDialog d = backDialog(a);
		button(d.getWindow().getDecorView(), a.getString(R.string.cancel)).performClick();
		// Cancel leaves the saved user name in place.
		assertEquals("tester", db.getUsername());

		d = backDialog(a);
		button(d.getWindow().getDecorView(), a.getString(R.string.confirm)).performClick();
		// After confirming, the stored user name reads back as an empty string.
		assertEquals("", db.getUsername());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}

package com.belvenix.mobile.zs.ntclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Runs each test against one stub server, reached through the device's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static StubServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		server.useAsProxy();
	}

	protected static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	protected static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Fills the fields (id, text, id, text ...), taps the button; returns the toast shown. */
	protected static String submit(Activity a, int button, Object... fields) throws Exception {
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		String before = toast();
		a.findViewById(button).performClick();
		until(() -> a.isFinishing() || (toast() != null && !toast().equals(before)));
		return toast();
	}

	/** Adds a user with no e-mail, phone or shake id to the stub server and returns its record. */
	protected static Map<String, Object> addUser(String uid, String username, String password) {
		Map<String, Object> u = new HashMap<String, Object>();
		u.put("uid", uid);
		u.put("username", username);
		u.put("password", password);
		u.put("email", "");
		u.put("mobile", "");
		u.put("shakeuid", "");
		server.users().add(u);
		return u;
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Drags a pull-to-refresh list from its end up (next page) or from its top down (reload), as a finger would. */
	protected static void pull(PullToRefreshBase<?> v, boolean up) {
		shadowOf(Looper.getMainLooper()).idle();
		if (v.getRefreshableView() instanceof ListView) {
			ListView lv = (ListView) v.getRefreshableView();
			for (int i = 0; i < 100 && lv.canScrollList(up ? 1 : -1); i++) {
				lv.scrollListBy(up ? 100 : -100);
			}
		}
		long t = SystemClock.uptimeMillis();
		float to = up ? 0 : 800;
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
	}
}

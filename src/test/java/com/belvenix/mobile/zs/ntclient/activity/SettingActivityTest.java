/*
 * Checks the settings screen, its about page and the feedback form against the locally stored user
 * and the stub server. The settings screen shows the login panel or the user panel depending on
 * the user saved in MySQliteOpenHelper, so the activity is reopened after one is saved. Clearing
 * the cache is checked against files placed in three folders. Feedback goes through a helper that
 * fills the form and waits for the next toast.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

/** SettingActivity, AboutActivity and FeedbackActivity. */
public class SettingActivityTest extends AppTestCase {

	/**
	 * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
	 */
	private static boolean shown(SettingActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Clicks the view and returns the class name of the activity that the click started.
	 */
	private static String opened(SettingActivity a, int id) {
		a.findViewById(id).performClick();
		return nextStarted().getComponent().getClassName();
	}

	@Test
	public void panelsFollowTheStoredUser() {
		SettingActivity a = open(SettingActivity.class);
		assertTrue(shown(a, R.id.ll_userlogin));
		assertFalse(shown(a, R.id.ll_userInfo));
		assertEquals("1.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
		// With no saved user, the bind row leads to Log1Activity.
		assertEquals(Log1Activity.class.getName(), opened(a, R.id.rl_userbind));

		MySQliteOpenHelper db = new MySQliteOpenHelper(a);
		db.saveUserInfo("tester", "123456", "1", "13800138000", "s1");
		// The screen is reopened after saving, so it reads the new user.
		a = open(SettingActivity.class);
		assertFalse(shown(a, R.id.ll_userlogin));
		assertTrue(shown(a, R.id.ll_userInfo));
		assertEquals("tester", ((TextView) a.findViewById(R.id.tx_username)).getText().toString());
		assertEquals(PasswordActivity.class.getName(), opened(a, R.id.rl_changepwd));
		assertEquals(AboutActivity.class.getName(), opened(a, R.id.rl_about));

		// Logging out clears the stored username to an empty string and switches the panels back
		// on the same instance.
		a.findViewById(R.id.rl_logout).performClick();
		assertEquals("", db.getUsername());
		assertTrue(shown(a, R.id.ll_userlogin));
		assertFalse(shown(a, R.id.ll_userInfo));

		AboutActivity about = open(AboutActivity.class);
		assertEquals(about.getString(R.string.about),
				((TextView) about.findViewById(R.id.tv_title_title)).getText().toString());
		about.findViewById(R.id.btn_back_title).performClick();
		// The back button in the title bar finishes the about page.
		assertTrue(about.isFinishing());
	}

	@Test
	public void clearCacheEmptiesTheImageCaches() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File big = new File(SDcardUtils.CACHE_IAMGE, "a.png");
		File small = new File(SDcardUtils.CACHE_SMALL_IMAGE, "b.png");
		// The upload folder is a control: clearing the cache has to leave this file in place.
		File kept = new File(SDcardUtils.UPLOAD_IMAGES, "c.jpg");
		// The parent folders are made first. createNewFile returning true shows that each file is
		// new before the clear.
		for (File f : new File[] { big, small, kept }) {
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		SettingActivity a = open(SettingActivity.class);
		a.findViewById(R.id.rl_clear_temp).performClick();
		until(() -> a.getString(R.string.clean_success).equals(toast()));
		assertFalse(big.exists());
		assertFalse(small.exists());
		assertTrue(kept.exists());
	}

	/**
	 * Fills the three fields, clicks send, and waits until the toast differs from the one shown
	 * before, then returns it. A reply equal to the previous toast would not be noticed, so each
	 * call has to produce a different message.
	 */
	private static String send(FeedbackActivity a, String content, String name, String phone) throws Exception {
		((EditText) a.findViewById(R.id.edt_description)).setText(content);
		((EditText) a.findViewById(R.id.edt_username)).setText(name);
		((EditText) a.findViewById(R.id.edt_user_phone)).setText(phone);
		String before = toast();
		a.findViewById(R.id.btn_send_feedback).performClick();
		until(() -> toast() != null && !toast().equals(before));
		return toast();
	}

	@Test
	public void feedbackIsKeptWithUserAndDevice() throws Exception {
		// The saved user supplies the username and uid that the sent feedback carries.
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).saveUserInfo("tester", "123456", "1", "", "");
		FeedbackActivity a = open(FeedbackActivity.class);
		// A description of one space counts as empty, and so do an empty name and an empty phone.
		// Each is checked in that order and has its own toast.
		assertEquals(a.getString(R.string.content_not_null), send(a, " ", "张三", "13800138000"));
		assertEquals(a.getString(R.string.contacts_name_not_null), send(a, "好用", "", "13800138000"));
		assertEquals(a.getString(R.string.contacts_phone_not_null), send(a, "好用", "张三", ""));
		// Counted after the refused attempts, so only the accepted one is measured.
		int before = server.feedback().size();

		assertEquals("感谢您的反馈", send(a, "希望增加夜间模式", "张三", "13800138000"));
		assertEquals(before + 1, server.feedback().size());
		Map<String, Object> f = server.feedback().get(before);
		assertEquals("tester", f.get("username"));
		assertEquals("1", f.get("uid"));
		assertEquals("希望增加夜间模式", f.get("content"));
		assertEquals("张三", f.get("name"));
		assertEquals("13800138000", f.get("phone"));
		assertEquals("1", f.get("version"));
		// Device fields come from android.os.Build: the OS release, and the manufacturer and model
		// joined by one space.
		assertEquals(Build.VERSION.RELEASE, f.get("osversion"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, f.get("device"));
		// A sent feedback empties all three fields.
		assertEquals("", ((EditText) a.findViewById(R.id.edt_description)).getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.edt_username)).getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.edt_user_phone)).getText().toString());
	}
}

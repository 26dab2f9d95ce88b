/*
 * Checks the launch screen's three entry points. Each tap opens its screen and closes the launch
 * screen, except that the login button, once a user is stored in the local database, only shows a
 * toast.
 */
package com.belvenix.mobile.zs.ntclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.activity.Log1Activity;
import com.belvenix.mobile.zs.ntclient.activity.MainActivity;
import com.belvenix.mobile.zs.ntclient.activity.Reg1Activity;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;

import org.junit.Test;

public class LaunchActivityTest extends AppTestCase {

	private void tapOpens(int id, Class<?> screen) {
		// A fresh screen for each tap, because every successful tap finishes the one before.
		LaunchActivity a = open(LaunchActivity.class);
		a.findViewById(id).performClick();
		assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void backgroundRegisterAndLoginOpenTheirScreens() {
		tapOpens(R.id.rel_lan, MainActivity.class);
		tapOpens(R.id.btn_lan_1, Reg1Activity.class);
		tapOpens(R.id.btn_lan_2, Log1Activity.class);
	}

	@Test
	public void loginWithStoredUserOnlyToasts() {
		LaunchActivity a = open(LaunchActivity.class);
		// The user is stored after the screen opens but before the tap, so the login button must
		// read the database at click time.
		new MySQliteOpenHelper(a).saveUserInfo("tester", "123456", "1", "13800138000", "s1");
		a.findViewById(R.id.btn_lan_2).performClick();
		assertEquals("您已登录，感谢您的使用！", toast());
		assertNull(nextStarted());
		assertFalse(a.isFinishing());
	}
}

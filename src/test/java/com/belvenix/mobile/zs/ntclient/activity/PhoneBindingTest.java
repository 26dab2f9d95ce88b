/*
 * Checks both phone binding steps against the test server. The first step needs a device id, a
 * loaded captcha, a phone number and the right captcha before it asks the server for an SMS and
 * hands the phone and captcha to the second step. The second step counts down before offering a
 * new code, then checks the SMS code, binds the phone on the server and saves it for the local
 * user. Because the activities' toast texts are blank, rejections are detected as an empty-string
 * toast and success as no toast.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** TelephoneActivity (captcha, SMS request) and TelephoneActivity2 (countdown, binding). */
public class PhoneBindingTest extends AppTestCase {
	/**
	 * The phone number used in every request, used as the key of the server's SMS code map.
	 */
	private static final String PHONE = "13900139008";
	/**
	 * The SMS request endpoint, posted to directly at the end of the first test.
	 */
	private static final String SMS = "http://api.example/plugin.php?id=cutv_shake:api_get_verify_sms";

	private static TelephoneActivity openWithDevice(String deviceId) {
		ActivityController<TelephoneActivity> c = Robolectric.buildActivity(TelephoneActivity.class);
		// The device id is set on the TelephonyManager shadow before setup, so it is in place when
		// the activity is created.
		shadowOf(c.get().getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
		return c.setup().get();
	}

	/** Types the phone and captcha and taps get; returns the toast shown (the code's texts are blank). */
	private static String get(Activity a, String phone, String captcha) {
		((EditText) a.findViewById(R.id.edt_telephone)).setText(phone);
		((EditText) a.findViewById(R.id.edt_checkcode)).setText(captcha);
		// Resetting first means toast() returns only what this tap showed, or null if it showed
		// nothing.
		ShadowToast.reset();
		a.findViewById(R.id.btn_get_telephone).performClick();
		return toast();
	}

	private static void captchaLoaded(Activity a) throws Exception {
		ImageView iv = (ImageView) a.findViewById(R.id.iv_checkcode_telephone);
		// Loading is complete once refresh is enabled again and the captcha image is set.
		until(() -> a.findViewById(R.id.btn_refresh_telephone).isEnabled() && iv.getDrawable() != null);
	}

	@Test
	public void captchaChecksThenSmsOpensSecondStep() throws Exception {
		TelephoneActivity a = openWithDevice("860000000000001");
		captchaLoaded(a);
		assertNull(ShadowToast.getLatestToast());
		String first = server.captcha();

		// A blank phone, a blank captcha and a wrong captcha are each rejected with a toast.
		assertEquals("", get(a, "", first));
		assertEquals("", get(a, PHONE, ""));
		assertEquals("", get(a, PHONE, "0000"));

		a.findViewById(R.id.btn_refresh_telephone).performClick();
		captchaLoaded(a);
		// A refresh makes the server issue a new captcha, after which the old one is rejected.
		assertNotEquals(first, server.captcha());
		assertEquals("", get(a, PHONE, first));
		assertNull(nextStarted());

		// The phone's code is removed first, so finding it again below proves a new SMS was
		// requested.
		server.smsCodes().remove(PHONE);
		// null means no toast: the request was accepted.
		assertNull(get(a, PHONE, server.captcha()));
		until(a::isFinishing);
		assertTrue(server.smsCodes().containsKey(PHONE));
		Intent i = nextStarted();
		assertEquals(TelephoneActivity2.class.getName(), i.getComponent().getClassName());
		assertEquals(PHONE, i.getStringExtra("mobile"));
		assertEquals(server.captcha(), i.getStringExtra("checkcode"));

		// The server itself sends no SMS without the captcha shown.
		server.smsCodes().remove(PHONE);
		// Posting straight to the SMS endpoint with only the phone number creates no code.
		WAPI.postParamDes(SMS, "mobile=" + PHONE);
		assertFalse(server.smsCodes().containsKey(PHONE));
	}

	@Test
	public void withoutDeviceIdItToastsAndTakesNoCaptcha() throws Exception {
		TelephoneActivity a = openWithDevice(null);
		// Without a device id the screen toasts once on start. Even the server's current captcha
		// is then refused.
		until(() -> toast() != null);
		assertEquals("", toast());
		assertEquals("", get(a, PHONE, server.captcha()));
		assertNull(nextStarted());
	}

	private static TelephoneActivity2 openStep2() {
		// Fetching a captcha first gives server.captcha() a value to pass as checkcode.
		WAPI.get_content_from_remote_url("http://api.example/plugin.php?id=cutv_shake:api_get_verify_code", 4000);
		return open(TelephoneActivity2.class, new Intent().putExtra("mobile", PHONE).putExtra("checkcode", server.captcha()));
	}

	@Test
	public void againCountsDownThenAsksForANewCode() throws Exception {
		TelephoneActivity2 a = openStep2();
		assertEquals(PHONE, ((TextView) a.findViewById(R.id.tv_telephone)).getText().toString());
		Button again = (Button) a.findViewById(R.id.btn_again);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		assertFalse(again.isEnabled());
		// The countdown starts at 100 and drops by one each second. After 1 s it reads "99" and
		// after 2 s "98". After another 100 s the button is enabled with blank text.
		main.idleFor(Duration.ofSeconds(1));
		assertEquals("99", again.getText().toString());
		main.idleFor(Duration.ofSeconds(1));
		assertEquals("98", again.getText().toString());
		assertFalse(again.isEnabled());
		main.idleFor(Duration.ofSeconds(100));
		assertTrue(again.isEnabled());
		assertEquals("", again.getText().toString());

		server.smsCodes().remove(PHONE);
		again.performClick();
		assertFalse(again.isEnabled());
		// Resending shows a progress dialog until the server answers, and then the countdown
		// starts again from 100.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.smsCodes().containsKey(PHONE));
		main.idleFor(Duration.ofSeconds(1));
		assertEquals("99", again.getText().toString());
		assertFalse(again.isEnabled());
	}

	@Test
	public void commitRegistersAndBindsThePhone() throws Exception {
		// The server user's mobile stays "" until binding succeeds, as checked after the wrong
		// code.
		Map<String, Object> u = addUser("900", "binder", "abc123");
		server.smsCodes().put(PHONE, "135790");
		MySQliteOpenHelper db = new MySQliteOpenHelper(RuntimeEnvironment.getApplication());
		// The local user is saved with empty mobile and shakeuid, which binding must fill in.
		db.saveUserInfo("binder", "abc123", "900", "", "");

		TelephoneActivity2 a = openStep2();
		Button commit = (Button) a.findViewById(R.id.btn_commit);
		EditText code = (EditText) a.findViewById(R.id.edt_msgcode);
		commit.performClick();
		// Committing with an empty code field is rejected on the device with a toast.
		assertEquals("", toast());

		code.setText("000000");
		commit.performClick();
		// Commit is disabled while the request runs, so its being enabled again marks the end of
		// the rejected attempt.
		until(commit::isEnabled);
		assertEquals("验证码错误", toast());
		assertFalse(a.isFinishing());
		assertEquals("", u.get("mobile"));

		code.setText("135790");
		commit.performClick();
		until(a::isFinishing);
		Map<String, Object> b = server.phoneBindings().get(server.phoneBindings().size() - 1);
		assertEquals("900", b.get("uid"));
		assertEquals(PHONE, b.get("mobile"));
		// The shakeuid is the phone number with "s" in front.
		assertEquals("s" + PHONE, b.get("shakeuid"));
		Cursor c = db.getReadableDatabase().rawQuery("SELECT username, password, uid, mobile, shakeuid FROM user", null);
		assertTrue(c.moveToFirst());
		// The local row keeps name, password and uid, and gets the bound mobile and shakeuid.
		assertEquals("binder abc123 900 " + PHONE + " s" + PHONE,
				c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
		c.close();
	}
}

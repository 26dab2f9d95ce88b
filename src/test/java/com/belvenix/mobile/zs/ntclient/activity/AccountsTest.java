/*
 * Drives the three account screens against the shared stub server. The tests check the toasts and
 * the lasting effects: the user row saved in the local database, the user records and mails the
 * server keeps, and which screen starts next. One screen takes several invalid submits in a row,
 * so each failure must leave it usable; a success finishes it, so the next case opens a new one.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;

import org.junit.Test;

import java.util.Map;

/** Log1Activity, Reg1Activity and ResetActivity: phone or e-mail accounts (DataServerOperation). */
public class AccountsTest extends AppTestCase {

	/** Types name and password and taps the button; returns the toast the screen shows. */
	private static String submit(Activity a, String name, String password) throws Exception {
		// The login and register screens share the button and field ids, so one helper serves
		// both.
		return submit(a, R.id.btn_lan_2, R.id.usename, name, R.id.usepassword, password);
	}

	@Test
	public void log1LogsInAndStoresTheUser() throws Exception {
		Log1Activity a = open(Log1Activity.class);
		assertEquals(a.getString(R.string.username_not_null), submit(a, "", "123456"));
		assertEquals(a.getString(R.string.password_not_null), submit(a, "17700001111", ""));
		assertEquals("请输入正确的手机号", submit(a, "12345", "123456"));
		assertEquals(a.getString(R.string.password_not_null), submit(a, "13800138000", ""));
		// A wrong password is refused by the server with its own message, and, like every case
		// above, starts no screen.
		assertEquals("用户名或密码错误", submit(a, "13800138000", "bad"));
		assertNull(nextStarted());

		// This success finishes the screen, opens MainActivity and stores the number as username
		// and the server's uid "1" as user id.
		submit(a, "13800138000", "123456");
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		MySQliteOpenHelper db = new MySQliteOpenHelper(a);
		assertEquals("13800138000", db.getUsername());
		assertEquals("1", db.getUserid());
	}

	@Test
	public void reg1RegistersPhoneAndMailsEmail() throws Exception {
		Reg1Activity a = open(Reg1Activity.class);
		// 13800138000 already exists on the stub server, so registration is refused.
		assertEquals("该账号已注册", submit(a, "13800138000", "abc123"));

		assertEquals("注册成功", submit(a, "14700001111", "abc123"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		MySQliteOpenHelper db = new MySQliteOpenHelper(a);
		assertEquals("14700001111", db.getUsername());
		// The new record is the last in the server's user list, and its uid must match the stored
		// user id.
		Map<String, Object> u = server.users().get(server.users().size() - 1);
		assertEquals("14700001111", u.get("mobile"));
		assertEquals(u.get("uid"), db.getUserid());

		// Starts the e-mail case without the phone user left by the registration above.
		db.deleteUserInfo();
		a = open(Reg1Activity.class);
		// Counted before submitting, so the new confirm mail is found by index whatever mails
		// earlier tests left on the shared server.
		int mails = server.mails().size();
		assertEquals("邮箱验证邮件发送成功，请查收！", submit(a, "reg1@example.com", "abc123"));
		assertEquals(mails + 1, server.mails().size());
		Map<String, Object> mail = server.mails().get(mails);
		assertEquals("reg1@example.com", mail.get("to"));
		assertEquals("confirm", mail.get("kind"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * Like the shared submit, but it waits only for a new toast, since this screen has different
	 * ids and the check does not wait for it to finish.
	 */
	private static String reset(ResetActivity a, String name) throws Exception {
		((EditText) a.findViewById(R.id.edt_phone)).setText(name);
		String before = toast();
		a.findViewById(R.id.ll_reset).performClick();
		until(() -> toast() != null && !toast().equals(before));
		return toast();
	}

	@Test
	public void resetMailsRegisteredAddresses() throws Exception {
		ResetActivity a = open(ResetActivity.class);
		assertEquals(a.getString(R.string.username_not_null), reset(a, ""));
		// Phone numbers get the same refusal whether registered or not, and a plain name fails the
		// e-mail format check.
		assertTrue(reset(a, "13800138000").startsWith("平台暂不支持通过手机号码找回密码"));
		assertEquals("请输入正确的邮箱地址", reset(a, "tester"));
		assertTrue(reset(a, "18200001111").startsWith("平台暂不支持通过手机号码找回密码"));
		// An unknown address is refused by the server and starts nothing.
		assertEquals("该邮箱未注册", reset(a, "nobody@example.com"));
		assertNull(nextStarted());

		// A registered address gets a reset mail recorded by the stub server, and then
		// MainActivity opens.
		assertEquals("重置密码邮件已发送，请查收", reset(a, "tester@example.com"));
		Map<String, Object> mail = server.mails().get(server.mails().size() - 1);
		assertEquals("tester@example.com", mail.get("to"));
		assertEquals("reset", mail.get("kind"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}

/*
 * Drives login, registration and password change against the stub user centre. It uses submit to
 * fill fields and press a button, then checks the error message, the activity's result and the
 * user saved in MySQliteOpenHelper. Each submit names a button, then pairs of field id and value.
 * Fields not named keep their earlier text, so each later call changes only the field the last
 * failure was about.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.utils.DataServerOperation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** LoginActivity, RegistActivity and PasswordActivity: the user centre (WAPI). */
public class UcenterTest extends AppTestCase {

	@Test
	public void loginReturnsTheUsername() throws Exception {
		// The position extra comes back unchanged in the result intent.
		LoginActivity a = open(LoginActivity.class, new Intent().putExtra("position", 3));
		assertEquals("用户名或密码错误", submit(a, R.id.btn_login, R.id.edt_username, "tester", R.id.edt_pwd, "bad"));
		assertFalse(a.isFinishing());

		// Only the password is resent, and the username tester stays in its field.
		submit(a, R.id.btn_login, R.id.edt_pwd, "123456");
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.LOGIN_SUCCESS, shadowOf(a).getResultCode());
		assertEquals("tester", shadowOf(a).getResultIntent().getStringExtra("username"));
		assertEquals(3, shadowOf(a).getResultIntent().getIntExtra("position", 0));
		MySQliteOpenHelper db = new MySQliteOpenHelper(a);
		assertEquals("tester", db.getUsername());
		assertEquals("1", db.getUserid());
	}

	@Test
	public void registChecksAndReturnsTheUsername() throws Exception {
		RegistActivity a = open(RegistActivity.class);
		int b = R.id.btn_register;
		// The checks run in order: password length, then empty email, then email form, then the
		// server's name check. Each call fixes only the field that failed before.
		assertEquals(a.getString(R.string.password_should_be_6_16),
				submit(a, b, R.id.edt_username, "alice", R.id.edt_pwd, "12345", R.id.edt_email, "a@example.com"));
		assertEquals(a.getString(R.string.email_not_null), submit(a, b, R.id.edt_pwd, "123456", R.id.edt_email, ""));
		assertEquals(a.getString(R.string.notvalid_email), submit(a, b, R.id.edt_email, "alice"));
		// tester is a taken name, and this message is a literal server reply rather than a
		// resource string.
		assertEquals("用户名已存在或为空", submit(a, b, R.id.edt_username, "tester", R.id.edt_email, "a@example.com"));
		assertFalse(a.isFinishing());

		submit(a, b, R.id.edt_username, "alice");
		assertTrue(a.isFinishing());
		assertEquals(RegistActivity.REGIST_SUCCESS, shadowOf(a).getResultCode());
		assertEquals("alice", shadowOf(a).getResultIntent().getStringExtra("username"));
		// The new user is the last record the server holds, and its uid is the one saved locally.
		Map<String, Object> u = server.users().get(server.users().size() - 1);
		assertEquals("a@example.com", u.get("email"));
		MySQliteOpenHelper db = new MySQliteOpenHelper(a);
		assertEquals("alice", db.getUsername());
		assertEquals(u.get("uid"), db.getUserid());
	}

	@Test
	public void passwordChangeIsCheckedAndKept() throws Exception {
		// The server record is kept to show that the failed change leaves the password as it was.
		Map<String, Object> u = addUser("90", "pwuser", "old123");
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication())
				.saveUserInfo("pwuser", "old123", "90", "", "");

		PasswordActivity a = open(PasswordActivity.class);
		assertEquals("原密码错误", submit(a, R.id.btn_modify, R.id.edt_old_password, "bad", R.id.edt_new_password, "new456"));
		assertEquals("old123", u.get("password"));

		submit(a, R.id.btn_modify, R.id.edt_old_password, "old123");
		assertTrue(a.isFinishing());
		// ErrorCode "0" accepts the new password and "1" refuses the old one, so the change
		// reached the server.
		assertEquals("0", DataServerOperation.Login("pwuser", "new456").ErrorCode);
		assertEquals("1", DataServerOperation.Login("pwuser", "old123").ErrorCode);
		MySQliteOpenHelper db = new MySQliteOpenHelper(a);
		assertEquals("pwuser", db.getUsername());
		assertEquals("90", db.getUserid());
		// The locally stored password is updated as well.
		assertEquals("new456", db.getPassword());
	}
}

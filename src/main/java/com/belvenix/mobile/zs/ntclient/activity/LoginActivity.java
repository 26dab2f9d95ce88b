/*
 * Logs a user in through WAPI and hands the outcome back to the activity that started it for a
 * result, instead of moving on to another screen. The typed credentials go to LoginTask, whose
 * background step fills a map from the parsed server response. Its UI step saves the user when the
 * status is "ok" and returns the username plus the caller's "position" extra. Registration is
 * started from here, and its result is passed back up the same way.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * TOREGIST and LOGIN_SUCCESS both equal 10000, so the caller gets the same result code after a
	 * login or after a relayed registration.
	 */
	public static final int TOREGIST = 10000;
	private EditText mUsername_et;// 账号框
	private EditText mPassword_et;// 密码框
	private String mUsername;
	private String mPassword;
	private MySQliteOpenHelper mHelper;
	/**
	 * Kept so the "position" extra from the launching intent can be copied into every result this
	 * screen returns.
	 */
	private Intent mSuperIntent;
	public static final int LOGIN_SUCCESS = 10000;

	@Override
	protected int setLayout() {
		return R.layout.activity_login;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.login);
	}

	@Override
	protected void initBase() {
		mSuperIntent = getIntent();
		mHelper = new MySQliteOpenHelper(this);
		mUsername_et = (EditText) findViewById(R.id.edt_username);
		mPassword_et = (EditText) findViewById(R.id.edt_pwd);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a registration that came back with result TOREGIST and non-null data is relayed.
		// The data gets the caller's position (0 if absent), and this screen closes with it.
		if (requestCode == TOREGIST && resultCode == TOREGIST && data != null) {
			data.putExtra("position", mSuperIntent.getIntExtra("position", 0));
			setResult(TOREGIST, data);
			finishCurrentActivity();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		default:
			break;
		}
	}

	public void loginButtonClick(View v) {
		// The network check guards both buttons, so registration cannot be opened offline either.
		if (!NetworkUtils.isOpenNetwork(this)) {
			ModelUtils.showNoNetToast(this);
		} else {
			switch (v.getId()) {
			case R.id.btn_login:
				doLogin();
				break;
			case R.id.btn_regist:
				Intent i = new Intent(this, RegistActivity.class);
				startToActivityForResult(i, TOREGIST);
				break;
			default:
				break;
			}
		}
	}

	private void doLogin() {
		mUsername = mUsername_et.getText().toString().trim();
		mPassword = mPassword_et.getText().toString().trim();
		if ("".equals(mUsername)) {
			ModelUtils.showToast(this, R.string.username_not_null);
		} else if ("".equals(mPassword)) {
			ModelUtils.showToast(this, R.string.password_not_null);
		} else {
			new LoginTask().execute();
		}
	}

	private class LoginTask extends AsyncTask<Object, Void, Void> {

		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			// A new map is built on each run and filled by the parser; onPostExecute reads only
			// from it.
			map = new HashMap<String, String>();
			String content = WAPI.getLoginResult(mUsername, mPassword);
			LogUtils.printError("123", "content is " + content);

			WAPI.parse_ucenter_result_login(content, map);

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Both keys are read and trimmed unconditionally, so the parser must have put "status"
			// and "message" in the map. An empty message is replaced by the generic login-failure
			// string.
			String ret = map.get("status").trim();
			String message = map.get("message").trim();
			if ("".equals(message)) {
				message = getString(R.string.login_fail_);
			}
			if ("ok".equals(ret)) {
				String userId = map.get("uid");
				String telephone = map.get("mobile");
				String shakeId = map.get("shakeuid");
				// uid, mobile and shakeuid come straight from the map; HashMap.get gives null for
				// any key the parser did not add.
				mHelper.saveUserInfo(mUsername, mPassword, userId, telephone, shakeId);
				Intent data = new Intent();
				data.putExtra("username", mUsername);
				data.putExtra("position", mSuperIntent.getIntExtra("position", 0));
				setResult(LOGIN_SUCCESS, data);
				finishCurrentActivity();
			} else {
				ModelUtils.showToast(LoginActivity.this, message);
			}
		}

	}
}

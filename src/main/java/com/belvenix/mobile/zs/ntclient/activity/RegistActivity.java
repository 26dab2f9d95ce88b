/*
 * Registration form that takes a username, password and email, validates them locally and posts
 * them through WAPI on a background task. On an "ok" status, the returned uid, telephone and shake
 * id are stored with the credentials via MySQliteOpenHelper. The activity then finishes with
 * result code REGIST_SUCCESS and passes the username back to the caller. Any other status shows
 * the server's message, or a generic failure text when that message is empty.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.belvenix.mobile.zs.utils.MyUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

import java.util.HashMap;

/**
 * 注册页
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private Button mRegist_btn;
	private EditText mUsername_et;
	private EditText mPassword_et;
	private EditText mEmail_et;
	private String mUsername;
	private String mPassword;
	private String mEmail;
	private MySQliteOpenHelper mHelper;
	/**
	 * Result code given to setResult on success, so the launching activity can recognise a
	 * completed registration in onActivityResult.
	 */
	public static final int REGIST_SUCCESS = 10000;

	@Override
	protected int setLayout() {
		return R.layout.activity_regist;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.regist);
	}

	@Override
	protected void initBase() {
		mRegist_btn = (Button) findViewById(R.id.btn_register);
		mRegist_btn.setOnClickListener(this);
		mHelper = new MySQliteOpenHelper(this);
		mUsername_et = (EditText) findViewById(R.id.edt_username);
		mPassword_et = (EditText) findViewById(R.id.edt_pwd);
		mEmail_et = (EditText) findViewById(R.id.edt_email);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back_title) {
			finishCurrentActivity();
		} else if (id == R.id.btn_register) {

			// 未联网点击注册=》提示
			if (!NetworkUtils.isOpenNetwork(this)) {
				ModelUtils.showNoNetToast(this);
			} else {
				doRegist();
			}
		}

	}

	/**
	 * 注册
	 */
	private void doRegist() {
		mUsername = mUsername_et.getText().toString().trim();
		mPassword = mPassword_et.getText().toString().trim();
		mEmail = mEmail_et.getText().toString().trim();
		// Checks run in order and stop at the first failure: username non-empty, password
		// non-empty, password length 6 to 16 inclusive, email present, email valid. A 5-character
		// password shows the 6–16 message even when the email is empty.
		if ("".equals(mUsername)) {
			ModelUtils.showToast(this, R.string.username_not_null);
		} else if ("".equals(mPassword)) {
			ModelUtils.showToast(this, R.string.password_not_null);
		} else if (mPassword.length() >= 6 && mPassword.length() <= 16) {
			if ("".equals(mEmail)) {
				ModelUtils.showToast(this, R.string.email_not_null);
			} else {
				if (!MyUtils.isEmail(mEmail)) {
					ModelUtils.showToast(this, R.string.notvalid_email);
				} else {
					new RegisterTask().execute();
				}
			}

		} else {
			ModelUtils.showToast(this, R.string.password_should_be_6_16);
		}
	}

	private class RegisterTask extends AsyncTask<Object, Void, Void> {

		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			String content = WAPI.getRegisterResult(mUsername, mPassword, mEmail);
			// The parser is expected to fill status and message, plus uid, telephone and shakeid
			// on success, which onPostExecute reads back.
			WAPI.parse_ucenter_result_regist(content, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			String ret = map.get("status").trim();
			String message = map.get("message").trim();

			// An empty server message is replaced so the failure toast never appears blank.
			if ("".equals(message)) {
				message = getString(R.string.regist_fail_);
			}

			// 注册成功 保存用户信息并返回用户名
			if ("ok".equals(ret)) {
				String userId = map.get("uid");
				String telephone = map.get("telephone");
				String shakeId = map.get("shakeid");
				mHelper.saveUserInfo(mUsername, mPassword, userId, telephone, shakeId);
				// Reads the uid back from the helper after saving and logs it.
				LogUtils.printInfo("123", "uid is " + mHelper.getUserid());
				Intent data = new Intent();
				data.putExtra("username", mUsername);
				setResult(REGIST_SUCCESS, data);
				finishCurrentActivity();
			} else {
				// 注册失败 提示错误原因
				ModelUtils.showToast(RegistActivity.this, message);
			}
		}

	}

}

/*
 * Registers an email address or a mobile number accepted by isMobileNO, plus a password, through
 * DataServerOperation on a background task. Email registrations also request a verification email;
 * when that mail is sent, the user goes to MainActivity without local login data being stored.
 * Otherwise a successful registration saves the credentials to the local database and preferences,
 * sets the login flag and returns to MainActivity. onClick fills mUsername and mPassword before
 * starting Reg1Task, which writes res.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.PreferenceData;
import com.belvenix.mobile.zs.common.UserInfo;
import com.belvenix.mobile.zs.common.imageswitchwall.ImageSwitchWall;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.DataServerOperation;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reg1Activity extends BaseActivity implements View.OnClickListener,
		ImageSwitchWall.OnItemClickListener {
	private Button btn_lan_2;
	private EditText usename, usepassword;
	private TextView tv_wangji, tv_login;
	/**
	 * Server reply of the last registration, written by Reg1Task in the background and read in its
	 * onPostExecute.
	 */
	public UserInfo res;
	private String mUsername;
	private String mPassword;
	private MySQliteOpenHelper mHelper;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and replaced by opening MainActivity and finishing
		// this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
			this.finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(ViewGroup vg, View v, int position) {
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_lan_2:
			// Inputs are trimmed, so a password made only of spaces counts as empty.
			mUsername = usename.getText().toString().trim();
			mPassword = usepassword.getText().toString().trim();

			if ("".equals(mUsername)) {
				ModelUtils.showToast(this, R.string.username_not_null);
				break;
			}

			// Anything containing "@" is accepted as an email without further checks; otherwise
			// the input must be a valid mobile number, and the toast asks for a correct phone
			// number.
			if (!mUsername.contains("@") && !isMobileNO(mUsername)) {
				ModelUtils.showToast(this, "请输入正确的手机号");
				break;
			}

			if ("".equals(mPassword)) {
				ModelUtils.showToast(this, R.string.password_not_null);
				break;
			}

			new Reg1Task().execute();
			break;
		case R.id.tv_wangji:
			startActivity(new Intent(this, ResetActivity.class));
			break;
		case R.id.tv_login:
			startActivity(new Intent(this, Log1Activity.class));
			finishCurrentActivity();
			break;
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		default:
			break;
		}
	}

	private class Reg1Task extends AsyncTask<Object, Void, Void> {

		/**
		 * Stays -1 unless a verification email was attempted, so the email branch of onPostExecute
		 * takes its mail-sent path only when sendEmail returned 0.
		 */
		private int ErrorCode = -1;
		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			res = DataServerOperation.Regist(mUsername, mPassword);
			// Verification mail is requested only for email usernames whose registration came back
			// with code "0".
			if (mUsername.contains("@") && res != null
					&& res.ErrorCode.equals("0")) {
				ErrorCode = DataServerOperation.sendEmail(res.UID);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (mUsername.contains("@")) {

				if (ErrorCode == 0) {
					Toast.makeText(Reg1Activity.this,
							"邮箱验证邮件发送成功，请查收！", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(Reg1Activity.this,
							MainActivity.class));
					finish();

				} else {
					// Reached when registration failed or when it succeeded but the mail result
					// was not 0. In the second case the account is saved and logged in just like a
					// phone registration.
					if (res.ErrorCode.equals("0")) {
						// Clears stored user info before saving. The username fills both trailing
						// saveUserInfo arguments, where RegistActivity passes the server's
						// telephone and shake id.
						mHelper.deleteUserInfo();
						mHelper.saveUserInfo(mUsername, mPassword, res.UID,
								mUsername, mUsername);
						PreferenceData.putMQString(Reg1Activity.this,
								"mUsername", mUsername);
						PreferenceData.putMQString(Reg1Activity.this,
								"mPassword", mPassword);
						PreferenceData.putMQBoolean(Reg1Activity.this, "login",
								true);
						ModelUtils.showToast(Reg1Activity.this, "注册成功");
						startActivity(new Intent(Reg1Activity.this,
								MainActivity.class));
						finish();

					} else
						ModelUtils.showToast(Reg1Activity.this,
								res.ErrorMseeage);
				}

			} else {

				if (res.ErrorCode.equals("0")) {
					mHelper.deleteUserInfo();
					mHelper.saveUserInfo(mUsername, mPassword, res.UID,
							mUsername, mUsername);
					PreferenceData.putMQString(Reg1Activity.this, "mUsername",
							mUsername);
					PreferenceData.putMQString(Reg1Activity.this, "mPassword",
							mPassword);
					PreferenceData.putMQBoolean(Reg1Activity.this, "login",
							true);
					ModelUtils.showToast(Reg1Activity.this, "注册成功");
					startActivity(new Intent(Reg1Activity.this,
							MainActivity.class));
					finish();

				} else
					ModelUtils.showToast(Reg1Activity.this, res.ErrorMseeage);

			}

		}

	}

	@Override
	protected int setLayout() {
		return R.layout.activity_reg1;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "注册");
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		usename = (EditText) findViewById(R.id.usename);
		btn_lan_2 = (Button) findViewById(R.id.btn_lan_2);
		usepassword = (EditText) findViewById(R.id.usepassword);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_wangji = (TextView) findViewById(R.id.tv_wangji);

		// Clicks on the two edit fields reach onClick's default branch and do nothing.
		usename.setOnClickListener(this);
		btn_lan_2.setOnClickListener(this);
		usepassword.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		tv_wangji.setOnClickListener(this);
	}

	/**
	 * Accepts exactly 11 digits starting with 13, 14, 17, 18, or 15 followed by any digit but 4.
	 * For example, "13812345678" matches, while "15412345678" and "1381234567" do not.
	 */
	public boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

}

/*
 * Collects a username and password, checks them locally, and logs in through
 * DataServerOperation.Login on a background thread. On success the credentials and returned UID go
 * to the SQLite helper, and the credentials and a login flag go to preferences; then MainActivity
 * opens and this screen closes. On failure the server's error message is shown. Back always goes
 * to MainActivity rather than the previous screen.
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

public class Log1Activity extends BaseActivity implements View.OnClickListener,
		ImageSwitchWall.OnItemClickListener {

	private EditText usename;
	private EditText usepassword;
	private Button btn_lan_2;
	private MySQliteOpenHelper mHelper;
	private String mUsername;
	private String mPassword;
	/**
	 * LoginTask writes this on its background thread and reads it in onPostExecute on the UI
	 * thread. An ErrorCode of "0" marks a successful login.
	 */
	public UserInfo res;
	private TextView tv_zhuce;
	private TextView tv_wangji;

	@Override
	protected int setLayout() {
		return R.layout.activity_log1;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "用户登录");
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		usename = (EditText) findViewById(R.id.usename);
		btn_lan_2 = (Button) findViewById(R.id.btn_lan_2);
		usepassword = (EditText) findViewById(R.id.usepassword);
		tv_zhuce = (TextView) findViewById(R.id.tv_zhuce);
		tv_wangji = (TextView) findViewById(R.id.tv_wangji);
		usename.setOnClickListener(this);
		btn_lan_2.setOnClickListener(this);
		usepassword.setOnClickListener(this);
		tv_zhuce.setOnClickListener(this);
		tv_wangji.setOnClickListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed here: it opens MainActivity, finishes this screen and returns true, so
		// the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onItemClick(ViewGroup vg, View v, int position) {
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_lan_2:// 登录

			// The checks run in order and stop at the first failure: empty username, then a
			// username with neither an "@" nor a mobile-number shape, then empty password. The
			// login task starts only when all three pass; for example "a@b" passes the format
			// check without the phone pattern being tested.
			mUsername = usename.getText().toString().trim();
			mPassword = usepassword.getText().toString().trim();
			if ("".equals(mUsername)) {
				ModelUtils.showToast(this, R.string.username_not_null);
			} else if (!mUsername.contains("@") && !isMobileNO(mUsername)) {
				ModelUtils.showToast(this, "请输入正确的手机号");

			} else if ("".equals(mPassword)) {
				ModelUtils.showToast(this, R.string.password_not_null);

			} else {
				new LoginTask().execute();// 执行登录
			}

			break;

		// 注册
		case R.id.tv_zhuce:
			startActivity(new Intent(this, Reg1Activity.class));
			// Registration replaces this screen, whereas the reset-password screen below opens on
			// top of it, so back returns here.
			finishCurrentActivity();
			break;
		// 忘记密码
		case R.id.tv_wangji:
			startActivity(new Intent(this, ResetActivity.class));

			break;
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;

		}

	}

	private class LoginTask extends AsyncTask<Object, Void, Void> {

		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			res = DataServerOperation.Login(mUsername, mPassword);

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			if ("0".equals(res.ErrorCode)) {
				// The username also fills the last two arguments, so the UID is the only value
				// taken from the response.
				mHelper.saveUserInfo(mUsername, mPassword, res.UID,
						mUsername, mUsername);

				// 保存账户，密码
				PreferenceData.putMQString(Log1Activity.this, "mUsername",
						mUsername);
				PreferenceData.putMQString(Log1Activity.this, "mPassword",
						mPassword);
				// The "login" flag is set only on this success path.
				PreferenceData.putMQBoolean(Log1Activity.this, "login", true);
				startActivity(new Intent(Log1Activity.this, MainActivity.class));
				finishCurrentActivity();

			} else {
				ModelUtils.showToast(Log1Activity.this, res.ErrorMseeage);
			}
		}

	}

	/**
	 * 手机号码验证
	 */
	public boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits that start with 13x, 14x, 17x or 18x, or with 15x where x is
		// not 4. For example, 13812345678 matches, while 15412345678 and the 10-digit 1381234567
		// do not. The pattern is compiled again on every call.
		Pattern p = Pattern
				.compile("^((13[0-9])|(14[0-9])|(15[^4\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
}

/*
 * Shows the settings screen, which switches between a login prompt and the logged-in user's panel,
 * shows the app's version name, and handles logout, cache cleanup, about, account binding and
 * password change. Login state comes from the user record in MySQliteOpenHelper through
 * checkLogin. It changes on logout or when the login screen returns a username, and initLayout is
 * rerun after each change to redraw the two panels.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.model.DataCleanManager;
import com.belvenix.mobile.zs.ntclient.model.PreferencesModel;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.UpdateManager;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

/**
 * 设置界面
 * 
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	// Views
	private LinearLayout mUserLogin_ll, mUserInfo_ll;
	private TextView mUsername_tv;

	// Constants
	public static final int TOLOGIN = 10000;

	// Others
	private MySQliteOpenHelper mHelper;
	private PreferencesModel mPreferencesModel;
	private String mUsername;
	private boolean isLogin;
	private ImageView mPushFlag_iv;

	@Override
	protected int setLayout() {
		return R.layout.activity_setting;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.setting);
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		mPreferencesModel = PreferencesModel.getInstance(this);

		mUserLogin_ll = (LinearLayout) findViewById(R.id.ll_userlogin);
		mUserInfo_ll = (LinearLayout) findViewById(R.id.ll_userInfo);
		// Must run before the username text is set below, because it loads mUsername from the
		// stored user record.
		checkLogin();

		mUsername_tv = (TextView) findViewById(R.id.tx_username);
		mUsername_tv.setText(mUsername);

		// If the package is not found, the version text is left unset and the error is printed.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.tv_version)).setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		initLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The screen updates only for a result from the login request that also carries TOLOGIN as
		// its result code and has data.
		if (requestCode == TOLOGIN && resultCode == TOLOGIN && data != null) {
			mUsername = data.getExtras().getString("username");
			isLogin = true;
			mUsername_tv.setText(mUsername);
			initLayout();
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

	/**
	 * Logout, cache cleanup and about run without a network check. The network check after them
	 * runs for every click, so when offline any click also shows the no-network toast, and binding
	 * or password change open only when online.
	 */
	public void settingButtonClick(View v) {
		switch (v.getId()) {
		case R.id.rl_logout:
			doLogout();
			break;
		case R.id.rl_clear_temp:
			new DataCleanTask().execute();
			break;
		case R.id.rl_about:
			startToActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			break;
		}

		if (!NetworkUtils.isOpenNetwork(this)) {
			ModelUtils.showNoNetToast(this);
		} else {
			switch (v.getId()) {
			case R.id.rl_userbind:
				startToActivityForResult(new Intent(this, Log1Activity.class), TOLOGIN);
				break;
			case R.id.rl_changepwd:
				startToActivity(new Intent(this, PasswordActivity.class));
			default:
				break;
			}
		}
	}

	/**
	 * 初始化界面
	 */
	private void initLayout() {
		if (isLogin) {
			mUserLogin_ll.setVisibility(View.GONE);
			mUserInfo_ll.setVisibility(View.VISIBLE);
		} else {
			mUserLogin_ll.setVisibility(View.VISIBLE);
			mUserInfo_ll.setVisibility(View.GONE);
		}
	}

	/**
	 * 退出登录
	 */
	private void doLogout() {
		// Deletes the stored user record, then redraws the panels as logged out.
		mHelper.deleteUserInfo();
		isLogin = false;
		initLayout();
	}

	private void checkLogin() {
		mUsername = mHelper.getUsername();
		// An empty stored username means logged out; any other value counts as logged in.
		if (!"".equals(mUsername)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
	}

	/**
	 * 检查更新
	 */
	private void doCheckUpdate() {
		ModelUtils.showToast(SettingActivity.this, R.string.checking_version);
		new UpdateThread(new UpdateManager(SettingActivity.this)).start();
	}

	private class UpdateThread extends Thread {
		UpdateManager mUpdateManager;

		public UpdateThread(UpdateManager updateManager) {
			mUpdateManager = updateManager;
		}

		@Override
		public void run() {
			mUpdateManager.checkUpdate();
		}
	}

	/**
	 * Removes the image caches and downloaded app files on a background thread, with a toast
	 * before and after.
	 */
	private class DataCleanTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ModelUtils.showToast(SettingActivity.this, R.string.cleaning_temp);
		}

		@Override
		protected Void doInBackground(Object... params) {
			DataCleanManager.cleanApplicationData(SettingActivity.this, SDcardUtils.CACHE_IAMGE,
					SDcardUtils.CACHE_SMALL_IMAGE, SDcardUtils.DOWN_APP);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ModelUtils.showToast(SettingActivity.this, R.string.clean_success);
		}
	}

}

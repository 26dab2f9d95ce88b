/*
 * Launch screen that opens the local database, records whether a username is stored, then waits
 * for a tap. Tapping the background opens the main screen, one button opens registration, and the
 * other opens login. If a username is already stored, the login button only shows a toast and the
 * screen stays. Every navigation path finishes this activity, so Back never returns to it, and any
 * button of the alert dialog callback also closes it.
 */
package com.belvenix.mobile.zs.ntclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.activity.Log1Activity;
import com.belvenix.mobile.zs.ntclient.activity.MainActivity;
import com.belvenix.mobile.zs.ntclient.activity.Reg1Activity;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;

public class LaunchActivity extends StatActivity implements
		MyAlertDialog.OnMyAlertDialogButtonClickedListener, View.OnClickListener {
	public static final int WAIT_TIME = 2000;
	private AsyncImageLoader mImageLoader;

	private static class LaunchHandler extends Handler {
	}

	private RelativeLayout rel_lan;
	private Button btn_lan_1, btn_lan_2;

	private LaunchHandler mHandler;

	private ImageView mRootView, mImageView;
	private ProgressBar mWait_Pb;
	private int mScreenWidth;
	private MySQliteOpenHelper mHelper;
	private String mUsername;
	private boolean isLogin;// 判断用户是否登录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new MySQliteOpenHelper(this);
		// checkLogin must run after mHelper is created because it reads the username through it;
		// here its result only sets isLogin.
		checkLogin();
		setContentView(R.layout.activity_launch);
		rel_lan = (RelativeLayout) findViewById(R.id.rel_lan);
		btn_lan_1 = (Button) findViewById(R.id.btn_lan_1);
		btn_lan_2 = (Button) findViewById(R.id.btn_lan_2);
		btn_lan_1.setOnClickListener(this);
		btn_lan_2.setOnClickListener(this);
		rel_lan.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog dialog,
			int which) {
		// Which button was pressed (which) is ignored; every dialog button closes the launch
		// screen.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//点击主界面，直接跳转
		case R.id.rel_lan:
			// finish() after each start removes the launch screen from the back stack.
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		//点击注册按钮
		case R.id.btn_lan_1:
			startActivity(new Intent(this, Reg1Activity.class));
			finish();
			break;
		//点击登录按钮
		case R.id.btn_lan_2:
			// The database is queried again on each tap instead of reusing isLogin from onCreate,
			// so a username stored after launch is seen.
			if(checkLogin()){
				Toast.makeText(LaunchActivity.this, "您已登录，感谢您的使用！", Toast.LENGTH_SHORT).show();
			}else {
				startActivity(new Intent(this, Log1Activity.class));
				finish();
			}
			break;
			
		}
	}
	
	/**
	 * 判断是否已登录
	 */
	private boolean checkLogin() {
		mUsername = mHelper.getUsername();
		// Only an exactly empty string counts as logged out; with the literal on the left a null
		// username does not throw and compares unequal, so it counts as logged in.
		if (!"".equals(mUsername)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
		return isLogin;
	}
}

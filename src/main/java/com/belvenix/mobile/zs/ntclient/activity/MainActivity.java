/*
 * Shows the home menu, where six entry layouts and a main banner each open a feature screen,
 * except the survey entry, which only shows a toast. Back, from either the hardware key or the
 * title button, opens an exit dialog through the shared ExitListener. Choosing that dialog's first
 * button deletes the stored user record and kills the process.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.imageswitchwall.ImageSwitchWall;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener, ImageSwitchWall.OnItemClickListener {

	private ExitListener mExitListener;
	private MySQliteOpenHelper mHelper;

	@Override
	protected int setLayout() {
		return R.layout.activity_main;
	}

	@Override
	protected TitleModel setTitleModel() {

		return new TitleModel(TitleModel.TitleOfActivity.main, this, this, "南宁问政");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back never finishes this activity directly. It only shows the exit confirmation and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ModelUtils.showExitDialog(this, mExitListener);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 首页各入口布局
	private LinearLayout ll_1;
	private LinearLayout ll_2;
	private LinearLayout ll_3;
	private LinearLayout ll_4;
	private LinearLayout ll_5;
	private LinearLayout ll_6;
	private RelativeLayout rel_main;

	@Override
	protected void initBase() {

		// The listener must exist before any back press, since both back paths pass it to the
		// dialog.
		mExitListener = new ExitListener();
		ll_1 = (LinearLayout) findViewById(R.id.ll_1);
		ll_1.setOnClickListener(this);
		ll_2 = (LinearLayout) findViewById(R.id.ll_2);
		ll_2.setOnClickListener(this);
		ll_3 = (LinearLayout) findViewById(R.id.ll_3);
		ll_3.setOnClickListener(this);
		ll_4 = (LinearLayout) findViewById(R.id.ll_4);
		ll_4.setOnClickListener(this);
		ll_5 = (LinearLayout) findViewById(R.id.ll_5);
		ll_5.setOnClickListener(this);
		ll_6 = (LinearLayout) findViewById(R.id.ll_6);
		ll_6.setOnClickListener(this);
		rel_main = (RelativeLayout) findViewById(R.id.rel_main);
		rel_main.setOnClickListener(this);

	}

	@Override
	public void onClick(View arg0) {
		// Each case below builds its own Intent; this one is not passed on.
		Intent i = new Intent();
		switch (arg0.getId()) {
		// 问政主页
		case R.id.rel_main:
			startActivity(new Intent(this, WenZhengZbActivity.class));
			break;

		// 在线问政
		case R.id.ll_1:
			startActivity(new Intent(this, FirstWZActivity.class));
			break;
		// 在线反馈
		case R.id.ll_2:
			startActivity(new Intent(this, UploadListActivity.class));
			break;

		// 在线调查
		case R.id.ll_3:
			// This entry opens no screen; it only tells the user that no survey is available.
			Toast.makeText(this, "暂无在线调查,请稍后再试！", Toast.LENGTH_SHORT).show();
			break;

		// 添加提问
		case R.id.ll_4:
			startActivity(new Intent(this, Vote1Activity.class));
			break;
		// 政务新闻
		case R.id.ll_5:
			startActivity(new Intent(this, WZNewsActivity.class));
			break;
		// 设置
		case R.id.ll_6:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		// 返回键
		case R.id.btn_back_title:
			ModelUtils.showExitDialog(this, mExitListener);
			break;
		default:
			break;

		}
	}

	@Override
	public void onItemClick(ViewGroup vg, View v, int position) {

	}

	/**
	 * Created once in initBase and shared by the hardware back key and the title back button.
	 */
	private class ExitListener implements MyAlertDialog.OnMyAlertDialogButtonClickedListener {

		@Override
		public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog, int position) {
			// Position 0 is the confirming button; any other position does nothing here.
			if (position == 0) {
				// 退出时，删除用户的登录信息
				mHelper = new MySQliteOpenHelper(MainActivity.this);
				mHelper.deleteUserInfo();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

	}

}

/*
 * Forgot-password screen that sends a reset request for an email address through
 * DataServerOperation.Reset on a background task. Only input containing "@" triggers the request;
 * a valid mobile number gets a notice that phone-based recovery is not supported, and anything
 * else gets a request for a correct email address. The server's message is shown in every case,
 * and on code "0" the user is taken to MainActivity and this screen closes.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.UserInfo;
import com.belvenix.mobile.zs.common.imageswitchwall.ImageSwitchWall;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.DataServerOperation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetActivity extends BaseActivity implements View.OnClickListener,
		ImageSwitchWall.OnItemClickListener {
	private EditText edt_phone, edt_yanzheng, edt_code, edt_code1;
	private LinearLayout ll_reset;
	private TextView tv_reg;
	private MySQliteOpenHelper mHelper;

	/**
	 * Reset reply written in the background and read in onPostExecute.
	 */
	public UserInfo res;
	private String mUsername;

	@Override
	public void onItemClick(ViewGroup vg, View v, int position) {
	}

	@Override
	protected int setLayout() {
		return R.layout.activtiy_reset;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "忘记密码");
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		ll_reset = (LinearLayout) findViewById(R.id.ll_reset);
		tv_reg = (TextView) findViewById(R.id.tv_reg);

		edt_phone.setOnClickListener(this);
		ll_reset.setOnClickListener(this);
		tv_reg.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_reset:
			mUsername = edt_phone.getText().toString().trim();
			if ("".equals(mUsername)) // 用户名不能为空
			{
				ModelUtils.showToast(this, R.string.username_not_null);
				break;
			}

			// Same loose email rule as registration: any "@" counts as an email address.
			if (mUsername.contains("@")) {
				new ResetTask().execute();
			} else if (isMobileNO(mUsername)) {

				ModelUtils.showToast(this, "平台暂不支持通过手机号码找回密码，请与平台客服人员联系处理。客服电话：01234567890");

			} else {
				ModelUtils.showToast(this, "请输入正确的邮箱地址");
			}
			break;
		case R.id.tv_reg:
			startActivity(new Intent(this, Reg1Activity.class));
			finishCurrentActivity();
			break;
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Same 11-digit pattern as Reg1Activity.isMobileNO. Here it only picks which toast to show,
	 * because phone numbers are never sent to the server.
	 */
	public boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private class ResetTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			res = DataServerOperation.Reset(mUsername);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The server's message is shown on success and failure alike; only code "0" leaves
			// this screen for MainActivity.
			if ("0".equals(res.ErrorCode)) {
				ModelUtils.showToast(ResetActivity.this, res.ErrorMseeage);
				startActivity(new Intent(ResetActivity.this, MainActivity.class));
				finishCurrentActivity();
			} else {
				ModelUtils
						.showToast(ResetActivity.this, res.ErrorMseeage);
			}

		}

	}

}

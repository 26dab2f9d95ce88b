/*
 * Runs the second binding step. It shows the phone number passed in, counts down before another
 * SMS may be requested, and submits the SMS code. SMSCheckCodeTask posts the mobile number, the
 * stored password and the SMS code. On success it starts UploadTelephoneTask with the returned
 * shakeuid; that task reports the binding and then rewrites the local user record. The shared
 * progressDialog is opened by SMSCheckCodeTask and closed either on that task's failure path or by
 * UploadTelephoneTask, so the two tasks must run in that order.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.shake.RegistSuccessResponse;
import com.belvenix.mobile.zs.ntclient.model.shake.RegisterResponse;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 绑定提交
 * 
 */
public class TelephoneActivity2 extends BaseActivity implements View.OnClickListener{

	private EditText msgCode_et;
	private Button mCommit_btn, mAgain_btn;
	private TextView mTelephone_tv;

	private String mTelephone, msgCode;
	/**
	 * Shared by SMSCheckCodeTask and UploadTelephoneTask, and stays open across both network calls
	 * on the success path.
	 */
	private ProgressDialog progressDialog;

	private MySQliteOpenHelper mHelper;
	/**
	 * Read once from the local database in initBase, then sent with the binding and saved again
	 * afterwards.
	 */
	private String mUid;

	private PhoneHandler mHandler;

	@Override
	protected int setLayout() {
		return R.layout.activity_telephone2;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "");
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		mUid = mHelper.getUserid();

		mHandler = new PhoneHandler(this);

		mTelephone = getIntent().getStringExtra("mobile");

		mTelephone_tv = (TextView) findViewById(R.id.tv_telephone);
		mTelephone_tv.setText(mTelephone);

		msgCode_et = (EditText) findViewById(R.id.edt_msgcode);
		mCommit_btn = (Button) findViewById(R.id.btn_commit);
		mCommit_btn.setOnClickListener(this);
		mAgain_btn = (Button) findViewById(R.id.btn_again);
		mAgain_btn.setOnClickListener(this);

		// 开始倒计时
		mHandler.sendEmptyMessageDelayed(99, 1000);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:// 返回键
			finishCurrentActivity();
			break;
		case R.id.btn_commit:// 提交
			if (!NetworkUtils.isOpenNetwork(this)) {
				ModelUtils.showNoNetToast(this);
				return;
			}
			msgCode = msgCode_et.getText().toString();
			// Only emptiness is checked here; the server verifies the code itself in
			// SMSCheckCodeTask.
			if (msgCode == null || "".equals(msgCode)) {
				ModelUtils.showToast(TelephoneActivity2.this, "");
			} else {
				// 绑定提交
				new SMSCheckCodeTask().execute();
			}
			break;
		case R.id.btn_again:// 重新获取
			if (!NetworkUtils.isOpenNetwork(this)) {
				ModelUtils.showNoNetToast(this);
				return;
			}
			new GetSMSCheckCodeTask().execute();// 重新获取短信验证码
			break;

		// Any other clicked view only gets the offline toast.
		default:
			if (!NetworkUtils.isOpenNetwork(this)) {
				ModelUtils.showNoNetToast(this);
			}
			break;
		}
	}

	/**
	 * 获取短信验证码
	 */
	private class GetSMSCheckCodeTask extends AsyncTask<Object, Void, Void> {
		RegisterResponse registerResponse;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Stays disabled until the countdown reaches 0 or the request fails.
			mAgain_btn.setEnabled(false);

			dialog = ProgressDialog.show(TelephoneActivity2.this, "", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
					true, false);
		}

		@Override
		protected Void doInBackground(Object... params) {
			registerResponse = new RegisterResponse();
			String url = "http://api.example/plugin.php?id=cutv_shake:api_get_verify_sms";

			// Resends the image check code carried over from TelephoneActivity, because this
			// screen has no field for it.
			String input = "mobile=" + mTelephone + "&code=" + getIntent().getStringExtra("checkcode");
			String res = WAPI.postParamDes(url, input);

			WAPI.parse_checkcode_sms(registerResponse, res);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			if (registerResponse != null
					&& "".equals(registerResponse.status)) {
				mAgain_btn.setText("");
				// Restarts the countdown from 99; PhoneHandler re-enables the button at 0.
				mHandler.sendEmptyMessageDelayed(99, 1000);
			} else {
				if (registerResponse != null
						&& "".equals(registerResponse.status)) {
					ModelUtils.showToast(TelephoneActivity2.this, registerResponse.message);
				}
				mAgain_btn.setEnabled(true);
			}
		}
	}
	
	/**
	 * 绑定手机
	 */
	private class SMSCheckCodeTask extends AsyncTask<Object, Void, Void> {
		private RegistSuccessResponse registSuccessResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Re-enabled on this task's failure path or at the end of UploadTelephoneTask.
			mCommit_btn.setEnabled(false);
			progressDialog = ProgressDialog.show(TelephoneActivity2.this, "", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
					true, false);
			registSuccessResponse = new RegistSuccessResponse();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String url = "http://api.example/plugin.php?id=cutv_shake:api_get_verify_register";
			
			// The password comes from the local database, not from user input.
			String input = "mobile=" + mTelephone + "&cflag=zsnt&password="+mHelper.getPassword() + "&code="+ msgCode;
			// 不记录密码和验证码
			LogUtils.printInfo("123", "input is mobile=" + mTelephone + "&cflag=zsnt");
			String res = WAPI.postParamDes(url, input);
			LogUtils.printDebug("123", "" + res);
			WAPI.parse_regist_success(registSuccessResponse, res);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// registSuccessResponse was assigned in onPreExecute, so it is non-null here.
			System.out.println(registSuccessResponse.status + "---------->" + registSuccessResponse.message);
			if (registSuccessResponse != null && "".equals(registSuccessResponse.status)) {
				// 上传手机号码
				new UploadTelephoneTask(registSuccessResponse).execute();
			} else {
				// A message is toasted only for a non-empty status. The button and dialog are
				// restored on every non-success path, because no upload task will run to do it.
				if (registSuccessResponse != null && !"".equals(registSuccessResponse.status)) {
					ModelUtils.showToast(TelephoneActivity2.this,
							registSuccessResponse.message);
				}
				mCommit_btn.setEnabled(true);
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * 上传手机号码
	 */
	private class UploadTelephoneTask extends AsyncTask<Object, Void, Void> {

		private HashMap<String, String> map;
		private RegistSuccessResponse response;

		/**
		 * The response supplies the shakeuid sent in doInBackground.
		 */
		public UploadTelephoneTask(RegistSuccessResponse registSuccessResponse) {
			this.response = registSuccessResponse;
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			LogUtils.printInfo(
					"123",
					"\ufffd\u03f4\ufffd\ufffd\u0132\ufffd\ufffd\ufffd\u03aa\ufffd\ufffduid = " + mUid + " , mobile = " + mTelephone
							+ " , shakeuid = " + response.shakeuid);
			// 到ucenter上注册
			String scontent = WAPI.getAddTelephone(mUid, mTelephone,
					response.shakeuid);
			LogUtils.printInfo("123", "" + scontent);

			// 分析返回值
			map = new HashMap<String, String>();
			// onPostExecute trims "status" and "message" without a null check, so it expects the
			// parser to have put both keys.
			WAPI.parse_ucenter_result_telephone(scontent, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			String ret = map.get("status").trim();// 返回状态
			String message = map.get("message").trim();// 返回值

			// 消息为空时使用默认提示
			if ("".equals(message)) {
				message = getString(R.string.login_fail_);
			}
			
			System.out.println("message----------------->" + message);
			if ("".equals(ret)) {
				// 点击注册后，保存数据
				String username = mHelper.getUsername();
				String password = mHelper.getPassword();
				String bindmobile = map.get("mobile");
				String shakeuid = map.get("shakeuid");

				// Username and password are read before the delete so they survive the rewrite;
				// reading them afterwards would lose them.
				mHelper.deleteUserInfo();
				// 重新存储用户信息
				mHelper.saveUserInfo(username, password, mUid, bindmobile,
						shakeuid);

				ModelUtils.showToast(TelephoneActivity2.this, "");
				finishCurrentActivity();// 关闭当前页面
			} else {
				ModelUtils.showToast(TelephoneActivity2.this, message);
			}
			// Runs on both outcomes and closes the dialog that SMSCheckCodeTask opened.
			mCommit_btn.setEnabled(true);
			progressDialog.dismiss();
		}
	}

	/**
	 * 定时
	 * 
	 * 
	 */
	private static class PhoneHandler extends Handler {

		/**
		 * The weak reference keeps pending delayed messages from holding the activity. Once it is
		 * gone, messages are dropped and the countdown stops.
		 */
		private WeakReference<TelephoneActivity2> mReference;

		public PhoneHandler(TelephoneActivity2 activity) {
			super();
			mReference = new WeakReference<TelephoneActivity2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TelephoneActivity2 activity = mReference.get();
			if (activity != null) {
				int what = msg.what;
				// Drops any other queued message with the same value before this one acts.
				removeMessages(what);// 清除消息
				if (what == 0) {
					activity.mAgain_btn.setEnabled(true);
					activity.mAgain_btn.setText("");
				} else {
					activity.mAgain_btn.setText("" + msg.what);
					// Example: what=5 shows "5" and queues 4. At 0 the other branch enables the
					// button and no further message is sent.
					sendEmptyMessageDelayed(what - 1, 1000);
				}
			}
		}
	}

}

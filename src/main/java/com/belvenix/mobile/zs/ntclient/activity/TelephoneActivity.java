/*
 * Runs the first step of phone binding. On creation it fetches an image check code from the
 * server, shows the image and keeps the server's code value. The user then types a phone number
 * and that code, which is compared on the device before an SMS request is posted. GetCheckCodeTask
 * fills netCheckCode, which judgeInput reads. judgeInput fills mTelephone and mLocalCheckCode,
 * which GetSMSCheckCodeTask sends and then hands to TelephoneActivity2 as extras.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.shake.CheckCodeResponse;
import com.belvenix.mobile.zs.ntclient.model.shake.RegisterResponse;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

/**
 * 绑定手机页面
 * 
 */
public class TelephoneActivity extends BaseActivity implements View.OnClickListener{

	private EditText mTelephone_et, mCheckCode_et;

	private ImageView mCheckCode_iv;

	private AsyncImageLoader mImageLoader;
	/**
	 * mLocalCheckCode holds the typed code and netCheckCode the server's code from the last image
	 * fetch. netCheckCode stays null until a fetch succeeds, and judgeInput rejects every submit
	 * until then.
	 */
	private String mLocalCheckCode, netCheckCode, mCheckCode, mTelephone;
	private Button mGetButton, mRefreshButton;

	/**
	 * Read in initBase. When it is null or empty, the image task refuses to store or show a code.
	 */
	private String IMEI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onPreExecute runs at once on this call and touches mRefreshButton and mCheckCode_iv, so
		// super.onCreate must already have bound those views.
		new GetCheckCodeTask().execute();
	}
	
	@Override
	protected int setLayout() {
		return R.layout.activity_telephone;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "");
	}

	@Override
	protected void initBase() {
		mImageLoader = new AsyncImageLoader();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 获取IMEI唯一设备号
		IMEI = tm.getDeviceId();

		mTelephone_et = (EditText) findViewById(R.id.edt_telephone);
		mCheckCode_et = (EditText) findViewById(R.id.edt_checkcode);
		mCheckCode_iv = (ImageView) findViewById(R.id.iv_checkcode_telephone);

		mGetButton = (Button) findViewById(R.id.btn_get_telephone);
		mGetButton.setOnClickListener(this);
		mRefreshButton = (Button) findViewById(R.id.btn_refresh_telephone);
		mRefreshButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// Clears the bitmap so the ImageView lets go of the loaded code image when the screen is
		// destroyed.
		mCheckCode_iv.setImageBitmap(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:// 返回键
			finishCurrentActivity();
			break;
		case R.id.btn_get_telephone:// 获取验证码
			// The network check comes only after local validation passes, so bad input still shows
			// its toast while offline.
			if (judgeInput()) {
				if (!NetworkUtils.isOpenNetwork(this)) {
					ModelUtils.showNoNetToast(this);
					return;
				}
				new GetSMSCheckCodeTask().execute();// 获取短信验证码
			}
			break;
		case R.id.btn_refresh_telephone:// 刷新验证码
			if (!NetworkUtils.isOpenNetwork(this)) {
				ModelUtils.showNoNetToast(this);
				return;
			}
			new GetCheckCodeTask().execute();// 刷新验证码
			break;

		default:
			break;
		}
	}

	/**
	 * Reads both fields into members and checks each for emptiness in order. It then requires the
	 * typed code to equal netCheckCode exactly. It returns true only when all checks pass; any
	 * failure shows a toast and stops.
	 */
	private boolean judgeInput() {
		boolean flag = false;
		mTelephone = mTelephone_et.getText().toString();
		if ("".equals(mTelephone)) {
			ModelUtils.showToast(TelephoneActivity.this, "");
		} else {
			mLocalCheckCode = mCheckCode_et.getText().toString();
			if ("".equals(mLocalCheckCode)) {
				ModelUtils.showToast(TelephoneActivity.this, "");
			} else {
				// The comparison is case-sensitive: a server code "ab12" typed as "AB12" fails and
				// is rejected.
				if (netCheckCode != null
						&& mLocalCheckCode.equals(netCheckCode)) {
					flag = true;
				} else {
					ModelUtils.showToast(TelephoneActivity.this, "");
				}
			}
		}

		return flag;
	}

	/**
	 * 获取验证码
	 */
	private class GetCheckCodeTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Created fresh in onPreExecute on every run, so a previous result never carries over.
		 */
		CheckCodeResponse checkCodeResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			checkCodeResponse = new CheckCodeResponse();

			// The button stays disabled until onPostExecute, so taps cannot start overlapping
			// fetches. Clearing the image keeps an old code from showing while the new one loads.
			mRefreshButton.setEnabled(false);
			mCheckCode_iv.setImageBitmap(null);
		}

		@Override
		protected Void doInBackground(Object... params) {
			String url = "http://api.example/plugin.php?id=cutv_shake:api_get_verify_code";
			// 请求网络，获取验证码的json数据
			String res = WAPI.get_content_from_remote_url(url, 4000);
			// 解析json
			WAPI.parse_checkcode(checkCodeResponse, res);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mRefreshButton.setEnabled(true);
			// 判断IMEI码是否为空
			if (IMEI == null || "".equals(IMEI)) {
				ModelUtils.showToast(TelephoneActivity.this, "");
				return;
			}
			// 判断返回状态
			if (checkCodeResponse != null && "".equals(checkCodeResponse.status)) {
				try {
					// 将验证码显示出来
					netCheckCode = checkCodeResponse.code;
					mImageLoader.LoadImage(checkCodeResponse.codeurl,
							mCheckCode_iv);
				} catch (Exception e) {
					e.printStackTrace();
					ModelUtils.showToast(TelephoneActivity.this, "");
				}
			} else if (checkCodeResponse != null
					&& "".equals(checkCodeResponse.status)) {
				ModelUtils.showToast(TelephoneActivity.this,
						checkCodeResponse.message);
			}
		}
	}

	/**
	 * 获取短信验证码
	 */
	private class GetSMSCheckCodeTask extends AsyncTask<Object, Void, Void> {
		RegisterResponse registerResponse;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and not cancelable, which blocks input until
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(TelephoneActivity.this, "",
					"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", true, false);
		}

		@Override
		protected Void doInBackground(Object... params) {
			registerResponse = new RegisterResponse();
			String url = "http://api.example/plugin.php?id=cutv_shake:api_get_verify_sms";

			// 请求参数: 手机号和输入的图形验证码，由服务器校验
			String input = "mobile=" + mTelephone + "&code=" + mLocalCheckCode;
			// 请求网络
			String res = WAPI.postParamDes(url, input);

			WAPI.parse_checkcode_sms(registerResponse, res);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissed first so the dialog closes on every outcome.
			progressDialog.dismiss();

			if (registerResponse != null
					&& "".equals(registerResponse.status)) {
				Intent intent = new Intent(TelephoneActivity.this,
						TelephoneActivity2.class);
				// 将手机号码传给第二个界面
				intent.putExtra("mobile", mTelephone);
				// The typed image code is forwarded because the second screen resends it when it
				// asks for another SMS.
				intent.putExtra("checkcode", mLocalCheckCode);
				startToActivity(intent);
				// Finishing keeps Back on the second screen from returning here.
				finish();
			} else if (registerResponse != null
					&& "".equals(registerResponse.status)) {
				ModelUtils.showToast(TelephoneActivity.this,
						registerResponse.message);
			}
		}
	}
}

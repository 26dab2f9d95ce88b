/*
 * Lets the logged-in user change their password. passwordButtonClick checks the network,
 * doModifyPassword validates the two trimmed fields, and ChangePwdTask sends the user id with the
 * old and new password through WAPI off the UI thread. The parsed reply decides the outcome: on
 * success the locally stored user info is rewritten with the new password and the screen closes;
 * otherwise a toast shows the server message or a fallback failure text.
 */
package com.belvenix.mobile.zs.ntclient.activity;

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

public class PasswordActivity extends BaseActivity implements View.OnClickListener{
	private EditText mNewPassword_et;
	private EditText mOldPassword_et;
	private String mNewPassword;
	private String mOldPassword;
	private MySQliteOpenHelper mHelper;
	private String mUserId;
	/** 设置页面布局 */
	@Override
	protected int setLayout() {
		return R.layout.activity_password;
	}

	/** 设置页面标题属性 */
	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.modify_password);
	}

	/** 初始化页面控件和变量 */
	@Override
	protected void initBase() {
		mNewPassword_et = (EditText) findViewById(R.id.edt_new_password);
		mOldPassword_et = (EditText) findViewById(R.id.edt_old_password);
		mHelper = new MySQliteOpenHelper(this);
		// The user id is read once from the local database here and reused later by ChangePwdTask.
		mUserId = mHelper.getUserid();
	}

	/** 获取页面手势监听对象 */
	@Override
	protected View setGestureView() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		}
	}

	/**
	 * The network is checked before the button id, so an offline tap only shows the no-network
	 * toast.
	 */
	public void passwordButtonClick(View v){
		if(!NetworkUtils.isOpenNetwork(this)){
			ModelUtils.showNoNetToast(this);
		}else{
			switch(v.getId()){
			case R.id.btn_modify:
				doModifyPassword();
				break;
			}
		}
	}

	
	/**
	 * The new password is checked before the old one, so with both blank only the new-password
	 * warning appears. The trimmed values are kept in fields because ChangePwdTask reads them.
	 */
	private void doModifyPassword(){
		mNewPassword = mNewPassword_et.getText().toString().trim();
		mOldPassword = mOldPassword_et.getText().toString().trim();
		if("".equals(mNewPassword)){
			ModelUtils.showToast(this, R.string.new_password_not_null);
		}else if("".equals(mOldPassword)){
			ModelUtils.showToast(this, R.string.old_password_not_null);
		}else{
			new ChangePwdTask().execute();
		}
	}
	private class ChangePwdTask extends AsyncTask<Object, Void, Void>{
		private HashMap<String, String> map;
		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			LogUtils.printInfo("123", "" + mUserId);
			String result = WAPI.getChangePwdResult(mUserId, mOldPassword, mNewPassword);
			WAPI.parse_ucenter_result_password(result, map);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String status = map.get("status").trim();
			String message = map.get("message").trim();
			// An empty server message falls back to the generic failure string, so the failure
			// toast never shows blank text.
			message = "".equals(message) ? getString(R.string.modify_fail_) : message;
			
			if("".equals(status)){//修改成功
				String username = map.get("username");
				String mobile = map.get("mobile");
				String shakeuid = map.get("shakeuid");
				// The stored user record is cleared and saved again with the new password and the
				// username, mobile and shakeuid from the reply, so later reads of local user info
				// see the changed password.
				mHelper.deleteUserInfo();
				mHelper.saveUserInfo(username, mNewPassword, mUserId, mobile, shakeuid);
				
				finishCurrentActivity();
			}else{//修改失败
				ModelUtils.showToast(PasswordActivity.this, message);
			}
		}
		
	}
}

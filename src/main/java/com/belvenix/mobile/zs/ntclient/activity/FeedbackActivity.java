/*
 * Collects a feedback text plus a contact name and phone, rejects blank fields, then posts
 * everything in a background task along with the stored user, the app version code and device
 * details. The click handler validates first, which fills the shared fields mContent, mName,
 * mPhone and mVersion. Only then does it start SendFeedbackTask, which reads those fields.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private MySQliteOpenHelper mHelper;
	private EditText mContent_et, mName_et, mPhone_et;
	private Button mSend_btn;
	private String mContent, mName, mPhone, mVersion;

	@Override
	protected int setLayout() {
		return R.layout.activity_feedback;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.feedback);
	}

	@Override
	protected void initBase() {
		mHelper = new MySQliteOpenHelper(this);
		mContent_et = (EditText) findViewById(R.id.edt_description);
		mName_et = (EditText) findViewById(R.id.edt_username);
		mPhone_et = (EditText) findViewById(R.id.edt_user_phone);
		mSend_btn = (Button) findViewById(R.id.btn_send_feedback);
		mSend_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		case R.id.btn_send_feedback:
			if(isInputOk()){
				try {
					// versionCode is read again on each send; if the lookup throws, the exception
					// is only printed and mVersion keeps its previous value, which is null before
					// the first success.
					mVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				new SendFeedbackTask().execute();
			}
			break;
		}
	}

	/**
	 * Checks content, then name, then phone, each trimmed first, so "   " counts as blank. The
	 * first blank field shows its own toast and stops the check. The trimmed values stay in the
	 * fields the task later sends.
	 */
	private boolean isInputOk() {
		mContent = mContent_et.getText().toString().trim();
		if("".equals(mContent)){
			ModelUtils.showToast(this, R.string.content_not_null);
			return false;
		}
		
		mName = mName_et.getText().toString().trim();
		if("".equals(mName)){
			ModelUtils.showToast(this, R.string.contacts_name_not_null);
			return false;
		}
		
		mPhone = mPhone_et.getText().toString().trim();
		if("".equals(mPhone)){
			ModelUtils.showToast(this, R.string.contacts_phone_not_null);
			return false;
		}
		return true;
	}

	private class SendFeedbackTask extends AsyncTask<Object, Void, Void> {
		private HashMap<String, String> map;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled for the whole request so a second tap cannot start another send;
			// onPostExecute turns it back on in both outcomes.
			mSend_btn.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Object... params) {
			String username = mHelper.getUsername();
			String userid = mHelper.getUserid();
			map = new HashMap<String, String>();
			String result = WAPI.getFeedbackResult(username, userid, mContent, mName, mPhone, mVersion,
					android.os.Build.VERSION.RELEASE, Build.MANUFACTURER+" "+Build.MODEL);
			WAPI.parse_commentupload_result(result, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty server message counts as failure. Any other message is shown as-is and the
			// form is cleared for a new entry.
			String message = map.get("message").trim();
			if("".equals(message)){
				ModelUtils.showToast(FeedbackActivity.this, R.string.send_fail_);
			}else{
				ModelUtils.showToast(FeedbackActivity.this, message);
				mContent_et.setText("");
				mName_et.setText("");
				mPhone_et.setText("");
			}
			mSend_btn.setEnabled(true);
		}
	}

}

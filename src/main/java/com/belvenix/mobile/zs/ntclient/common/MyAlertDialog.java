/*
 * Builds a dialog body in code: a bold title, a gray message and a row of equal-width buttons made
 * from a comma-separated label string. It keeps the AlertDialog given to its constructor so each
 * button can pass that dialog to the listener and dismiss it.
 */
package com.belvenix.mobile.zs.ntclient.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 自定义提示框的内容: title, message and a row of buttons. It is set as the content view of the
 * AlertDialog it is built with; a button click calls the listener with the button's index (0 for
 * the first label given to setButtons) and then dismisses that dialog.
 */
public class MyAlertDialog extends LinearLayout implements View.OnClickListener {

	public interface OnMyAlertDialogButtonClickedListener {
		void onMyAlertDialogButtonClicked(View v, AlertDialog dialog, int which);
	}

	private AlertDialog mDialog;
	private TextView mTitle_tv;
	private TextView mMessage_tv;
	private LinearLayout mButtons_ll;
	private OnMyAlertDialogButtonClickedListener mListener;

	public MyAlertDialog(Context context, AlertDialog dialog) {
		super(context);
		mDialog = dialog;
		// 16dp in pixels, e.g. 32 at density 2; it sets the padding and a minimum width of 17
		// times that, which is 272dp.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setMinimumWidth(pad * 17);
		setPadding(pad, pad, pad, pad / 2);

		mTitle_tv = new TextView(context);
		mTitle_tv.setTextSize(18);
		mTitle_tv.setTextColor(Color.BLACK);
		mTitle_tv.setTypeface(Typeface.DEFAULT_BOLD);
		addView(mTitle_tv);

		mMessage_tv = new TextView(context);
		mMessage_tv.setTextSize(16);
		mMessage_tv.setTextColor(Color.DKGRAY);
		mMessage_tv.setPadding(0, pad, 0, pad);
		addView(mMessage_tv);

		mButtons_ll = new LinearLayout(context);
		addView(mButtons_ll);
	}

	public void setTitle(int resId) {
		mTitle_tv.setText(resId);
	}

	public void setMessage(int resId) {
		mMessage_tv.setText(resId);
	}

	public void setMessage(String message) {
		mMessage_tv.setText(message);
	}

	/** 按钮文字以逗号分隔, 第一个的序号为0 */
	public void setButtons(String buttons) {
		// "OK,Cancel" gives two buttons tagged 0 and 1; spaces around labels are kept, and calling
		// this again adds buttons after the existing ones.
		String[] names = buttons.split(",");
		for (int i = 0; i < names.length; i++) {
			Button btn = new Button(getContext());
			btn.setText(names[i]);
			// The index is stored as the tag and read back as an Integer in onClick.
			btn.setTag(i);
			btn.setOnClickListener(this);
			mButtons_ll.addView(btn, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnButtonClickedListener(OnMyAlertDialogButtonClickedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onMyAlertDialogButtonClicked(v, mDialog, (Integer) v.getTag());
		}
		// Runs even when no listener is set, so any button closes the dialog.
		mDialog.dismiss();
	}
}

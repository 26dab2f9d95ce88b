/*
 * Static helpers for common UI prompts. Each dialog method builds an AlertDialog and wraps it in a
 * MyAlertDialog that holds the title, message and buttons. It then shows the dialog, installs the
 * MyAlertDialog as its content view and returns it so the caller can keep or dismiss it. Button
 * labels are joined into one string with a comma, and clicks go to the supplied listener. The
 * remaining methods show short toasts or hand audio and video to a system viewer through
 * ACTION_VIEW intents.
 */
package com.belvenix.mobile.zs.ntclient.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;

/**
 *
 * 方法提取
 */

public class ModelUtils {

	/**
	 * 无网络提示
	 * @param context
	 * @param listener
	 * @return
	 */
	public static Dialog showNoNetDialog(Context context, MyAlertDialog.OnMyAlertDialogButtonClickedListener listener) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		MyAlertDialog myAlertDialog = new MyAlertDialog(context, alertDialog);

		myAlertDialog.setTitle(R.string.tips_);
		myAlertDialog.setMessage(R.string.no_net_make_sure_the_connect_success_);
		myAlertDialog.setButtons(context.getString(R.string.confirm));
		myAlertDialog.setOnButtonClickedListener(listener);
		// Back presses and outside touches do not cancel this dialog, unlike the other dialogs
		// here, which keep the default cancel behaviour.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		// show() comes before setContentView because an AlertDialog builds its window on first
		// show. Setting the view afterwards replaces the standard layout with the custom one.
		alertDialog.show();
		alertDialog.setContentView(myAlertDialog);

		return alertDialog;
	}

	/**
	 * 退出提示
	 * @param context
	 * @param listener
	 * @return
	 */
	public static Dialog showExitDialog(Context context, MyAlertDialog.OnMyAlertDialogButtonClickedListener listener) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		MyAlertDialog myAlertDialog = new MyAlertDialog(context, alertDialog);
		myAlertDialog.setTitle(R.string.tips_);
		// The message is the exit prompt, then the app name, then a question mark.
		myAlertDialog.setMessage(context.getString(R.string.sure_to_exit) + context.getString(R.string.app_name) + "?");
		// Two labels joined by a comma, confirm first and cancel second.
		myAlertDialog.setButtons(context.getString(R.string.confirm) + "," + context.getString(R.string.cancel));
		myAlertDialog.setOnButtonClickedListener(listener);
		alertDialog.show();
		alertDialog.setContentView(myAlertDialog);
		return alertDialog;
	}

	/**
	 * 下载提示
	 * @param context
	 * @param listener
	 * @return
	 */
	public static Dialog showDownDialog(Context context, MyAlertDialog.OnMyAlertDialogButtonClickedListener listener) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		MyAlertDialog myAlertDialog = new MyAlertDialog(context, alertDialog);

		myAlertDialog.setTitle(R.string.tips_);
		myAlertDialog.setMessage(R.string.current_need_down_whether_down_);
		myAlertDialog.setButtons(context.getString(R.string.confirm) + "," + context.getString(R.string.cancel));
		myAlertDialog.setOnButtonClickedListener(listener);
		alertDialog.show();
		alertDialog.setContentView(myAlertDialog);
		return alertDialog;
	}

	/**
	 * 播放音乐
	 * @param context
	 * @param filePath
	 */
	public static void playAudio(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file:/" + filePath);
		intent.setDataAndType(uri, "audio/*");
		// If no app handles the intent, startActivity throws ActivityNotFoundException, and it is
		// not caught here.
		context.startActivity(intent);
	}

	/**
	 * 拨打电话提示
	 * @param context
	 * @param listener
	 * @param url
	 * @return
	 */
	public static Dialog showTelephoneDialog(Context context, MyAlertDialog.OnMyAlertDialogButtonClickedListener listener, String url){
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		MyAlertDialog myAlertDialog = new MyAlertDialog(context, alertDialog);

		myAlertDialog.setTitle(R.string.tips_);
		myAlertDialog.setButtons(context.getString(R.string.confirm) + "," + context.getString(R.string.cancel));
		// Every "tel:" in url is removed, so "tel:12345" appears as 12345 followed by a question
		// mark. url must be non-null because replaceAll is called on it.
		myAlertDialog.setMessage(context.getString(R.string.weather_call) + url.replaceAll("tel:", "") + "?");
		myAlertDialog.setOnButtonClickedListener(listener);
		alertDialog.show();
		alertDialog.setContentView(myAlertDialog);
		return alertDialog;
	}

	/**
	 * 跳转到登录页提示 
	 * @param context
	 * @param listener
	 * @return
	 */
	public static Dialog showToLoginDialog(Context context, MyAlertDialog.OnMyAlertDialogButtonClickedListener listener) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		MyAlertDialog myAlertDialog = new MyAlertDialog(context, alertDialog);

		myAlertDialog.setTitle(R.string.tips_);
		myAlertDialog.setButtons(context.getString(R.string.confirm) + "," + context.getString(R.string.cancel));
		myAlertDialog.setMessage(context.getString(R.string.not_login_now_));
		myAlertDialog.setOnButtonClickedListener(listener);
		alertDialog.show();
		alertDialog.setContentView(myAlertDialog);
		return alertDialog;
	}

	/**
	 * 弹出提示
	 * @param context
	 * @param resId
	 */
	public static void showToast(Context context, int resId) {
		// This overload takes a string resource id; the one below takes literal text.
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 无网络提示
	 * @param context
	 */
	public static void showNoNetToast(Context context) {
		// Same message as showNoNetDialog, shown as a short toast instead of a blocking dialog.
		Toast.makeText(context, R.string.no_net_make_sure_the_connect_success_, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 列表直接播放
	 * @param context
	 * @param url
	 */
	public static void playVideoBySysPlayer(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		context.startActivity(intent);
	}
}

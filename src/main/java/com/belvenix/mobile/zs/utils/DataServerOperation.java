/*
 * Sends account requests as URL-encoded form bodies through WAPI.postParamDes, one endpoint path
 * per action, and turns each JSON reply into a UserInfo. Login, Regist and Reset return that
 * object directly, while sendEmail turns its ErrorCode into an int. Failures do not throw to the
 * caller: post starts from a preset failure result and overwrites it only once the reply parses.
 */
package com.belvenix.mobile.zs.utils;

import com.belvenix.mobile.zs.common.UserInfo;
import com.belvenix.mobile.zs.ntclient.model.WAPI;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 手机号或邮箱账户的服务器操作。每个接口返回 {"ErrorCode":"0","ErrorMessage":"...","UID":"7"}，
 * ErrorCode "0" 表示成功。
 */
public class DataServerOperation {

	private static final String SERVER = "http://api.example/?json=user/";

	public static UserInfo Login(String username, String password) {
		return post("login", "username=" + encode(username) + "&password=" + encode(password));
	}

	public static UserInfo Regist(String username, String password) {
		return post("register", "username=" + encode(username) + "&password=" + encode(password));
	}

	/** 给邮箱发送重置密码的邮件 */
	public static UserInfo Reset(String username) {
		return post("reset", "username=" + encode(username));
	}

	/** 给刚注册的邮箱用户发确认邮件，返回 ErrorCode，0 为成功 */
	public static int sendEmail(String uid) {
		try {
			// A non-numeric ErrorCode, such as an empty value, becomes -1, and a transport failure
			// already arrives here as "-1".
			return Integer.parseInt(post("send_email", "uid=" + encode(uid)).ErrorCode);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** 请求失败或返回无法解析时 ErrorCode 为 "-1" */
	private static UserInfo post(String action, String input) {
		UserInfo info = new UserInfo();
		info.ErrorCode = "-1";
		info.ErrorMseeage = "网络连接失败，请稍后再试";
		info.UID = "";
		try {
			JSONObject o = new JSONObject(WAPI.postParamDes(SERVER + action, input));
			// A missing ErrorCode falls back to "-1", but message and UID fall back to empty
			// strings, which replaces the preset network-failure message.
			info.ErrorCode = o.optString("ErrorCode", "-1");
			info.ErrorMseeage = o.optString("ErrorMessage");
			info.UID = o.optString("UID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	private static String encode(String value) {
		try {
			// The value must not be null. Spaces become + and @ becomes %40, so "a b@c" is sent as
			// a+b%40c.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this only rewraps the checked exception.
			throw new IllegalStateException(e);
		}
	}
}

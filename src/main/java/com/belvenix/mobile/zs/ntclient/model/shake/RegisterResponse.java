/*
 * Plain holder for the SMS code reply, carrying only a status and a message.
 */
package com.belvenix.mobile.zs.ntclient.model.shake;

/**
 * 短信验证码接口的返回：status 为空串表示成功
 */
public class RegisterResponse {
	public String status;
	public String message;
}

/*
 * Plain holder for the phone registration reply; its fields are null until filled.
 */
package com.belvenix.mobile.zs.ntclient.model.shake;

/**
 * 手机验证注册接口的返回：status 为空串表示成功，shakeuid 为手机账户编号
 */
public class RegistSuccessResponse {
	public String status;
	public String message;
	public String shakeuid;
}

/*
 * Plain holder for the picture check-code reply; all fields stay null until filled.
 */
package com.belvenix.mobile.zs.ntclient.model.shake;

/**
 * 图形验证码接口的返回：status 为空串表示成功，code 为验证码，codeurl 为验证码图片
 */
public class CheckCodeResponse {
	public String status;
	public String message;
	public String code;
	public String codeurl;
}

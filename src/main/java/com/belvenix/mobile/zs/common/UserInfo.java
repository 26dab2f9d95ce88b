package com.belvenix.mobile.zs.common;

/**
 * 账户服务的返回结果：ErrorCode "0" 表示成功，否则 ErrorMseeage 是提示信息；UID 是用户编号。
 */
public class UserInfo {
	public String ErrorCode;
	public String ErrorMseeage;
	public String UID;
}

/*
 * Serializable vote with its options. The option list starts empty, not null, so callers can add
 * to it straight away, and text fields default to empty strings.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一个投票及其选项。expiration "1" 表示已过期；visible 为 1 时公开票数；
 * votecount 是当前用户已投的票数；total 是总票数。
 */
public class VoteInfo implements Serializable {
	public int id;
	public boolean isLogin;
	public String title = "";
	public String content = "";
	public String attachment = "";
	public int maxchoices;
	public String expiration = "";
	public int visible;
	public int votecount;
	public int total;
	public ArrayList<Option> list = new ArrayList<Option>();

	/**
	 * 投票的一个选项，votes 为票数
	 */
	public static class Option implements Serializable {
		public String polloptionid = "";
		public String polloption = "";
		/**
		 * Held as a string, so it must be parsed before any arithmetic.
		 */
		public String votes = "0";
		public String imageUrl = "";
		/**
		 * Unlike the other fields it is private and reachable only through isChecked and
		 * setChecked; it starts false.
		 */
		private boolean checked;

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
}

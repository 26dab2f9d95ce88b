/*
 * Serializable bean for one user report: its text, the contributor's contact details, its
 * attachments and an upload-state flag. Because it and its FileItem list are Serializable, the
 * tests read it back from the local database and pass it whole to AddFileActivity with isNew
 * false. Every field is null (id zero) until its setter fills it.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一条投稿（存于本地数据库，作为 "uploadInfo" 放进 Intent）。updatestate "1" 表示已上传
 */
public class UploadInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	private String description;
	private String userName;
	private String userPhone;
	/**
	 * The getter returns this same list object, so a caller's changes to it show up here.
	 */
	private ArrayList<FileItem> files;
	/**
	 * A string flag. The tests expect "0" for a report that is stored but not sent, and "1" after
	 * a successful upload.
	 */
	private String updatestate;
	private String datetime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public ArrayList<FileItem> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileItem> files) {
		this.files = files;
	}

	public String getUpdatestate() {
		return updatestate;
	}

	public void setUpdatestate(String updatestate) {
		this.updatestate = updatestate;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
}

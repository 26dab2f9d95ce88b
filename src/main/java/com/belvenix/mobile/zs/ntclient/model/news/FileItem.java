/*
 * Serializable description of one attachment. It is kept as a list inside UploadInfo, so a whole
 * report, attachments included, can travel in an Intent. All three fields are strings and stay
 * null until their setters fill them.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

import java.io.Serializable;

/**
 * 投稿里的一个附件。filetype: "1" 视频, "2" 音频, "3" 图片；thumbname 为缩略图路径
 */
public class FileItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String filename;
	private String filetype;
	private String thumbname;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getThumbname() {
		return thumbname;
	}

	public void setThumbname(String thumbname) {
		this.thumbname = thumbname;
	}
}

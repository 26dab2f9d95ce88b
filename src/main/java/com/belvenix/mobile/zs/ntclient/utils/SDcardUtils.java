/*
 * Fixed directory paths on external storage, plus a mount check. Every path is built once, when
 * the class loads, from the storage root and the client folder, so a storage root that changes
 * later is not picked up.
 */
package com.belvenix.mobile.zs.ntclient.utils;

import android.os.Environment;

/**
 * 客户端在外部存储上的目录，路径都以"/"结尾，使用者直接在后面拼文件名，写入前自行创建目录。
 */
public class SDcardUtils {
	/** 客户端根目录 */
	public static final String CLIENT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/dswz/";
	/** 大图缓存 */
	public static final String CACHE_IAMGE = CLIENT_PATH + "cache/image/";
	/** 小图缓存 */
	public static final String CACHE_SMALL_IMAGE = CLIENT_PATH + "cache/simage/";
	/** 下载的安装包 */
	public static final String DOWN_APP = CLIENT_PATH + "download/";
	/** 待上传的图片、缩略图和视频缩略图 */
	public static final String UPLOAD_IMAGES = CLIENT_PATH + "upload/images/";
	public static final String UPLOAD_SIMAGES = CLIENT_PATH + "upload/simages/";
	public static final String UPLOAD_VIDEOS = CLIENT_PATH + "upload/videos/";
	/** 用户保存的图片 */
	public static final String IMAGE_SAVE_PATH = CLIENT_PATH + "save/";

	/** SD卡是否已挂载 */
	public static boolean checkSdCardExists() {
		// Only an exact MEDIA_MOUNTED state counts, so storage mounted read-only is reported as
		// absent.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}

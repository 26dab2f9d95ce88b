/*
 * Small static helpers: an e-mail format check, plus loading, thumbnailing and saving bitmaps as
 * JPEG.
 */
package com.belvenix.mobile.zs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 常用方法
 */
public class MyUtils {
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** 邮箱格式验证 */
	public static boolean isEmail(String email) {
		// A null email throws when the matcher is built.
		return EMAIL.matcher(email).matches();
	}

	/** 以 JPEG 格式保存到 dir 目录下的 name 文件，目录不存在时创建；bitmap 为空（如取不到视频缩略图）时不保存 */
	public static void saveBitmap(Bitmap bitmap, String dir, String name) {
		if (bitmap == null) {
			return;
		}
		File fileDir = new File(dir);
		// The result of mkdirs is ignored; if the folder can't be made, opening the file fails and
		// the error is only logged.
		fileDir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(fileDir, name));
			// Quality 90 out of 100. An existing file with the same name is truncated and
			// overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			LogUtils.printError("MyUtils", "save bitmap failed: " + e);
		}
	}

	/** 居中裁剪缩放成 width x height 的缩略图，source 为空时返回空 */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		return ThumbnailUtils.extractThumbnail(source, width, height);
	}

	/** 读取本地图片文件，失败时返回空 */
	public static Bitmap loadBitmapFile(String path) {
		return BitmapFactory.decodeFile(path);
	}
}

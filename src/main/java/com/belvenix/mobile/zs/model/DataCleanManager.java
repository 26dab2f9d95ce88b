/*
 * Empties the app's internal and external cache folders and each given path, recursing through
 * subfolders while keeping the top folders.
 */
package com.belvenix.mobile.zs.model;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存：应用内部和外部的缓存目录以及给定目录里的文件，不动数据库和设置。
 */
public class DataCleanManager {

	public static void cleanApplicationData(Context context, String... filePaths) {
		deleteContents(context.getCacheDir());
		// getExternalCacheDir can return null when external storage is unavailable; deleteContents
		// then returns at once.
		deleteContents(context.getExternalCacheDir());
		for (String filePath : filePaths) {
			deleteContents(new File(filePath));
		}
	}

	/** 删除目录下的所有文件和子目录，目录本身保留 */
	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			// Children are removed before their folder, because File.delete fails on a non-empty
			// directory.
			file.delete();
		}
	}
}

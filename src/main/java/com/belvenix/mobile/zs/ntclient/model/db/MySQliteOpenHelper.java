/*
 * Keeps the app's local data in one SQLite database with four tables, all created in onCreate. The
 * user table is rewritten whole on each save, so after any save it holds that one user. Upload
 * reports live in one table and their files in another, linked by uploadid; inserting or updating
 * a report changes both tables inside one transaction. Collected items store the whole NewsInfo
 * serialized and are found by news id. Each method gets its database from SQLiteOpenHelper, which
 * opens it on first use.
 */
package com.belvenix.mobile.zs.ntclient.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvenix.mobile.zs.ntclient.model.news.FileItem;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.UploadInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库帮助类
 * Keeps the logged-in user (at most one row), the local reports with their files, and the
 * collected news and picture sets.
 */
public class MySQliteOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ntclient.db";
	/**
	 * onCreate runs only when no database file exists yet. Existing installs see table changes
	 * only through onUpgrade, which runs when this number is raised.
	 */
	private static final int DB_VERSION = 1;

	private static final String T_USER = "user";
	private static final String T_UPLOAD = "upload";
	private static final String T_UPLOAD_FILE = "upload_file";
	private static final String T_COLLECT = "collect";

	public MySQliteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key. The single-row rule comes only from saveUserInfo deleting every
		// row before it inserts.
		db.execSQL("CREATE TABLE " + T_USER + " (uid TEXT, username TEXT, password TEXT, mobile TEXT, shakeuid TEXT)");
		db.execSQL("CREATE TABLE " + T_UPLOAD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
				+ " username TEXT, userphone TEXT, updatestate TEXT, datetime TEXT)");
		db.execSQL("CREATE TABLE " + T_UPLOAD_FILE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uploadid INTEGER,"
				+ " filename TEXT, filetype TEXT, thumbname TEXT)");
		// The whole NewsInfo is kept serialized, so a collected item reopens with all it showed.
		db.execSQL("CREATE TABLE " + T_COLLECT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, newsid INTEGER,"
				+ " categorytype INTEGER, title TEXT, newsinfo BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/*************************************** 用户 ***************************************/

	/** Replaces the stored user. */
	public void saveUserInfo(String username, String password, String uid, String mobile, String shakeuid) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting every row before the insert is what keeps at most one user stored.
		db.delete(T_USER, null, null);
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("username", username);
		cv.put("password", password);
		cv.put("mobile", mobile);
		cv.put("shakeuid", shakeuid);
		db.insert(T_USER, null, cv);
	}

	public void deleteUserInfo() {
		getWritableDatabase().delete(T_USER, null, null);
	}

	/** @return the stored username, "" when no user is logged in */
	public String getUsername() {
		return getUserColumn("username");
	}

	public String getUserid() {
		return getUserColumn("uid");
	}

	public String getPassword() {
		return getUserColumn("password");
	}

	private String getUserColumn(String column) {
		// With no selection, the query returns the first row, which is the saved user. No row, or
		// a null column, reads as "" below.
		Cursor c = getReadableDatabase().query(T_USER, new String[] { column }, null, null, null, null, null);
		String value = null;
		if (c.moveToFirst()) {
			value = c.getString(0);
		}
		c.close();
		return value == null ? "" : value;
	}

	/*************************************** 投稿 ***************************************/

	/** Stores a new report with its files and gives it the new row id. */
	public void insertUploadInfo(UploadInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The id must be set before insertFiles, because each file row stores it as uploadid.
			// db.insert returns a long, which is -1 on failure, and it is cast to int here.
			info.setId((int) db.insert(T_UPLOAD, null, uploadValues(info)));
			insertFiles(db, info);
			// Without this call, endTransaction rolls everything back. An exception while
			// inserting files therefore also undoes the report row.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateUploadInfo(UploadInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(info.getId()) };
		db.beginTransaction();
		try {
			db.update(T_UPLOAD, uploadValues(info), "_id = ?", args);
			// Files are replaced as a whole: every old row for this report is deleted and the
			// current list is inserted again. A file removed from info disappears, and the file
			// rows get new _id values.
			db.delete(T_UPLOAD_FILE, "uploadid = ?", args);
			insertFiles(db, info);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteUplaodInfo(UploadInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(info.getId()) };
		// Both deletes match on the same id, file rows by uploadid and the report by _id.
		db.delete(T_UPLOAD_FILE, "uploadid = ?", args);
		db.delete(T_UPLOAD, "_id = ?", args);
	}

	/** Adds the stored reports, newest first, with their files to the list. */
	public void getMyUploadInfo(List<UploadInfo> list) {
		SQLiteDatabase db = getReadableDatabase();
		// Ordering by _id DESC gives newest first, because AUTOINCREMENT ids only grow. getFiles
		// runs its own query on the same database while this cursor is open.
		Cursor c = db.query(T_UPLOAD, new String[] { "_id", "title", "description", "username", "userphone",
				"updatestate", "datetime" }, null, null, null, null, "_id DESC");
		while (c.moveToNext()) {
			UploadInfo info = new UploadInfo();
			info.setId(c.getInt(0));
			info.setTitle(c.getString(1));
			info.setDescription(c.getString(2));
			info.setUserName(c.getString(3));
			info.setUserPhone(c.getString(4));
			info.setUpdatestate(c.getString(5));
			info.setDatetime(c.getString(6));
			info.setFiles(getFiles(db, c.getInt(0)));
			list.add(info);
		}
		c.close();
	}

	private ContentValues uploadValues(UploadInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("title", info.getTitle());
		cv.put("description", info.getDescription());
		cv.put("username", info.getUserName());
		cv.put("userphone", info.getUserPhone());
		cv.put("updatestate", info.getUpdatestate());
		cv.put("datetime", info.getDatetime());
		return cv;
	}

	private void insertFiles(SQLiteDatabase db, UploadInfo info) {
		if (info.getFiles() == null) {
			return;
		}
		for (FileItem fi : info.getFiles()) {
			ContentValues cv = new ContentValues();
			cv.put("uploadid", info.getId());
			cv.put("filename", fi.getFilename());
			cv.put("filetype", fi.getFiletype());
			cv.put("thumbname", fi.getThumbname());
			db.insert(T_UPLOAD_FILE, null, cv);
		}
	}

	private ArrayList<FileItem> getFiles(SQLiteDatabase db, int uploadid) {
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		Cursor c = db.query(T_UPLOAD_FILE, new String[] { "filename", "filetype", "thumbname" }, "uploadid = ?",
				new String[] { String.valueOf(uploadid) }, null, null, "_id");
		while (c.moveToNext()) {
			FileItem fi = new FileItem();
			fi.setFilename(c.getString(0));
			fi.setFiletype(c.getString(1));
			fi.setThumbname(c.getString(2));
			files.add(fi);
		}
		c.close();
		return files;
	}

	/*************************************** 收藏 ***************************************/

	/**
	 * @param categoryType the collected item's kind as CollectActivity reads it (0 news, 3 picture
	 *            set)
	 */
	public void insertCollect(NewsInfo ni, int categoryType) {
		ContentValues cv = new ContentValues();
		// newsid is not unique, so collecting the same item twice makes two rows. deleteCollect
		// then removes all of them, and queryIsCollect is true while any remain.
		cv.put("newsid", ni.id);
		cv.put("categorytype", categoryType);
		cv.put("title", ni.title);
		// ObjectOutputStream throws NotSerializableException unless NewsInfo and every object it
		// holds are Serializable; that exception surfaces here as a RuntimeException.
		cv.put("newsinfo", toBytes(ni));
		getWritableDatabase().insert(T_COLLECT, null, cv);
	}

	public void deleteCollect(NewsInfo ni) {
		getWritableDatabase().delete(T_COLLECT, "newsid = ?", new String[] { String.valueOf(ni.id) });
	}

	public boolean queryIsCollect(NewsInfo ni) {
		Cursor c = getReadableDatabase().query(T_COLLECT, new String[] { "_id" }, "newsid = ?",
				new String[] { String.valueOf(ni.id) }, null, null, null);
		boolean collected = c.getCount() > 0;
		c.close();
		return collected;
	}

	/** Adds the collected items, newest first, to the list. */
	public void getCollectList(List<NewsInfo> list) {
		Cursor c = getReadableDatabase().query(T_COLLECT, new String[] { "categorytype", "newsinfo" }, null, null,
				null, null, "_id DESC");
		while (c.moveToNext()) {
			NewsInfo ni = fromBytes(c.getBlob(1));
			// The stored column overrides the deserialized field, so the kind passed to
			// insertCollect wins.
			ni.categoryType = c.getInt(0);
			list.add(ni);
		}
		c.close();
	}

	private static byte[] toBytes(NewsInfo ni) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(ni);
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A blob that no longer deserializes, for example after an incompatible change to NewsInfo,
	 * throws a RuntimeException. That exception ends getCollectList partway through.
	 */
	private static NewsInfo fromBytes(byte[] bytes) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return (NewsInfo) ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

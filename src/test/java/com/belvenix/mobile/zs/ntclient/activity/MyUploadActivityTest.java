/*
 * Checks the screen that lists the user's stored upload reports. The store helper writes a picture
 * and its thumbnail to the upload folders and saves a report pointing at them. The test then
 * checks that rows show title, time, state and thumbnail, and that tapping a row edits it. The
 * title button starts a new report, and the context menu deletes one from the database. A second
 * test shows the upload button refuses to work without mounted external storage.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.FileItem;
import com.belvenix.mobile.zs.ntclient.model.news.UploadInfo;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;
import com.belvenix.mobile.zs.utils.MyUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

public class MyUploadActivityTest extends AppTestCase {

	/** A stored report with one picture (file and thumbnail written) or one audio file. */
	static UploadInfo store(String title, String state, String type) {
		// A nanoTime-based name keeps the files of reports stored in one test from overwriting
		// each other.
		String name = System.nanoTime() + ".jpg";
		// The full picture and its thumbnail share one file name but sit under two different
		// folders.
		MyUtils.saveBitmap(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888), SDcardUtils.UPLOAD_IMAGES, name);
		MyUtils.saveBitmap(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888), SDcardUtils.UPLOAD_SIMAGES, name);
		FileItem f = new FileItem();
		f.setFilename(SDcardUtils.UPLOAD_IMAGES + name);
		f.setFiletype(type);
		f.setThumbname(SDcardUtils.UPLOAD_SIMAGES + name);
		UploadInfo u = new UploadInfo();
		u.setTitle(title);
		u.setDescription("路口积水");
		u.setUserName("张三");
		u.setUserPhone("13800138000");
		u.setUpdatestate(state);
		// The time is kept as a string and shown exactly as given, as the tv_publishtime check
		// below expects.
		u.setDatetime("1714550400000");
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		files.add(f);
		u.setFiles(files);
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).insertUploadInfo(u);
		return u;
	}

	private static String text(ListView lv, int row, int id) {
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void listsOpensAndDeletesReports() throws Exception {
		// Storage must read as mounted for the upload button to open AddFileActivity. Without it,
		// the button shows the need_SDCard toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Type "3" makes a picture row with a thumbnail from the file, and type "2" an audio row
		// with a fixed icon. The states "1" and "0" must produce different state text.
		UploadInfo pic = store("积水", "1", "3");
		store("录音爆料", "0", "2");
		MyUploadActivity a = open(MyUploadActivity.class);
		final ListView lv = (ListView) a.findViewById(R.id.lv_content_myupload);
		until(() -> lv.getChildCount() == 2);

		// newest first: the audio report, then the uploaded picture report
		assertEquals("录音爆料", text(lv, 0, R.id.tv_title));
		assertEquals("积水", text(lv, 1, R.id.tv_title));
		assertEquals("1714550400000", text(lv, 1, R.id.tv_publishtime));
		assertNotEquals(text(lv, 0, R.id.tv_uploadstate), text(lv, 1, R.id.tv_uploadstate));
		ImageView thumb = (ImageView) lv.getChildAt(1).findViewById(R.id.iv_thumb);
		// The thumbnail bitmap must have been decoded from the stored thumbnail path, not from the
		// full picture.
		assertEquals(pic.getFiles().get(0).getThumbname(),
				shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromPath());
		ImageView audio = (ImageView) lv.getChildAt(0).findViewById(R.id.iv_thumb);
		assertEquals(R.drawable.bl_item_audio, shadowOf(audio.getDrawable()).getCreatedFromResId());

		shadowOf(lv).performItemClick(1);
		Intent i = nextStarted();
		assertEquals(AddFileActivity.class.getName(), i.getComponent().getClassName());
		// The default passed is true, so this only passes if the extra is present and false.
		assertFalse(i.getBooleanExtra("isNew", true));
		assertEquals("积水", ((UploadInfo) i.getSerializableExtra("uploadInfo")).getTitle());

		a.findViewById(R.id.btn_upload_title).performClick();
		i = nextStarted();
		assertEquals(AddFileActivity.class.getName(), i.getComponent().getClassName());
		// The title button starts a new report, with isNew true.
		assertTrue(i.getBooleanExtra("isNew", false));

		// context menu on the first row: delete
		lv.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> lv.getChildCount() == 1);
		assertEquals("积水", text(lv, 0, R.id.tv_title));
		ArrayList<UploadInfo> stored = new ArrayList<UploadInfo>();
		new MySQliteOpenHelper(a).getMyUploadInfo(stored);
		assertEquals(1, stored.size());
		// The picture report is the one left, matched by its database id.
		assertEquals(pic.getId(), stored.get(0).getId());
	}

	@Test
	public void uploadWithoutSdCardToasts() {
		// The storage state is never set to mounted in this test, so the button toasts and starts
		// nothing.
		MyUploadActivity a = open(MyUploadActivity.class);
		a.findViewById(R.id.btn_upload_title).performClick();
		assertEquals(a.getString(R.string.need_SDCard), toast());
		assertNull(nextStarted());
	}
}

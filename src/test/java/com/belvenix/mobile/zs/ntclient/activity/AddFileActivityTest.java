/*
 * Exercises the report screen against the stub server with simulated external storage. The tests
 * cover the order of input checks; adding attachments from the camera, the photo picker, a video
 * and the recorder; deleting one; saving locally; uploading with progress; cancelling an upload;
 * and reopening a sent report read-only. Helpers fill the form, press a popup button and answer
 * the intent it started, then read results back from the local database, the server's received
 * uploads and the shown progress dialog.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.FileItem;
import com.belvenix.mobile.zs.ntclient.model.news.UploadInfo;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class AddFileActivityTest extends AppTestCase {

	@Before
	public void mount() {
		// Each test starts with storage mounted, because the screen refuses to upload without it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void fill(AddFileActivity a, String... texts) {
		// In the same order as the screen's checks, so filling the first i texts leaves field i as
		// the first empty one.
		int[] ids = { R.id.edt_title, R.id.edt_description, R.id.edt_username, R.id.edt_user_phone };
		for (int i = 0; i < texts.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(texts[i]);
		}
	}

	private static Gallery gallery(AddFileActivity a) {
		return (Gallery) a.findViewById(R.id.gallery);
	}

	private static FileItem file(AddFileActivity a, int i) {
		// Indices follow the order files were added, shifted down by any deletions.
		return (FileItem) gallery(a).getAdapter().getItem(i);
	}

	/** The popup's button, then the started intent answered with the given result. */
	private static void pick(AddFileActivity a, View popup, int button, Intent result) {
		// The button starts an activity. Its intent is taken from the start queue and answered
		// with RESULT_OK and the given data, as a picker would reply.
		popup.findViewById(button).performClick();
		shadowOf(a).receiveResult(nextStarted(), Activity.RESULT_OK, result);
	}

	private static void cameraPhoto(AddFileActivity a) {
		a.findViewById(R.id.btn_ugc_photo).performClick();
		// The camera reply carries a 640x480 bitmap in the "data" extra; the test later expects a
		// saved file and thumbnail for it.
		pick(a, a.picWindow.getContentView(), R.id.btn_take_photo,
				new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void checksRunInOrder() {
		AddFileActivity a = open(AddFileActivity.class);
		String[] texts = { "积水", "路口积水", "张三", "13800138000" };
		int[] toasts = { R.string.title_not_null, R.string.content_not_null, R.string.contacts_name_not_null,
				R.string.contacts_phone_not_null, R.string.file_not_null };
		View upload = a.findViewById(R.id.btn_upload_title);
		// With storage removed, the storage toast comes before any field check, even on an empty
		// form.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		upload.performClick();
		assertEquals(a.getString(R.string.need_SDCard), toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// i runs from 0 to 4: with i texts filled, check i fails. At 4 every field is set but
		// nothing is attached, so the file toast shows.
		for (int i = 0; i <= texts.length; i++) {
			fill(a, Arrays.copyOf(texts, i));
			upload.performClick();
			assertEquals(a.getString(toasts[i]), toast());
		}
		// Only the title changes. The length toast beats the missing-file toast, so title length
		// is checked before attachments, and the upload popup is never created.
		fill(a, new String(new char[257]).replace('\0', '长'));
		upload.performClick();
		assertEquals(a.getString(R.string.title_length_out), toast());
		assertTrue(a.uploadWindow == null);
	}

	@Test
	public void filesFromCameraGalleryVideoAndRecorder() throws Exception {
		AddFileActivity a = open(AddFileActivity.class);
		cameraPhoto(a);

		Uri picked = Uri.parse("content://media/external/images/media/3");
		// Registers a 64-byte stream to be read when the screen opens the picked URI.
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[64]));
		a.findViewById(R.id.btn_ugc_photo).performClick();
		pick(a, a.picWindow.getContentView(), R.id.btn_pick_photo, new Intent().setData(picked));

		// The video must exist and have size, duration and a frame at time 0, since the test
		// expects a thumbnail for it.
		final String video = SDcardUtils.CLIENT_PATH + "v.mp4";
		new FileOutputStream(video).close();
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		// Any query to the media authority returns one row whose DATA column is the video path,
		// which is how the video URI resolves to a file.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri u, String[] p, String s, String[] sa, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { video });
				return c;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] sa) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
		});
		a.findViewById(R.id.btn_ugc_video).performClick();
		pick(a, a.videoWindow.getContentView(), R.id.btn_take_video,
				new Intent().setData(Uri.parse("content://media/external/video/media/7")));

		// Runs the recorder on its own: start then stop gives RESULT_OK with a path under
		// upload/audios/.
		RecordActivity r = open(RecordActivity.class);
		r.findViewById(R.id.btn_start_record).performClick();
		r.findViewById(R.id.btn_stop_record).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		String audio = shadowOf(r).getResultIntent().getStringExtra("audioname");
		assertTrue(audio, audio.startsWith(SDcardUtils.CLIENT_PATH + "upload/audios/"));
		a.findViewById(R.id.btn_ugc_audio).performClick();
		assertEquals(RecordActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The recorder's result is delivered by hand, because the recorder above is a separate
		// instance from the one the button started.
		shadowOf(a).receiveResult(new Intent(a, RecordActivity.class), Activity.RESULT_OK, shadowOf(r).getResultIntent());

		// Four items in the order added. Only the first three have their type, file and thumbnail
		// checked; the audio entry is checked by path alone.
		assertEquals(4, gallery(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_files).getVisibility());
		String[] types = { "3", "3", "1", "2" };
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], file(a, i).getFiletype());
			assertTrue(new File(file(a, i).getFilename()).exists());
			assertTrue(new File(file(a, i).getThumbname()).exists());
		}
		assertEquals(video, file(a, 2).getFilename());
		assertEquals(audio, file(a, 3).getFilename());

		// Deleting row 0 shifts the rest down, so the old second entry becomes index 0.
		FileItem second = file(a, 1);
		gallery(a).getAdapter().getView(0, null, gallery(a)).findViewById(R.id.btn_delete).performClick();
		assertEquals(3, gallery(a).getAdapter().getCount());
		assertEquals(second, file(a, 0));
	}

	/**
	 * Returns the first stored report with an equal title, or null if there is none.
	 */
	static UploadInfo stored(String title) {
		ArrayList<UploadInfo> list = new ArrayList<UploadInfo>();
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).getMyUploadInfo(list);
		for (UploadInfo u : list) {
			if (title.equals(u.getTitle())) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Returns the first upload whose text field key equals value. A null result is how the cancel
	 * test shows that nothing arrived.
	 */
	static StubServer.Upload received(List<StubServer.Upload> list, String key, String value) {
		for (StubServer.Upload u : list) {
			if (value.equals(u.fields.get(key))) {
				return u;
			}
		}
		return null;
	}

	/**
	 * The first ProgressDialog among all dialogs shown so far.
	 */
	static ProgressDialog progress() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				return (ProgressDialog) d;
			}
		}
		return null;
	}

	/** Cancel on the progress dialog stops the upload: the server gets no report, the report stays unsent. */
	@Test
	public void cancelStopsTheUpload() throws Exception {
		// A stored user is needed before uploading now; the username that is sent comes from it.
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).saveUserInfo("tester", "123456", "1", "13800138000", "s1");
		AddFileActivity a = open(AddFileActivity.class);
		fill(a, "取消稿", "路灯不亮", "王五", "13700137000");
		cameraPhoto(a);
		a.findViewById(R.id.btn_upload_title).performClick();
		a.uploadWindow.getContentView().findViewById(R.id.btn_uploadnow).performClick();
		// The progress dialog's positive button cancels the upload.
		progress().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted work, then waits 1.5 s so an upload still running would have time to reach
		// the server before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		assertNull(received(server.uploads(), "subject", "取消稿"));
		// A cancelled report stays stored with state "0", just like one saved locally.
		assertEquals("0", stored("取消稿").getUpdatestate());
	}

	@Test
	public void saveLocallyAndUploadNow() throws Exception {
		AddFileActivity a = open(AddFileActivity.class);
		fill(a, "本地稿", "路口积水", "张三", "13800138000");
		cameraPhoto(a);
		a.findViewById(R.id.btn_upload_title).performClick();
		// Saving locally finishes the screen and stores the report with state "0" and its one
		// photo.
		a.uploadWindow.getContentView().findViewById(R.id.btn_savelocal).performClick();
		assertTrue(a.isFinishing());
		assertEquals("0", stored("本地稿").getUpdatestate());
		assertEquals(1, stored("本地稿").getFiles().size());

		// Uploading now needs a logged-in user, so one is stored before the second screen opens.
		new MySQliteOpenHelper(a).saveUserInfo("tester", "123456", "1", "13800138000", "s1");
		a = open(AddFileActivity.class);
		fill(a, "马上传", "井盖丢失", "李四", "13900139000");
		cameraPhoto(a);
		// The path is kept so the size of the received file can be compared with the saved photo.
		File photo = new File(file(a, 0).getFilename());
		a.findViewById(R.id.btn_upload_title).performClick();
		a.uploadWindow.getContentView().findViewById(R.id.btn_uploadnow).performClick();
		// Waits for the row to change to "1", which the screen writes after a successful upload.
		until(() -> "1".equals(stored("马上传").getUpdatestate()));
		StubServer.Upload up = received(server.uploads(), "subject", "马上传");
		assertEquals("井盖丢失", up.fields.get("message"));
		assertEquals("李四", up.fields.get("linkuser"));
		assertEquals("13900139000", up.fields.get("linkmethod"));
		assertEquals("tester", up.fields.get("username"));
		// Photos go out under the multipart name image[], with exactly as many bytes as the saved
		// file.
		assertEquals("image[]", up.files.get(0).name);
		assertEquals(photo.length(), up.files.get(0).data.length);
		// The progress dialog is left at 100 once the upload completes.
		assertEquals(100, progress().getProgress());
		assertEquals("提交成功，感谢您的爆料", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Reopening with isNew false and the stored report shows it read-only: the fields are
		// filled and disabled, and the upload button and add-file bar are hidden.
		a = open(AddFileActivity.class, new Intent().putExtra("isNew", false).putExtra("uploadInfo", stored("马上传")));
		assertEquals("马上传", ((EditText) a.findViewById(R.id.edt_title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.btn_upload_title).getVisibility());
		assertFalse(a.findViewById(R.id.edt_title).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.ll_ugc_addfile).getVisibility());
	}
}

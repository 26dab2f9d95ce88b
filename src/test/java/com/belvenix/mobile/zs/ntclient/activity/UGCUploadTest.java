/*
 * Stores a report through MyUploadActivityTest, opens it in AddFileActivity, and uploads it with
 * UGCUpload. It then checks the package the stub server received and the report's stored update
 * state. A success sets the state to "1", fills the progress dialog to 100 and closes it, and
 * shows the upload_done dialog. A refused package leaves the state "0" and only closes the
 * progress.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.UGCUpload;
import com.belvenix.mobile.zs.ntclient.model.news.UploadInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubserver.StubServer;

/** UGCUpload sends a stored report over the UGC socket; AddFileActivity's handler shows the progress and marks it. */
public class UGCUploadTest extends AppTestCase {

	/** Opens the stored report u and uploads it. */
	private static AddFileActivity send(UploadInfo u) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AddFileActivity a = open(AddFileActivity.class, new Intent().putExtra("isNew", false).putExtra("uploadInfo", u));
		// The activity is passed to doupload, and the package's username field comes out as
		// tester.
		new UGCUpload(u, 1, "tester").doupload(a);
		return a;
	}

	@Test
	public void ugcUploadSendsThePackageAndMarksTheReport() throws Exception {
		UploadInfo u = MyUploadActivityTest.store("UGC稿", "0", "3");
		AddFileActivity a = send(u);
		until(() -> "1".equals(AddFileActivityTest.stored("UGC稿").getUpdatestate()));
		StubServer.Upload got = AddFileActivityTest.received(server.ugcPackages(), "title", "UGC稿");
		assertEquals("路口积水", got.fields.get("content"));
		assertEquals("tester", got.fields.get("username"));
		assertEquals("张三", got.fields.get("contact"));
		assertEquals("13800138000", got.fields.get("phone"));
		// The file entry keeps the full local path, and its byte count equals the file's size.
		File f = new File(u.getFiles().get(0).getFilename());
		assertEquals(f.getPath(), got.files.get(0).filename);
		assertEquals(f.length(), got.files.get(0).data.length);
		assertEquals(100, AddFileActivityTest.progress().getProgress());
		assertFalse(AddFileActivityTest.progress().isShowing());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.upload_done), shadowOf(done).getMessage().toString());
	}

	@Test
	public void aRefusedPackageEndsTheUploadUnmarked() throws Exception {
		UploadInfo u = MyUploadActivityTest.store("无附件", "0", "3");
		// With its attachments removed, the package is refused.
		u.getFiles().clear();
		send(u);
		// The test waits for the progress dialog to close, since a refusal leaves no change in
		// stored state to wait for.
		until(() -> !AddFileActivityTest.progress().isShowing());
		assertEquals("0", AddFileActivityTest.stored("无附件").getUpdatestate());
	}

	@Test
	public void aBlankDescriptionIsLeftOutOfThePackage() throws Exception {
		UploadInfo u = MyUploadActivityTest.store("空描述", "0", "3");
		// A description of only spaces is dropped: the package then has no content field at all,
		// rather than an empty one.
		u.setDescription("  ");
		send(u);
		until(() -> "1".equals(AddFileActivityTest.stored("空描述").getUpdatestate()));
		assertNull(AddFileActivityTest.received(server.ugcPackages(), "title", "空描述").fields.get("content"));
	}
}

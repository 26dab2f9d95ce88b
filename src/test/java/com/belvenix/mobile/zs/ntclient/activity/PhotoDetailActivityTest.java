/*
 * Checks the picture pager: its "(n/total) " counter, opening from a news page's picture link,
 * saving a picture to the gallery folder, and the collect, share and comment buttons it shares
 * with the news page. Sets are read from the SETS feed through posts and passed in with with(set)
 * plus a position extra. The save tests mount fake external storage and register a null MediaStore
 * provider, so inserts are only recorded. The written file is then found either from the recorded
 * insert or by its expected name.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.NEWS;
import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.posts;
import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class PhotoDetailActivityTest extends AppTestCase {
	/**
	 * Tests read picture sets from this feed through posts and pick one by its index.
	 */
	static final String SETS = "http://portal.example:80/plugin.php?id=nantong_source:api_get_articles&fid=71&page=1";

	/**
	 * Opens the view at picture position and waits until the counter reads count. The counter is
	 * one-based and ends with a space, so position 2 of a four-picture set gives "(3/4) ".
	 */
	private static PhotoDetailActivity openAt(NewsInfo set, int position, String count) throws Exception {
		PhotoDetailActivity a = open(PhotoDetailActivity.class, with(set).putExtra("position", position));
		until(() -> count.equals(text(a, R.id.tv_count_photodetail)));
		return a;
	}

	private static String text(PhotoDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesThroughTheSetFromTheGivenPosition() throws Exception {
		NewsInfo set = posts(SETS).get(0);
		PhotoDetailActivity a = openAt(set, 2, "(3/4) ");
		ViewPager pager = a.findViewById(R.id.vp_content_photodetail);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(set.title, text(a, R.id.tv_title_photodetail));
		// Moving the pager updates the counter: item 3 of 4 reads "(4/4) ".
		pager.setCurrentItem(3);
		assertEquals("(4/4) ", text(a, R.id.tv_count_photodetail));
	}

	@Test
	public void openedFromADetailPageItLoadsTheArticlesPictures() throws Exception {
		NewsInfo ni = posts(NEWS + 1).get(0);
		// With no pictures on the NewsInfo, the two pictures counted below come from loading the
		// article's own pictures.
		ni.pictures = "";
		NewsDetailActivity d = open(NewsDetailActivity.class, with(ni));
		WebView wv = d.findViewById(R.id.wv_content_newsdetail);
		// The web view's client gets a viewpic: link as if a picture was tapped. Index 1 after the
		// colon opens on the second picture, hence "(2/2) ".
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "viewpic:1");
		Intent i = nextStarted();
		PhotoDetailActivity a = open(PhotoDetailActivity.class, i);
		until(() -> "(2/2) ".equals(text(a, R.id.tv_count_photodetail)));
		// Opened this way there is no set title, so the title bar shows the app name and the
		// collect button is INVISIBLE.
		assertEquals(a.getString(R.string.app_name), text(a, R.id.tv_title_title));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.bottom_btn_collect).getVisibility());
	}

	@Test
	public void saveWritesThePictureToTheGalleryFolderThenSaysItExists() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device's media store takes "_data" from this legacy app (target 19); Robolectric's fake
		// one refuses it, so the inserts are only recorded here.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		NewsInfo set = posts(SETS).get(1);
		PhotoDetailActivity a = openAt(set, 1, "(2/3) ");
		a.findViewById(R.id.bottom_btn_save).performClick();
		until(() -> a.getString(R.string.saved_ok).equals(toast()));
		// The saved path is the DATA column of the first recorded MediaStore insert.
		File saved = new File(shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues()
				.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(new File(SDcardUtils.IMAGE_SAVE_PATH), saved.getParentFile());
		assertTrue(saved.length() > 0);
		// Saving the same picture again finds the file already there and toasts has_exist.
		a.findViewById(R.id.bottom_btn_save).performClick();
		until(() -> a.getString(R.string.has_exist).equals(toast()));
	}

	/** Without the picture (no network) or a folder to write to, nothing is kept and the save fails. */
	@Test
	public void aSaveWithoutThePictureOrItsFolderFailsAndKeepsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		NewsInfo set = posts(SETS).get(4);
		// Emptying the image cache means the picture can only come from the network, which is
		// blocked next.
		File[] cached = new File(SDcardUtils.CACHE_IAMGE).listFiles();
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
		// Proxy port 1 refuses the download, so the first save has no picture and fails.
		System.setProperty("http.proxyPort", "1");
		PhotoDetailActivity a = openAt(set, 0, "(1/3) ");
		// Saved names are the set id followed by the picture index and ".png". For example, id 12
		// at index 0 gives "120.png".
		File saved = new File(SDcardUtils.IMAGE_SAVE_PATH, set.id + "0.png");
		a.findViewById(R.id.bottom_btn_save).performClick();
		until(() -> a.getString(R.string.saved_fail).equals(toast()));
		assertFalse(saved.exists());

		// The stub server is the proxy again, so the picture loads, and the second failure comes
		// only from the folder.
		server.useAsProxy();
		File folder = new File(SDcardUtils.IMAGE_SAVE_PATH), away = new File(folder.getPath() + ".away");
		folder.mkdirs();
		// The real folder is moved aside and a plain file takes its path. Both steps must succeed,
		// or the failure would not come from the folder.
		assertTrue(folder.renameTo(away) && folder.createNewFile());
		ShadowToast.reset();
		a.findViewById(R.id.bottom_btn_save).performClick();
		until(() -> a.getString(R.string.saved_fail).equals(toast()));
		// Undoes the swap so the third save writes into the real folder and succeeds.
		assertTrue(folder.delete() && away.renameTo(folder));

		ShadowToast.reset();
		a.findViewById(R.id.bottom_btn_save).performClick();
		until(() -> a.getString(R.string.saved_ok).equals(toast()));
		assertTrue(saved.length() > 0);
	}

	/** Picture 2 of one set and picture 1 of the next set (id + index alike) are two files. */
	@Test
	public void picturesOfTwoSetsAreSavedUnderTheirOwnNames() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		NewsInfo set = posts(SETS).get(2), next = posts(SETS).get(3);
		// With ids 12 and 13, indexes 1 and 0 both add up to 13, yet the names are "121.png" and
		// "130.png".
		assertEquals(set.id + 1, next.id);
		PhotoDetailActivity a = openAt(set, 1, "(2/3) ");
		a.findViewById(R.id.bottom_btn_save).performClick();
		until(() -> a.getString(R.string.saved_ok).equals(toast()));
		ShadowToast.reset();
		PhotoDetailActivity b = openAt(next, 0, "(1/3) ");
		b.findViewById(R.id.bottom_btn_save).performClick();
		until(() -> b.getString(R.string.saved_ok).equals(toast()));
		assertTrue(new File(SDcardUtils.IMAGE_SAVE_PATH, set.id + "1.png").length() > 0);
		assertTrue(new File(SDcardUtils.IMAGE_SAVE_PATH, next.id + "0.png").length() > 0);
	}

	@Test
	public void collectShareAndCommentWorkAsOnTheNewsPage() throws Exception {
		NewsInfo set = posts(SETS).get(1);
		PhotoDetailActivity a = openAt(set, 0, "(1/3) ");
		// Collecting stores the set in the local database as an information item, read back
		// through getCollectList.
		a.findViewById(R.id.bottom_btn_collect).performClick();
		assertEquals(a.getString(R.string.add_collect_success_), toast());
		ArrayList<NewsInfo> kept = new ArrayList<NewsInfo>();
		new MySQliteOpenHelper(a).getCollectList(kept);
		assertEquals(set.id, kept.get(0).id);
		assertEquals(CollectActivity.TYPE_INFORMATION, kept.get(0).categoryType);

		a.findViewById(R.id.bottom_btn_share).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_share_newsdetail).getVisibility());
		// SHARED holds the recorded shares. Clearing it makes entry 0 the share from this button.
		ShareSDK.SHARED.clear();
		ShadowToast.reset();
		a.findViewById(R.id.btn_share_qq).performClick();
		assertEquals("QQ", ShareSDK.SHARED.get(0).get("platform"));
		assertEquals(set.title, ShareSDK.SHARED.get(0).get("title"));
		// The share result comes as one toast, counted after the reset.
		until(() -> ShadowToast.shownToastCount() == 1);

		a.findViewById(R.id.bottom_btn_comment).performClick();
		assertEquals(CommentActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}

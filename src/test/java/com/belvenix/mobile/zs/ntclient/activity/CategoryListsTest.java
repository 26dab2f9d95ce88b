/*
 * Checks the category list screens against the test server: their paging, the rows they open, the
 * videos they play and their upload button. listPagesOpensAndPlays loads the first five rows and
 * pulls up until the end toast shows. It then pulls down to reload page 1, opens a row and plays a
 * thumbnail's video. It returns the activity so that uploadButtonFollowsTheLogin can reuse it. The
 * static helpers rows, text, opens and plays are also used by other tests in the package.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CategoryListsTest extends AppTestCase {

	/**
	 * The pull-to-refresh ListView wraps its adapter in a HeaderViewListAdapter, so the inner
	 * adapter is unwrapped to count and index data rows without the header.
	 */
	static ListAdapter rows(PullToRefreshListView lv) {
		return ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/**
	 * Builds a fresh row view for data index i, with no recycled view or parent, and reads one
	 * TextView out of it.
	 */
	static String text(ListAdapter rows, int i, int id) {
		return ((TextView) rows.getView(i, null, null).findViewById(id)).getText().toString();
	}

	/** Taps list position p (0 is the pull header) and returns the item handed to NewsDetailActivity. */
	static NewsInfo opens(PullToRefreshListView lv, int p) {
		lv.getRefreshableView().performItemClick(null, p, p);
		Intent i = nextStarted();
		assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
		return (NewsInfo) i.getSerializableExtra("newsInfo");
	}

	/** Taps the thumbnail of row i and returns the URL handed to the video player. */
	static String plays(ListAdapter rows, int i) {
		rows.getView(i, null, null).findViewById(R.id.iv_thumb).performClick();
		Intent play = nextStarted();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		return play.getDataString();
	}

	/** First page, pull-up pages to the end toast, pull-down back to page 1, a row opens, a video thumbnail plays. */
	private Activity listPagesOpensAndPlays(Class<? extends Activity> c, int total, String first, int video) throws Exception {
		Activity a = open(c);
		PullToRefreshListView lv = a.findViewById(R.id.lv_content_uploadlist);
		ListAdapter rows = rows(lv);
		// Five rows is the page size that every screen here shows on its first load.
		until(() -> rows.getCount() == 5);
		assertEquals(first, text(rows, 0, R.id.tv_title));
		// Each pull-up must add one page of at most five rows. With total 11, the loop waits for
		// 10 and then 11 and stops at n 20. With total 6, it waits for 6 only.
		for (int n = 10; n < total + 5; n += 5) {
			int want = Math.min(n, total);
			pull(lv, true);
			until(() -> rows.getCount() == want);
		}
		// One more pull past the last page brings no rows and shows the end string as a toast.
		pull(lv, true);
		until(() -> a.getString(R.string.the_end).equals(toast()));
		assertEquals(total, rows.getCount());
		// A pull-down replaces the list with page 1 rather than adding to it.
		pull(lv, false);
		until(() -> rows.getCount() == 5);
		assertEquals(first, text(rows, 0, R.id.tv_title));

		// Position 1 is the first data row, because position 0 is the pull header.
		assertEquals(first, opens(lv, 1).title);
		int id = ((NewsInfo) rows.getItem(video)).id;
		assertEquals("http://live.news.example/vod/" + id + ".m3u8", plays(rows, video));
		return a;
	}

	/** The upload button asks to log in when nobody is, and opens MyUploadActivity when someone is. */
	private void uploadButtonFollowsTheLogin(Activity a, Class<?> login) {
		a.findViewById(R.id.btn_upload_title).performClick();
		MainActivityTest.button(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				a.getString(R.string.confirm)).performClick();
		assertEquals(login.getName(), nextStarted().getComponent().getClassName());

		// The user is saved straight into the local database, so the second tap finds someone
		// logged in.
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).saveUserInfo("tester", "123456", "1",
				"13800138000", "s1");
		// The tap is made on a newly opened instance of the same activity class, not on a.
		open(a.getClass()).findViewById(R.id.btn_upload_title).performClick();
		assertEquals(MyUploadActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void firstWZListsPagesOpensAndPlays() throws Exception {
		uploadButtonFollowsTheLogin(listPagesOpensAndPlays(FirstWZActivity.class, 11, "问政直播第十一期：城市交通", 1), LoginActivity.class);
	}

	@Test
	public void wzNewsListsPagesOpensAndPlays() throws Exception {
		uploadButtonFollowsTheLogin(listPagesOpensAndPlays(WZNewsActivity.class, 6, "市民反映小区停车难 街道回应", 0), LoginActivity.class);
	}

	@Test
	public void uploadListPagesAndItsUploadButtonFollowsTheLogin() throws Exception {
		// The upload list sends a logged-out user to Log1Activity instead of LoginActivity.
		uploadButtonFollowsTheLogin(listPagesOpensAndPlays(UploadListActivity.class, 6, "网友爆料：路灯不亮", 2), Log1Activity.class);
	}

	@Test
	public void dsWenZhengShowsTheTopNewsAndOpensRows() throws Exception {
		DSWenZhengActivity a = open(DSWenZhengActivity.class);
		PullToRefreshListView lv = a.findViewById(R.id.lv_fragment_newslist);
		ListAdapter rows = rows(lv);
		// The first row here is the top news view, read through tv_topview_news rather than
		// tv_title.
		until(() -> rows.getCount() == 6);
		assertEquals("电视问政：聚焦城市交通", text(rows, 0, R.id.tv_topview_news));
		assertEquals("问政回访：停车难有改善", text(rows, 1, R.id.tv_title));
		assertEquals("电视问政：聚焦城市交通", opens(lv, 1).title);
		// List position 3 opens data row 2, the third story.
		assertEquals("问政追踪：夜市整改到位", opens(lv, 3).title);
		// After the next page is appended, the top row still opens the story it shows.
		pull(lv, true);
		// One more row arrives after the pull, going from 6 to 7.
		until(() -> rows.getCount() == 7);
		assertEquals("电视问政：聚焦城市交通", opens(lv, 1).title);
	}
}

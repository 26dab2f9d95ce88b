/*
 * Covers the live Q&A screen: a header that opens the live stream, a ViewPager with tabs for
 * interview records and a picture wall, and a comment list with a question box. Expected titles
 * and counts come from the stub server's data. Helpers shared with CategoryListsTest read list
 * rows and open items, and texts() collects TextView text from a view tree. The second test also
 * sends a question as a logged-in user, checks that the stub stored it, then destroys the screen
 * during a pull to confirm no background thread crashes afterwards.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.opens;
import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.rows;
import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WenZhengZbActivityTest extends AppTestCase {

	/** The texts of the TextViews with the given id, or of any TextView when id is 0, in v. */
	private static List<String> texts(View v, int id, List<String> out) {
		// Walks depth-first, the view itself before its children in order, so the list follows
		// layout order.
		if (v instanceof TextView && (id == 0 || v.getId() == id)) {
			out.add(((TextView) v).getText().toString());
		}
		// The instanceof check in the condition ends the loop at once for leaf views.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), id, out);
		}
		return out;
	}

	@Test
	public void headerPlaysTheLiveStreamAndTheTabsListInterviewsAndPictures() throws Exception {
		WenZhengZbActivity a = open(WenZhengZbActivity.class);
		a.findViewById(R.id.rel_zb).performClick();
		Intent play = nextStarted();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://live.news.example/hls/LIVE_XW.m3u8", play.getDataString());
		ViewPager vp = a.findViewById(R.id.pager1);
		assertEquals("访谈记录", vp.getAdapter().getPageTitle(1));

		PullToRefreshListView records = a.findViewById(R.id.lv_fragment_newslist);
		// The first page has five records; pulling up loads the next page, which adds one more.
		until(() -> rows(records).getCount() == 5);
		assertEquals("访谈：交通局局长谈公交线网优化", text(rows(records), 0, R.id.tv_title));
		pull(records, true);
		until(() -> rows(records).getCount() == 6);
		assertEquals("访谈：住建局解读老旧小区改造", opens(records, 3).title);

		vp.setCurrentItem(2);
		// The third tab's view exists only after the pager has switched to it.
		until(() -> a.findViewById(R.id.list) != null);
		View wall = a.findViewById(R.id.list);
		until(() -> texts(wall, R.id.news_title, new ArrayList<String>()).size() == 5);
		assertEquals("问政现场", texts(wall, R.id.news_title, new ArrayList<String>()).get(0));
		View more = null;
		// Finds the "查看更多" text among the touchables; if several matched, the last one would win.
		for (View v : wall.getTouchables()) {
			if (v instanceof TextView && "查看更多".equals(((TextView) v).getText().toString())) {
				more = v;
			}
		}
		more.performClick();
		// Loading more adds "观众互动" as the sixth title.
		until(() -> texts(wall, R.id.news_title, new ArrayList<String>()).contains("观众互动"));
		assertEquals(6, texts(wall, R.id.news_title, new ArrayList<String>()).size());
	}

	@Test
	public void questionsListTheirCommentsAndALoggedInUsersQuestionReachesTheServer() throws Exception {
		WenZhengZbActivity a = open(WenZhengZbActivity.class);
		PullToRefreshListView lv = a.findViewById(R.id.lv_content_comment);
		ListAdapter rows = rows(lv);
		until(() -> rows.getCount() >= 3);
		assertEquals("3", text(rows, 0, R.id.item_com_username));
		assertEquals("公交线路能不能再加密一些？", text(rows, 0, R.id.item_com_con));
		pull(lv, true);
		// Pulling up past the last page only shows the end-of-list toast.
		until(() -> a.getString(R.string.the_end).equals(toast()));

		// Logged out, the button asks to log in and its confirm opens LoginActivity.
		a.findViewById(R.id.btn_tw).performClick();
		MainActivityTest.button(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				a.getString(R.string.confirm)).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Stores tester's login, which the freshly built activity below reads, so btn_tw now sends
		// instead of asking to log in.
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).saveUserInfo("tester", "123456", "1",
				"13800138000", "s1");
		ActivityController<WenZhengZbActivity> c = Robolectric.buildActivity(WenZhengZbActivity.class).setup();
		WenZhengZbActivity b = c.get();
		EditText edt = b.findViewById(R.id.edt);
		b.findViewById(R.id.btn_tw).performClick();
		// An empty question is refused with a toast before anything is sent.
		assertEquals(b.getString(R.string.comment_not_null), toast());
		edt.setText("地铁站周边的公交接驳什么时候优化？");
		b.findViewById(R.id.btn_tw).performClick();
		until(() -> "发送成功，请等待审核".equals(toast()));
		// A successful send clears the box.
		assertEquals("", edt.getText().toString());
		Map<String, Object> kept = server.comments().get(server.comments().size() - 1);
		// The stored comment belongs to post 158 and carries user id "1" in userName.
		assertEquals(158, ((Number) kept.get("post_id")).intValue());
		assertEquals("1", kept.get("userName"));
		assertEquals("地铁站周边的公交接驳什么时候优化？", kept.get("content"));

		// Leaving the screen within a second of a pull at the last page breaks nothing.
		PullToRefreshListView list = b.findViewById(R.id.lv_content_comment);
		until(() -> rows(list).getCount() >= 3);
		// An exception on a background thread would not fail the test thread. A temporary default
		// handler records it, and the old handler is restored before the assert so later tests are
		// unaffected.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		pull(list, true);
		c.pause().stop().destroy();
		// Leaves the pending pull one and a half seconds to finish after destroy, so any late
		// crash lands in the handler.
		Thread.sleep(1500);
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertNull(crash[0]);
	}
}

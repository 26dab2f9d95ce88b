/*
 * Drives CommentActivity for posts taken from the test server's news list. It covers comment
 * paging, sending a comment as a logged-in user, and the login detour when nobody is logged in.
 * The rows helper finds the comment list and unwraps its header adapter each time it is called, so
 * counts always reflect the current data. Sent comments are checked on the server's own record of
 * the comments it received.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.NEWS;
import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.posts;
import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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

import java.util.Map;

public class CommentActivityTest extends AppTestCase {

	private static ListAdapter rows(CommentActivity a) {
		PullToRefreshListView lv = a.findViewById(R.id.lv_content_comment);
		return ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	@Test
	public void listsThePostsCommentsPageByPage() throws Exception {
		// The post is on page 2 of its category: page 1 holds none of its comments, a pull brings them.
		NewsInfo ni = posts(NEWS + 2).get(0);
		CommentActivity a = open(CommentActivity.class, with(ni));
		PullToRefreshListView list = a.findViewById(R.id.lv_content_comment);
		// The progress bar going away marks the end of the first load, so the zero count below is
		// read after the load rather than before it.
		until(() -> a.findViewById(R.id.pb_comment).getVisibility() == View.GONE);
		assertEquals(0, rows(a).getCount());
		pull(list, true);
		// The second page holds this post's two comments.
		until(() -> rows(a).getCount() == 2);
		View row = rows(a).getView(0, null, null);
		// The user name column shows "6" for this comment.
		assertEquals("6", ((TextView) row.findViewById(R.id.item_com_username)).getText().toString());
		assertEquals("我们小区加装了电梯，点赞！", ((TextView) row.findViewById(R.id.item_com_con)).getText().toString());
		// No toast yet: that page was not the last one.
		assertNull(toast());
		pull(list, true);
		until(() -> a.getString(R.string.the_end).equals(toast()));
	}

	@Test
	public void aLoggedInUsersCommentReachesTheServer() throws Exception {
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).saveUserInfo("tester", "123456", "1",
				"13800138000", "s1");
		NewsInfo ni = posts(NEWS + 1).get(2);
		CommentActivity a = open(CommentActivity.class, with(ni));
		EditText text = a.findViewById(R.id.comment_edit_send);
		a.findViewById(R.id.comment_btn_send).performClick();
		// An empty field is rejected on the device with a toast, before any request is made.
		assertEquals(a.getString(R.string.comment_not_null), toast());

		text.setText("希望增加夜间公交 & 地铁接驳");
		a.findViewById(R.id.comment_btn_send).performClick();
		until(() -> "发送成功，请等待审核".equals(toast()));
		// The field is cleared only after the server accepts the comment.
		assertEquals("", text.getText().toString());
		// The newest entry on the server is the comment just sent.
		Map<String, Object> kept = server.comments().get(server.comments().size() - 1);
		assertEquals(ni.id, ((Number) kept.get("post_id")).intValue());
		// The server receives the third value given to saveUserInfo as userName, not "tester".
		assertEquals("1", kept.get("userName"));
		assertEquals("希望增加夜间公交 & 地铁接驳", kept.get("content"));
	}

	@Test
	public void loggedOutTheLoginDialogOpensLoginAndItsResultLogsIn() {
		CommentActivity a = open(CommentActivity.class, with(posts(NEWS + 1).get(2)));
		a.findViewById(R.id.comment_btn_send).performClick();
		MainActivityTest.button(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				a.getString(R.string.confirm)).performClick();
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// Feeds back the result LoginActivity would return for request code TOLOGIN, so the
		// activity counts the user as logged in.
		shadowOf(a).receiveResult(login, CommentActivity.TOLOGIN, new Intent().putExtra("username", "tester"));
		a.findViewById(R.id.comment_btn_send).performClick();
		// The next tap reaches the empty-text check instead of the login dialog, which shows the
		// login took effect.
		assertEquals(a.getString(R.string.comment_not_null), toast());
	}
}

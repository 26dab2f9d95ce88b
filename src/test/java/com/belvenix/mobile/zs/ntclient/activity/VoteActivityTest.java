/*
 * Exercises the paged poll screen, where each ViewPager page holds a fragment whose VoteView lists
 * a poll's header, its options and a row with the send button. Helpers find a page's VoteView by
 * the tag FragmentPagerAdapter gives its fragments, swipe to pages beyond the first two and wait
 * for the adapter. They then reach rows, the send button in the last row, and the checkbox state
 * after a tap. Tests cover ticking up to the limit and sending, logging in from send to reload
 * every page, ticks dropped by that reload, a page restored after recreation, and an expired poll.
 * Login comes either from MySQliteOpenHelper.saveUserInfo or from the LoginActivity flow.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.Vote1ActivityTest.text;
import static com.belvenix.mobile.zs.ntclient.activity.Vote1ActivityTest.votes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.voteview.VoteView;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** VoteActivity: one VoteFragment/VoteView page per poll of the stub server (101, 102, 103). */
public class VoteActivityTest extends AppTestCase {
	/**
	 * The send button's text once the user's vote is on record; tests compare against it to tell a
	 * voted page from an open one.
	 */
	private static final String VOTED = "您已投过票";

	private static VoteView loaded(VoteActivity a, int position) {
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter assigns, so
		// this finds the fragment at a position without going through the adapter.
		android.support.v4.app.Fragment f = a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vp_content_vote + ":" + position);
		VoteView v = f == null || f.getView() == null ? null : (VoteView) f.getView().findViewById(R.id.vv_vote);
		// Returns null until the fragment's view exists and its VoteView has an adapter, meaning
		// the poll has been shown; page() waits on this.
		return v != null && v.getAdapter() != null ? v : null;
	}

	/** The page at position once its poll is shown; pages 0 and 1 are made at once, later ones by swiping. */
	private static VoteView page(VoteActivity a, int position) throws Exception {
		if (position > 1) {
			((ViewPager) a.findViewById(R.id.vp_content_vote)).setCurrentItem(position);
		}
		until(() -> loaded(a, position) != null);
		return loaded(a, position);
	}

	private static View row(VoteView v, int position) {
		return v.getAdapter().getView(position, null, v);
	}

	private static Button send(VoteView v) {
		ListAdapter ad = v.getAdapter();
		// The last adapter row is the send row, and the button is its first child.
		return (Button) ((ViewGroup) ad.getView(ad.getCount() - 1, null, v)).getChildAt(0);
	}

	private static boolean tap(VoteView v, int position) {
		View r = row(v, position);
		v.performItemClick(r, position, position);
		// The checkbox is read after the click, so the result tells whether the tap actually
		// ticked it; a refused tap returns false.
		return ((CheckBox) r.findViewById(R.id.cb_vote_item)).isChecked();
	}

	@Test
	public void userChecksUpToMaxAndVoteIsCountedAndShown() throws Exception {
		// Logs in as user id "2", so the uid stored with this vote can be checked afterwards.
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).saveUserInfo("voter", "654321", "2", "", "");
		VoteActivity a = open(VoteActivity.class);
		VoteView v = page(a, 0);
		View head = row(v, 0);
		assertEquals(server.polls().get(0).get("title"), text(head, R.id.tv_title_vote_other));
		assertEquals(server.polls().get(0).get("content"), text(head, R.id.tv_content_vote_other));
		assertEquals("进行中", text(head, R.id.tv_stutas_vote_other));
		assertEquals("最多选择2项", text(head, R.id.tv_counts_vote_other));
		// Five rows: the header, three options and the send row.
		assertEquals(5, v.getAdapter().getCount());
		assertEquals("1.城市交通", text(row(v, 1), R.id.tv_vote_item));
		ImageView iv = (ImageView) head.findViewById(R.id.iv_thumb_vote_other);
		// The thumbnail loads asynchronously; a BitmapDrawable shows the image arrived.
		until(() -> iv.getDrawable() instanceof BitmapDrawable);

		send(v).performClick();
		// An empty send toasts and re-enables the button; waiting for both keeps the next clicks
		// from racing that request.
		until(() -> "投票不能为空！".equals(toast()) && send(v).isEnabled());

		int before1 = votes(101, 0), before3 = votes(101, 2);
		assertTrue(tap(v, 1));
		assertTrue(tap(v, 3));
		// The limit is 2 and two options are already ticked, so this third tick is refused with
		// the toast below.
		assertFalse(tap(v, 2));
		assertEquals("最多选择2项", toast());
		send(v).performClick();
		// Rows 1 and 3 are options 0 and 2 on the stub, which must each gain one vote.
		until(() -> VOTED.equals(send(v).getText().toString()));
		assertEquals(before1 + 1, votes(101, 0));
		assertEquals(before3 + 1, votes(101, 2));
		assertEquals("2", server.votes().get(server.votes().size() - 1).get("uid"));
		assertEquals(View.VISIBLE, row(v, 0).findViewById(R.id.tv_success_vote_other).getVisibility());
		assertFalse(send(v).isEnabled());
		int total = votes(101, 0) + votes(101, 1) + votes(101, 2);
		// Shares show one decimal of the poll's total; for example 3 of 8 votes reads "37.5%".
		assertEquals(String.format("%.1f%%", votes(101, 0) * 100.0 / total), text(row(v, 1), R.id.tv_vote_numb));
	}

	/** The server already holds tester's votes on polls 101 and 102: only a page loaded with tester's id shows it. */
	@Test
	public void loggedOutSendAsksToLoginAndLoginReloadsEveryPage() throws Exception {
		// Stores votes by tester (uid "1") on polls 101 and 102. Pages loaded while logged out
		// must not treat them as the user's.
		for (int poll = 101; poll <= 102; poll++) {
			Map<String, Object> vote = new HashMap<String, Object>();
			vote.put("poll_id", poll);
			vote.put("uid", "1");
			server.votes().add(vote);
		}
		VoteActivity a = open(VoteActivity.class);
		VoteView first = page(a, 0);
		assertNotEquals(VOTED, send(first).getText().toString());
		assertNotEquals(VOTED, send(page(a, 1)).getText().toString());

		// After the login every page reloads with tester's id, so both pages switch to the voted
		// text.
		loginFromSend(a, first);
		until(() -> VOTED.equals(send(first).getText().toString()));
		VoteView second = page(a, 1);
		until(() -> VOTED.equals(send(second).getText().toString()));
	}

	/** Taps send while logged out, confirms the dialog and logs in as tester; the login screen's result goes back. */
	private static void loginFromSend(VoteActivity a, VoteView v) throws Exception {
		send(v).performClick();
		MainActivityTest.button(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				a.getString(R.string.confirm)).performClick();
		// The login screen is started for a result, which is taken here to be fed back later.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		LoginActivity l = open(LoginActivity.class, login.intent);
		((EditText) l.findViewById(R.id.edt_username)).setText("tester");
		((EditText) l.findViewById(R.id.edt_pwd)).setText("123456");
		l.loginButtonClick(l.findViewById(R.id.btn_login));
		until(() -> l.isFinishing());
		// Robolectric does not deliver results by itself. Passing LoginActivity's result code and
		// intent to receiveResult runs the poll screen's result handling as a real return would.
		shadowOf(a).receiveResult(login.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
	}

	/** A tick made before the login is gone after the reload, and so is its count: both choices can be ticked. */
	@Test
	public void afterTheLoginReloadBothChoicesCanBeTicked() throws Exception {
		// Drops any vote by tester on poll 101, so that page stays open after the login;
		// String.valueOf matches poll_id whether it is stored as a number or a string.
		server.votes().removeIf(vote -> "1".equals(vote.get("uid")) && "101".equals(String.valueOf(vote.get("poll_id"))));
		VoteActivity a = open(VoteActivity.class);
		VoteView v = page(a, 0);
		assertTrue(tap(v, 1));
		ListAdapter before = v.getAdapter();
		loginFromSend(a, v);
		// A new adapter instance marks the reload.
		until(() -> v.getAdapter() != before);
		assertFalse(((CheckBox) row(v, 1).findViewById(R.id.cb_vote_item)).isChecked());
		assertTrue(tap(v, 1));
		// Both choices tick, so the earlier tick no longer counts toward the limit of 2.
		assertTrue(tap(v, 2));
	}

	@Test
	public void aPageRestoredWithTheScreenStillShowsItsPoll() throws Exception {
		ActivityController<VoteActivity> c = Robolectric.buildActivity(VoteActivity.class).setup();
		page(c.get(), 0);
		// recreate destroys the activity and restores it from saved state, so the pager's restored
		// fragment must load its poll again.
		c.recreate();
		View head = row(page(c.get(), 0), 0);
		assertEquals(server.polls().get(0).get("title"), text(head, R.id.tv_title_vote_other));
	}

	@Test
	public void expiredPollShowsExpiredAndCannotBeVoted() throws Exception {
		new MySQliteOpenHelper(RuntimeEnvironment.getApplication()).saveUserInfo("voter", "654321", "2", "", "");
		// Page 2 is poll 103, which the stub holds as expired.
		VoteView v = page(open(VoteActivity.class), 2);
		assertEquals("已过期", text(row(v, 0), R.id.tv_stutas_vote_other));
		assertEquals("投票已过期", send(v).getText().toString());
		assertFalse(send(v).isEnabled());
		// Expired options hide their checkboxes, and a tap ticks nothing.
		assertEquals(View.INVISIBLE, row(v, 1).findViewById(R.id.cb_vote_item).getVisibility());
		assertFalse(tap(v, 1));
	}
}

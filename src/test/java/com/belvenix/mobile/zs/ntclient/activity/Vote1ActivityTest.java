/*
 * Drives the poll list, the poll detail screen and the results screen under Robolectric against
 * the shared stub server, taking every expected title and count straight from server.polls() so
 * the assertions follow whatever the stub holds. Small helpers read TextView text, fetch a poll's
 * option maps and add up their votes. detail() builds the NewsInfo that the list would pass on and
 * waits until the choice buttons appear. The tests cover the list rows and the item click,
 * reloading on resume and on pull, a counted vote with its result shares, and both the no-choice
 * and the refused-vote paths.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** Vote1Activity -> VoteDetailActivity -> VoteCompActivity against the stub server's polls. */
public class Vote1ActivityTest extends AppTestCase {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> options(int poll) {
		// Poll ids start at 101, so poll 101 is index 0 of server.polls(). The cast assumes the
		// stub keeps "options" as a list of maps.
		return (List<Map<String, Object>>) server.polls().get(poll - 101).get("options");
	}

	static int votes(int poll, int answer) {
		// Read through Number because the stub's count may be any boxed number type, including the
		// Integer written back by the reload test.
		return ((Number) options(poll).get(answer).get("votes")).intValue();
	}

	private static int total(int poll) {
		int n = 0;
		for (int k = 0; k < options(poll).size(); k++) {
			n += votes(poll, k);
		}
		return n;
	}

	private static VoteDetailActivity detail(int poll) throws Exception {
		NewsInfo ni = new NewsInfo();
		ni.id = poll;
		ni.title = (String) server.polls().get(poll - 101).get("title");
		// comment_count carries the voter total, the same figure the list row shows in tv_yuedu.
		ni.comment_count = String.valueOf(total(poll));
		final VoteDetailActivity a = open(VoteDetailActivity.class,
				new Intent().putExtra("newsInfo", ni));
		// The choices arrive asynchronously, so callers can click options only after the
		// RadioGroup has children.
		until(() -> ((RadioGroup) a.findViewById(R.id.ll_check)).getChildCount() > 0);
		return a;
	}

	@Test
	public void listShowsPollsWithVotersAndOpensOne() throws Exception {
		Vote1Activity a = open(Vote1Activity.class);
		final ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_content_uploadlist))
				.getRefreshableView();
		// Four adapter rows for three polls: position 0 is not a poll row, so poll i+1 sits at
		// position i+1, as the loop below expects.
		until(() -> lv.getAdapter().getCount() == 4);
		for (int i = 1; i <= 3; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(server.polls().get(i - 1).get("title"), text(row, R.id.tv_title));
			assertEquals(String.valueOf(total(100 + i)), text(row, R.id.tv_yuedu));
		}
		// Position 2 is the second poll, id 102, which the started intent's NewsInfo must carry.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		Intent i = nextStarted();
		assertEquals(VoteDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(102, ((NewsInfo) i.getSerializableExtra("newsInfo")).id);
	}

	/** Coming back to the list and pulling it down both load the polls again from the first page. */
	@Test
	public void resumeAndPullDownReloadThePolls() throws Exception {
		ActivityController<Vote1Activity> c = Robolectric.buildActivity(Vote1Activity.class).setup();
		PullToRefreshListView ptr = c.get().findViewById(R.id.lv_content_uploadlist);
		ListView lv = ptr.getRefreshableView();
		until(() -> lv.getAdapter().getCount() == 4);
		for (int i = 0; i < 2; i++) {
			// The stub's vote for poll 103 is raised before each reload, so the expected total
			// differs from what the row already shows and the wait passes only after a real
			// reload.
			options(103).get(1).put("votes", votes(103, 1) + 1);
			if (i == 0) {
				// The first round covers resume and the second covers a pull down, each from the
				// first page.
				c.pause().resume();
			} else {
				pull(ptr, false);
			}
			until(() -> String.valueOf(total(103)).equals(text(lv.getAdapter().getView(3, null, lv), R.id.tv_yuedu)));
		}
	}

	@Test
	public void voteIsCountedAndResultsShowEachShare() throws Exception {
		VoteDetailActivity a = detail(102);
		RadioGroup group = (RadioGroup) a.findViewById(R.id.ll_check);
		assertEquals(3, group.getChildCount());
		assertEquals("一般", ((Button) group.getChildAt(1)).getText().toString());

		int before = votes(102, 1);
		// Child 1 is the second answer, "一般", whose count must rise by one.
		group.getChildAt(1).performClick();
		a.findViewById(R.id.btn_lan_2).performClick();
		// The detail screen finishes itself once the vote is accepted, so finishing marks the end
		// of the request.
		until(() -> a.isFinishing());
		assertEquals(before + 1, votes(102, 1));
		Intent i = nextStarted();
		assertEquals(VoteCompActivity.class.getName(), i.getComponent().getClassName());

		VoteCompActivity c = open(VoteCompActivity.class, i);
		// After the vote poll 102 holds 16 voters, so the shares below are 10, 5 and 1 out of 16;
		// for example 10 / 16 = 62.5%.
		assertEquals("16人", text(c, R.id.tv_ren));
		ViewGroup bars = (ViewGroup) c.findViewById(R.id.ll_check);
		// Each of the three answers takes two children: a label row at 2k and its bar at 2k+1.
		assertEquals(6, bars.getChildCount());
		String[] shares = { "62.5%", "31.25%", "6.25%" };
		for (int k = 0; k < 3; k++) {
			ViewGroup answer = (ViewGroup) bars.getChildAt(2 * k);
			ViewGroup bar = (ViewGroup) bars.getChildAt(2 * k + 1);
			assertEquals(((Button) group.getChildAt(k)).getText(), ((TextView) answer.getChildAt(1)).getText());
			assertEquals(shares[k], ((TextView) bar.getChildAt(1)).getText().toString());
		}
	}

	@Test
	public void noChoiceDoesNothingAndRefusedVoteToasts() throws Exception {
		VoteDetailActivity a = detail(103);
		View send = a.findViewById(R.id.btn_lan_2);
		send.performClick();
		// With no choice ticked, send does nothing: the button stays clickable and no toast
		// appears.
		assertTrue(send.isClickable());
		assertNull(toast());

		((RadioGroup) a.findViewById(R.id.ll_check)).getChildAt(0).performClick();
		send.performClick();
		until(() -> toast() != null);
		// The stub refuses this vote. Option 0 must stay at 20 and no results screen may start.
		assertEquals("投票失败！", toast());
		assertEquals(20, votes(103, 0));
		assertNull(nextStarted());
	}
}

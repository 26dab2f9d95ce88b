/*
 * Checks the collect screen against two favourites written straight to the database: a news video
 * stored with type 0 and a picture set stored with CollectActivity.TYPE_INFORMATION. It checks
 * that each row shows only its own layout and that tapping a row opens the right detail screen. It
 * also checks that the video row's play button starts the player. Deleting the set through the
 * context menu must drop it from both the list and the database.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.NEWS;
import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.assertPlays;
import static com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivityTest.posts;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

public class CollectActivityTest extends AppTestCase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsNewsAndPictureSetsOpensThemAndDeletesFromTheMenu() throws Exception {
		MySQliteOpenHelper db = new MySQliteOpenHelper(RuntimeEnvironment.getApplication());
		NewsInfo video = posts(NEWS + 1).get(0);
		NewsInfo set = posts(PhotoDetailActivityTest.SETS).get(0);
		// The second argument sets the kind of favourite, which decides both the row layout and
		// the screen a tap opens.
		db.insertCollect(video, 0);
		db.insertCollect(set, CollectActivity.TYPE_INFORMATION);

		CollectActivity a = open(CollectActivity.class);
		ListView lv = a.findViewById(R.id.lv_content_collect);
		until(() -> lv.getChildCount() == 2);
		// The picture set is listed first, even though it was inserted second.
		View setRow = lv.getChildAt(0);
		assertEquals(View.GONE, setRow.findViewById(R.id.item_collect_newsback).getVisibility());
		assertEquals(set.title, text(setRow, R.id.item_collect_title));
		assertEquals(View.VISIBLE, setRow.findViewById(R.id.item_collect_preview3).getVisibility());
		View newsRow = lv.getChildAt(1);
		assertEquals(View.GONE, newsRow.findViewById(R.id.item_collect_infoback).getVisibility());
		assertEquals(video.title, text(newsRow, R.id.item_collect_news_title));
		// The play button inside the news row starts the player with the post's download URL,
		// without opening the detail screen.
		newsRow.findViewById(R.id.item_collect_news_play).performClick();
		assertPlays(video.downurl);

		lv.performItemClick(setRow, 0, 0);
		Intent i = nextStarted();
		assertEquals(PhotoDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(set.id, ((NewsInfo) i.getSerializableExtra("newsInfo")).id);
		lv.performItemClick(newsRow, 1, 1);
		assertEquals(NewsDetailActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Context menu items carry no menu info under Robolectric, so a RoboMenuItem is built to
		// report the set row at position 0 as the long-pressed target.
		a.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(setRow, 0, 0);
			}
		});
		until(() -> lv.getChildCount() == 1);
		assertEquals(video.title, text(lv.getChildAt(0), R.id.item_collect_news_title));
		ArrayList<NewsInfo> kept = new ArrayList<NewsInfo>();
		// Reads the database again, so the test proves the deletion was stored and not only
		// removed from the adapter.
		db.getCollectList(kept);
		assertEquals(1, kept.size());
		assertEquals(video.id, kept.get(0).id);
	}
}

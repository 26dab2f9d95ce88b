/*
 * Drives the picture-set list and the keyword search screen through their list adapters. It checks
 * row contents, page loading on pull-up, the end-of-list toast, and which activity and extras a
 * row tap starts. Both tests follow one pattern: open the activity, wait for the adapter to reach
 * a row count, pull to load the next page, then pull again until the_end is toasted. The row
 * helpers are shared with CategoryListsTest.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.opens;
import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.rows;
import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PhotoAndSearchTest extends AppTestCase {

	@Test
	public void pictureSetsShowTheirCountAndPreviewsPageAndOpen() throws Exception {
		PhotoListActivity a = open(PhotoListActivity.class);
		PullToRefreshListView lv = a.findViewById(R.id.lv_content_photolist);
		ListAdapter rows = rows(lv);
		// The first page gives five rows, and until waits for them before any row view is built
		// from the adapter.
		until(() -> rows.getCount() == 5);
		View row = rows.getView(0, null, null);
		assertEquals("图集：邕江夜景", text(rows, 0, R.id.tv_title));
		assertTrue(text(rows, 0, R.id.tv_picnum).startsWith("4"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_preview3).getVisibility());
		// pull(lv, true) asks for the next page, which adds one set, so the count goes from 5 to
		// 6.
		pull(lv, true);
		until(() -> rows.getCount() == 6);
		row = rows.getView(5, null, null);
		assertEquals("图集：民歌节", text(rows, 5, R.id.tv_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_preview2).getVisibility());
		// This set fills the second preview slot and leaves the third INVISIBLE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_preview3).getVisibility());
		pull(lv, true);
		// A third pull adds no rows and shows the the_end toast instead.
		until(() -> a.getString(R.string.the_end).equals(toast()));

		// The click goes to the inner ListView. The started intent carries the whole set under
		// newsInfo, with its pictures as one comma-separated string, and position 0, so the detail
		// view opens at its first picture.
		lv.getRefreshableView().performItemClick(null, 2, 2);
		Intent i = nextStarted();
		assertEquals(PhotoDetailActivity.class.getName(), i.getComponent().getClassName());
		NewsInfo set = (NewsInfo) i.getSerializableExtra("newsInfo");
		assertEquals("图集：青秀山秋色", set.title);
		assertEquals(3, set.pictures.split(",").length);
		assertEquals(0, i.getIntExtra("position", -1));
	}

	@Test
	public void aKeywordListsMatchingItemsPagesAndOpensThem() throws Exception {
		SearchActivity a = open(SearchActivity.class);
		EditText words = a.findViewById(R.id.et_search_title);
		PullToRefreshListView lv = a.findViewById(R.id.lv_content_search);
		ListAdapter rows = rows(lv);
		// Before any keyword is entered, a pull already reaches the end toast.
		pull(lv, true);
		until(() -> a.getString(R.string.the_end).equals(toast()));
		// Clearing toasts keeps the earlier the_end toast out of the check after the search click.
		ShadowToast.reset();
		// The keyword has three characters with its spaces but is refused with count_large_two, so
		// the length check looks at the trimmed word.
		words.setText(" 访 ");
		a.findViewById(R.id.btn_search_title).performClick();
		assertEquals(a.getString(R.string.count_large_two), toast());

		words.setText("访谈");
		a.findViewById(R.id.btn_search_title).performClick();
		until(() -> rows.getCount() == 5);
		assertEquals("访谈：交通局局长谈公交线网优化", text(rows, 0, R.id.tv_title));
		pull(lv, true);
		until(() -> rows.getCount() == 6);
		assertEquals("访谈：生态环境局谈邕江治理", text(rows, 5, R.id.tv_title));
		pull(lv, true);
		until(() -> a.getString(R.string.the_end).equals(toast()));
		assertEquals("访谈：城管局回应占道经营整治", opens(lv, 2).title);

		// A new keyword replaces the earlier hits: the adapter drops to two rows rather than
		// adding to the six already shown.
		words.setText("青秀山");
		a.findViewById(R.id.btn_search_title).performClick();
		until(() -> rows.getCount() == 2);
		assertEquals("青秀山景区推出夜游线路", text(rows, 0, R.id.tv_title));
	}
}

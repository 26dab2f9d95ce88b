/*
 * Checks the screens made of tabs and lists. The news list has one tab per category of a section.
 * The topic list leads to a topic's banner and posts. The live list has one tab per channel, and
 * its entries play through a view intent. Tab names are read from the pager adapter's page titles.
 * A tab's list is reached through the fragment that the FragmentPagerAdapter returns for it, once
 * that fragment has a view.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.opens;
import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.rows;
import static com.belvenix.mobile.zs.ntclient.activity.CategoryListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.model.news.SpecialInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TabListsTest extends AppTestCase {

	/**
	 * Joins the page titles with commas, so two tabs give "美食,出行" and no tabs give an empty
	 * string.
	 */
	private static String titles(PagerAdapter tabs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tabs.getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(tabs.getPageTitle(i));
		}
		return sb.toString();
	}

	/**
	 * Opens the news list for the section whose string resource id is passed as the title extra,
	 * and waits for at least one tab.
	 */
	private static NewsListActivity section(int title) throws Exception {
		NewsListActivity a = open(NewsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewsListActivity.class).putExtra("title", title));
		ViewPager vp = a.findViewById(R.id.vp_content_newslist);
		until(() -> vp.getAdapter().getCount() > 0);
		return a;
	}

	@Test
	public void newsListHasOneTabPerCategoryOfItsSectionEachListingItsPosts() throws Exception {
		String[] want = { "美食,出行", "新闻联播,纪录片", "政务公开,办事指南", "要闻,本地,国内" };
		// Paired by index with want: each section resource expects the tab names at the same
		// position.
		int[] title = { R.string.life, R.string.on_demand, R.string.goverment_affairs, R.string.app_name };
		NewsListActivity a = null;
		for (int i = 0; i < title.length; i++) {
			a = section(title[i]);
			assertEquals(want[i], titles(((ViewPager) a.findViewById(R.id.vp_content_newslist)).getAdapter()));
		}
		// a is the last section opened, the app_name one, whose first tab is "要闻".
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.vp_content_newslist)).getAdapter();
		// The fragment has no view until the pager lays it out, so its list is looked up only
		// after waiting.
		until(() -> tabs.getItem(0).getView() != null);
		PullToRefreshListView lv = tabs.getItem(0).getView().findViewById(R.id.lv_fragment_newslist);
		ListAdapter rows = rows(lv);
		// Six rows: the first is shown in tv_topview_news, and the later rows use tv_title.
		until(() -> rows.getCount() == 6);
		assertEquals("市政府召开常务会议部署地铁建设", text(rows, 0, R.id.tv_topview_news));
		assertEquals("邕江两岸夜景工程完工", text(rows, 2, R.id.tv_title));
		pull(lv, true);
		// A pull-up adds one row, going from 6 to 7.
		until(() -> rows.getCount() == 7);
		assertEquals("老旧小区改造完成年度任务", text(rows, 6, R.id.tv_title));
		// The positions passed to opens are one more than the adapter rows checked above: position
		// 1 opens row 0 and position 3 opens row 2.
		assertEquals("市政府召开常务会议部署地铁建设", opens(lv, 1).title);
		assertEquals("邕江两岸夜景工程完工", opens(lv, 3).title);
	}

	@Test
	public void topicsOpenTheirBannerAndList() throws Exception {
		SpecialListActivity list = open(SpecialListActivity.class);
		ListView lv = list.findViewById(R.id.lv_content_speciallist);
		until(() -> lv.getAdapter().getCount() == 2);
		ListAdapter topics = lv.getAdapter();
		assertEquals("东博会专题", text(topics, 0, R.id.tv_title));
		assertEquals("中国—东盟博览会全程报道", text(topics, 0, R.id.tv_desc));
		ImageView icon = topics.getView(0, null, null).findViewById(R.id.iv_icon);
		// The icon counts as loaded once its drawable is a BitmapDrawable.
		until(() -> icon.getDrawable() instanceof BitmapDrawable);

		lv.performItemClick(null, 0, 0);
		Intent i = nextStarted();
		// The tap passes the topic as a serialized SpecialInfo. fid 31 matches the banner URL
		// waited on below.
		assertEquals(31, ((SpecialInfo) i.getSerializableExtra("specialInfo")).fid);
		SpecialContentActivity a = open(SpecialContentActivity.class, i);
		assertEquals("东博会专题", ((TextView) a.findViewById(R.id.tv_title_title)).getText().toString());
		// Waits until getTheImage returns the banner for this topic's URL.
		until(() -> new AsyncImageLoader().getTheImage("http://portal.example/img/banner31.png") != null);
		PullToRefreshListView news = a.findViewById(R.id.lv_fragment_newslist);
		until(() -> rows(news).getCount() == 4);
		assertEquals("东博会签约项目创新高", text(rows(news), 2, R.id.tv_title));
		// As in the news tab, position 3 opens the row at adapter index 2.
		assertEquals("东博会签约项目创新高", opens(news, 3).title);
	}

	@Test
	public void liveHasOneTabPerChannelAndATapPlaysTheEntry() throws Exception {
		LiveListActivity a = open(LiveListActivity.class);
		ViewPager vp = a.findViewById(R.id.vp_content_livelist);
		until(() -> vp.getAdapter().getCount() == 2);
		assertEquals("新闻综合,都市生活", titles(vp.getAdapter()));
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) vp.getAdapter();
		until(() -> tabs.getItem(0).getView() != null);
		ListView lv = tabs.getItem(0).getView().findViewById(R.id.lv_fragment_livelist);
		until(() -> lv.getAdapter().getCount() == 3);
		assertEquals("新闻综合频道直播", text(lv.getAdapter(), 0, R.id.tv_title));
		assertEquals("问政直播间", text(lv.getAdapter(), 2, R.id.tv_title));
		// A plain ListView, so position 0 is the first entry. The tap starts an ACTION_VIEW intent
		// on the stream URL.
		lv.performItemClick(null, 0, 0);
		Intent play = nextStarted();
		assertNotNull(play);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://live.news.example/hls/LIVE_XW.m3u8", play.getDataString());
	}
}

/*
 * Runs PushService through Robolectric against the stub's push articles, along with the boot
 * receiver that starts it. poll() starts the service, waits until it stores the article's dateline
 * in PreferencesModel, destroys it and returns the notification posted under id 2344578. Because
 * the stored dateline is sent on the next start, a second poll gets only the newer article. Tests
 * follow the notice's tap into NewsDetailActivity, check the content loaded along the boot path,
 * and check that the need_push setting controls the boot start.
 */
package com.belvenix.mobile.zs.ntclient.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;
import com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivity;
import com.belvenix.mobile.zs.ntclient.model.PreferencesModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/** PushService polls the stub server's push articles; RootCompleteReceiver starts it at boot. */
public class PushServiceTest extends AppTestCase {

	/** Starts the service, waits for its first poll to store the dateline, and returns the notice. */
	private static Notification poll(String dateline) throws Exception {
		return poll(dateline, new Intent(RuntimeEnvironment.getApplication(), PushService.class));
	}

	private static Notification poll(String dateline, Intent start) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<PushService> c = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		// The poll runs asynchronously, so the stored dateline changing to the expected value
		// marks the poll as done.
		until(() -> dateline.equals(PreferencesModel.getInstance(app).get_pushtime_config()));
		c.destroy();
		// Reads the notice under the id the service posts with, so a later notice replaces the
		// earlier one and the second poll sees only the new article.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2344578);
	}

	@Test
	public void notifiesEachNewArticleOnceAndTheTapOpensIt() throws Exception {
		Notification n = poll("1714550400");
		assertEquals("电视问政直播：城市交通治理", n.tickerText.toString());
		// Sending the pending intent starts the activity, which Robolectric records on the
		// application's shadow.
		n.contentIntent.send();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
		NewsInfo ni = (NewsInfo) i.getSerializableExtra("newsInfo");
		assertEquals(158, ni.id);
		assertEquals("电视问政直播：城市交通治理", ni.title);

		// started again, it sends the stored dateline and the server answers the next article only
		n = poll("1714636800");
		assertEquals("市政府召开常务会议部署地铁建设", n.tickerText.toString());
		n.contentIntent.send();
		ni = (NewsInfo) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getSerializableExtra("newsInfo");
		assertEquals(300, ni.id);
	}

	@Test
	public void theNoticeStartedAtBootOpensThePushedArticleWithItsContent() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts reach receivers through the main looper, so idling it runs them before the
		// started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Polls with the exact intent the boot receiver started, so the service under test is the
		// one started at boot.
		poll("1714550400", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).contentIntent.send();
		NewsDetailActivity a = open(NewsDetailActivity.class, nextStarted());
		WebView wv = a.findViewById(R.id.wv_content_newsdetail);
		until(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);

		NewsInfo article = new NewsInfo();
		// Fetches article 158's detail straight from the stub and parses it with the app's own
		// parser, giving the content the screen should load.
		WAPI.parse_information_detail_content(WAPI.get_content_from_remote_url("http://news.example:80/plugin.php?id=nantong_source:api_get_article_info&tid=158", 0), new ArrayList<String>(), article);
		assertTrue(article.content.length() > 0);
		assertEquals(article.content, shadowOf(wv).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void bootStartsThePushServiceOnlyWhenPushIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// With need_push false in ntclient_config, the same boot broadcast must start no service.
		app.getSharedPreferences("ntclient_config", Context.MODE_PRIVATE).edit().putBoolean("need_push", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}

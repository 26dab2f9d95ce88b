/*
 * Background service that polls a remote endpoint for push articles and posts a system
 * notification when a poll returns one. onCreate starts a single PushThread. When the network is
 * open, the thread requests items after the saved dateline, fetches the article detail, notifies,
 * and saves the returned dateline so the next request starts from it. The loop sleeps twenty
 * minutes between polls and exits after a wake-up once onDestroy has set isHandStop.
 */
package com.belvenix.mobile.zs.ntclient.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.activity.NewsDetailActivity;
import com.belvenix.mobile.zs.ntclient.model.PreferencesModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.utils.BitmapUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 推送后台服务
 */
public class PushService extends Service {
	/**
	 * Set by onDestroy and read by the polling thread only after each sleep, so the thread can
	 * keep running for up to one interval after the service is destroyed.
	 */
	private boolean	isHandStop = false;
	@Override
	public void onCreate() { new PushThread().start(); }
	
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		isHandStop = true;
	}
	/**
	 * 发送推送通知
	 * @param msg
	 * @param ni
	 */
	private void sendNotice(String msg, NewsInfo ni) {
		String packageName = getPackageName();
		NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		//下面是点击notification，启动的activity设置
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, msg, when);
		// FLAG_AUTO_CANCEL removes the notification when it is tapped, and DEFAULT_ALL uses the
		// default sound, vibration and lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		
		//初始化自定义控件
		Drawable d = getResources().getDrawable(icon);
		
		// The custom layout replaces the standard notification content, so the icon and text are
		// set on it explicitly.
		RemoteViews rv = new RemoteViews(packageName, R.layout.app_notification);
		rv.setImageViewBitmap(R.id.image, BitmapUtils.drawableToBitmap(d));
		rv.setTextViewText(R.id.text, msg);
		notification.contentView = rv;

		//点击通知要启动的activity
		Intent intent = new Intent(this, NewsDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra("fromNotification", true);
		// The NewsInfo travels as a Serializable extra, and fromNotification marks the launch as
		// coming from a notification.
		intent.putExtra("newsInfo", ni);

		// FLAG_UPDATE_CURRENT refreshes the extras of any existing PendingIntent with request code
		// 0, so a tap opens the latest pushed item.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		// With a fixed notification id, each new push replaces the previous notification instead
		// of stacking.
		notificationManager.notify(2344578, notification);
	}
	
	
	
	/**
	 * 实现获取远程推送信息的线程
	 */
	private class PushThread extends Thread {
		/**
		 * 1000 ms * 60 * 20 = 1,200,000 ms, which is twenty minutes.
		 */
		public static final long SLEEPTIME = 1000 * 60 * 20;
		private PreferencesModel mModel;
		
		@Override
		public void run() {
			super.run();
			mModel = PreferencesModel.getInstance(PushService.this);
			while (true) {
				if (NetworkUtils.isOpenNetwork(PushService.this)) {
					String pushtime = mModel.get_pushtime_config();
					// The last saved dateline is sent as the dateline query parameter.
					String remotestr = WAPI.get_content_from_remote_url("http://news.example:80/plugin.php?id=nantong_source:api_get_push_article&dateline=" + pushtime, 0);
					HashMap<String, String> msgmap = new HashMap<String, String>();
					int result = WAPI.parse_push_result(remotestr, msgmap);
					
					// An absent or empty dateline means nothing is pushed this round. When
					// dateline is present, type, subject and tid are trimmed without null checks.
					if (msgmap.get("dateline") != null && !("".equals(msgmap.get("dateline")))) {
						String type = msgmap.get("type").trim();
						String msg = msgmap.get("subject").trim();
						String newsid = msgmap.get("tid").trim();
						pushtime = msgmap.get("dateline").trim();
						NewsInfo ni = new NewsInfo();
						// A non-numeric tid makes parseInt throw, and nothing here catches it, so
						// the thread ends.
						ni.id = Integer.parseInt(newsid);
						ni.title = msg;
						ni.type = type;
						// Only a zero result with a non-empty subject triggers the detail fetch,
						// the notice and the dateline save. Otherwise the stored dateline stays
						// and the same request repeats at the next poll.
						if (result == 0 && !"".equals(msg)) {
							// ni is handed to the detail parser together with a fresh list that is
							// discarded afterwards.
							WAPI.parse_information_detail_content(WAPI.get_content_from_remote_url("http://news.example:80/plugin.php?id=nantong_source:api_get_article_info&tid=" + ni.id, 0), new ArrayList<String>(), ni);
							sendNotice(msg, ni);
							if (!"".equals(pushtime)){
								mModel.save_pushtime_config(pushtime);
							}
						}
					}
				}
				
				// The sleep comes before the stop check, so a stop is noticed only after a full
				// interval. An interrupt just prints the trace and falls through to the check.
				try {
					PushThread.sleep(SLEEPTIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (isHandStop) {
					break;
				}
			}
		}
	}
}

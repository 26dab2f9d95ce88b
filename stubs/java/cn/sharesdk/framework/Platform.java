/*
 * Stand-in for ShareSDK (cn.sharesdk, outside share service): one share target. share() records
 * the params in ShareSDK.SHARED and answers the listener on a new thread. The WeChat targets fail
 * with WechatClientNotExistException when the WeChat client (com.tencent.mm) is not installed,
 * as the service did; every other share completes.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	private static final int ACTION_SHARE = 9;
	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	private final Context mContext;
	private final String mName;
	private PlatformActionListener mListener;

	Platform(Context context, String name) {
		mContext = context;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void share(ShareParams sp) {
		final HashMap<String, Object> item = new HashMap<String, Object>(sp.mParams);
		item.put("platform", mName);
		ShareSDK.SHARED.add(item);
		final PlatformActionListener listener = mListener;
		if (listener == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if ((Wechat.NAME.equals(mName) || WechatMoments.NAME.equals(mName))
						&& !isInstalled(WECHAT_PACKAGE)) {
					listener.onError(Platform.this, ACTION_SHARE,
							new WechatClientNotExistException());
				} else {
					listener.onComplete(Platform.this, ACTION_SHARE, item);
				}
			}
		}.start();
	}

	private boolean isInstalled(String packageName) {
		try {
			mContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** What to share; each platform's ShareParams extends this one. */
	public static class ShareParams {
		final HashMap<String, Object> mParams = new HashMap<String, Object>();

		public void setText(String text) {
			mParams.put("text", text);
		}

		public void setTitle(String title) {
			mParams.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			mParams.put("titleUrl", titleUrl);
		}

		public void setUrl(String url) {
			mParams.put("url", url);
		}

		public void setImageUrl(String imageUrl) {
			mParams.put("imageUrl", imageUrl);
		}

		public void setImagePath(String imagePath) {
			mParams.put("imagePath", imagePath);
		}

		public void setShareType(int shareType) {
			mParams.put("shareType", shareType);
		}

		public void setSite(String site) {
			mParams.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			mParams.put("siteUrl", siteUrl);
		}

		public void setAddress(String address) {
			mParams.put("address", address);
		}
	}
}

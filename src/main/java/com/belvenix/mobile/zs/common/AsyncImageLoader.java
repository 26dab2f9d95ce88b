/*
 * Loads images into ImageViews off the UI thread using two cache levels. The first is a
 * process-wide map of soft references keyed by cache file path. The second is files on external
 * storage named from the URL's hash. load records each ImageView's newest key in mRequests, hands
 * misses to a shared three-thread pool that downloads (when a URL is given) and decodes, then
 * posts the bitmap to the main looper, where it is set only if the view still wants that key. The
 * blocking getTheImage(url, type) uses the same file names, download and decode steps, but not the
 * memory cache.
 */
package com.belvenix.mobile.zs.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;
import com.belvenix.mobile.zs.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：先查内存，再查SD卡上的缓存文件，都没有时下载到缓存目录（大图 CACHE_IAMGE，
 * 小图 CACHE_SMALL_IMAGE），解码后在UI线程设置给 ImageView。列表中的 ImageView 会被复用，
 * 只有该 ImageView 最后一次请求的图片才会被设置上去。
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";
	/** 小图解码后的最小边长 px */
	private static final int SMALL_SIZE = 200;
	/**
	 * Shared by every loader instance, so at most three downloads or decodes run at once across
	 * the app and further requests queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Keyed by cache file path, so the large and small versions of one URL are separate entries;
	 * once the VM clears a soft reference, the file is decoded again on the next request.
	 */
	private static final Map<String, SoftReference<Bitmap>> sCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Bound to the main looper so decoded bitmaps are applied on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** 每个 ImageView 最后请求的文件 */
	private final Map<ImageView, String> mRequests = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Large image: decoded at full size (size 0) from the CACHE_IAMGE folder; an empty or null URL
	 * is ignored and the view keeps whatever it showed.
	 */
	public void LoadImage(String url, ImageView iv) {
		if (!TextUtils.isEmpty(url)) {
			load(url, cacheFile(url, SDcardUtils.CACHE_IAMGE), 0, iv);
		}
	}

	public void LoadSmallImage(String url, ImageView iv) {
		if (!TextUtils.isEmpty(url)) {
			load(url, cacheFile(url, SDcardUtils.CACHE_SMALL_IMAGE), SMALL_SIZE, iv);
		}
	}

	/** 显示本地图片文件 */
	public void LoadImageFromFile(String path, ImageView iv) {
		if (!TextUtils.isEmpty(path)) {
			// A null URL tells the worker to skip downloading, so a missing file just fails to
			// decode and the view is left unchanged.
			load(null, new File(path), 0, iv);
		}
	}

	/** 已缓存图片的文件路径（大图优先），没有缓存时返回 null */
	public String getTheImage(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		File file = cacheFile(url, SDcardUtils.CACHE_IAMGE);
		if (!file.exists()) {
			file = cacheFile(url, SDcardUtils.CACHE_SMALL_IMAGE);
		}
		return file.exists() ? file.getPath() : null;
	}

	/**
	 * 取得图片，type 为 1 时取大图，否则取小图；没有缓存时在当前线程下载，所以不能在UI线程调用。
	 * 失败返回 null。
	 */
	public Bitmap getTheImage(String url, int type) {
		File file = cacheFile(url, type == 1 ? SDcardUtils.CACHE_IAMGE
				: SDcardUtils.CACHE_SMALL_IMAGE);
		// Downloads only on a cache miss; a failed download returns null and leaves no cache file.
		if (!file.exists() && !download(url, file)) {
			return null;
		}
		return decode(file, type == 1 ? 0 : SMALL_SIZE);
	}

	private void load(final String url, final File file, final int size, final ImageView iv) {
		final String key = file.getPath();
		// Recorded before the memory check so that, on a recycled view, the newest request wins:
		// late callbacks of earlier requests compare against this key.
		mRequests.put(iv, key);
		SoftReference<Bitmap> ref = sCache.get(key);
		Bitmap cached = ref == null ? null : ref.get();
		if (cached != null) {
			// A memory hit is set synchronously on the calling thread, so callers must be on the
			// UI thread.
			iv.setImageBitmap(cached);
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (url != null && !file.exists() && !download(url, file)) {
					return;
				}
				final Bitmap bmp = decode(file, size);
				if (bmp == null) {
					return;
				}
				// Cached even if the view has since moved on, so the next request for this file is
				// a memory hit.
				sCache.put(key, new SoftReference<Bitmap>(bmp));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Sets the bitmap only if this view's latest request is still this key,
						// e.g. a row rebound from item A to item B drops A's late result.
						if (key.equals(mRequests.get(iv))) {
							iv.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private static File cacheFile(String url, String dir) {
		// The same URL always gives the same name; e.g. a hashCode of 255 gives the file "ff", and
		// -1 gives "ffffffff".
		return new File(dir, Integer.toHexString(url.hashCode()));
	}

	/** 下载到临时文件，完整后再改名为缓存文件 */
	private static boolean download(String url, File file) {
		file.getParentFile().mkdirs();
		// The temp name carries the thread id so two pool threads fetching the same URL never
		// write one file, and the rename only publishes a complete download.
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 counts as failure and leaves no cache file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			// Returns false if the rename does not succeed.
			return tmp.renameTo(file);
		} catch (IOException e) {
			LogUtils.printError(TAG, "download " + url + " failed: " + e);
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** size 大于 0 时按2的倍数缩小，使短边不小于 size */
	private static Bitmap decode(File file, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (size > 0) {
			opts.inJustDecodeBounds = true;
			// The bounds-only pass fills outWidth/outHeight without allocating pixels.
			BitmapFactory.decodeFile(file.getPath(), opts);
			int sample = 1;
			// Halves while the short side would still be at least size after the next halving: for
			// 1000x800 with size 200, 800/2=400 and 800/4=200 pass, 800/8=100 stops, so sample is
			// 4 and the bitmap is about 250x200.
			while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= size) {
				sample *= 2;
			}
			opts.inSampleSize = sample;
			opts.inJustDecodeBounds = false;
		}
		// Returns null if the file is missing or not a decodable image.
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}
}

/*
 * Keeps one instance per application context with a lazily started Volley queue, the server
 * addresses and an image loader. addRequest builds the queue on first use. release cancels every
 * request, stops the queue and the image pool and clears the memory cache; the queue and pool are
 * rebuilt on next use. load shows a cached bitmap at once; otherwise a placeholder, then a pool
 * thread reads or downloads a file and decodes it to the target size. The result is posted to the
 * main thread, where targetUrls drops it if the target has since asked for another url.
 */
package com.cn21.flowcon.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.cn21.flowcon.R;
import com.cn21.flowcon.ui.image.ImageViewTarget;
import com.cn21.flowcon.ui.image.Target;
import com.cn21.flowcon.ui.image.TextViewTarget;
import com.cn21.flowcon.util.ImageUtil;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.cn21.lib.log.Md5Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 平台接口的请求队列、地址、密钥和网络图片的加载。
 * The base URL is the setting platform_base_url, or the JVM property flowcon.base.url when set;
 * the other servers' settings (share and feedback pages) follow the same property.
 */
public class NetworkController {
	private static NetworkController instance;

	private final Context context;
	private RequestQueue requestQueue;
	private ExecutorService imageExecutor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * With no sizeOf override the limit counts entries, so up to 64 bitmaps are kept whatever
	 * their byte size.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(64);
	// target id -> url last asked for it, so a reused view shows only its latest image
	private final Map<Integer, String> targetUrls = new HashMap<Integer, String>();

	private NetworkController(Context context) {
		this.context = context;
	}

	public static synchronized NetworkController getInstance(Context context) {
		Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		// Keyed to the application context when there is one; a call with any other context builds
		// a new instance.
		if (instance == null || instance.context != appContext) {
			instance = new NetworkController(appContext);
		}
		return instance;
	}

	/**
	 * @return [0] appId, [1] appSecret
	 */
	public static String[] getAppCredentials(Context context) {
		return new String[] { context.getString(R.string.platform_app_id),
				context.getString(R.string.platform_app_secret) };
	}

	public String getBaseUrl() {
		return getDefaultBaseUrl();
	}

	public String getDefaultBaseUrl() {
		return getServerUrl(R.string.platform_base_url);
	}

	/** The address of the server that a setting (e.g. R.string.share_base_url) names. */
	public String getServerUrl(int settingId) {
		// A non-empty property overrides every setting id, so all servers then share that one
		// address.
		String url = System.getProperty("flowcon.base.url");
		return TextUtils.isEmpty(url) ? context.getString(settingId) : url;
	}

	public String buildUrl(String path) {
		return getBaseUrl() + path;
	}

	public synchronized void addRequest(Request request) {
		// synchronized keeps two threads from each creating a queue; its disk cache lives under
		// cacheDir/volley.
		if (requestQueue == null) {
			requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
					new BasicNetwork(new HurlStack()));
			requestQueue.start();
		}
		requestQueue.add(request);
	}

	public synchronized void release() {
		if (requestQueue != null) {
			// A filter that accepts every request cancels all pending ones before the queue stops.
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			requestQueue.stop();
			requestQueue = null;
		}
		if (imageExecutor != null) {
			imageExecutor.shutdownNow();
			imageExecutor = null;
		}
		memoryCache.evictAll();
	}

	public void loadImage(String url, ImageView view, int placeholderRes, int errorRes) {
		load(url, new ImageViewTarget(view), view.getWidth(), view.getHeight(), placeholderRes, errorRes);
	}

	/**
	 * @param direction 1 above the text, 2 left of it (3 right, 4 below)
	 */
	public void loadTextImage(String url, TextView view, int direction, int sizePx, int placeholderRes, int errorRes) {
		load(url, new TextViewTarget(view, sizePx, direction), sizePx, sizePx, placeholderRes, errorRes);
	}

	// Shows the placeholder, then the image from memory, the disk cache or the network (in that order).
	private void load(final String url, final Target target, final int width, final int height,
					  int placeholderRes, final int errorRes) {
		final int id = target.getId();
		// The url is recorded for the target id before any early return, so a newer call, even
		// with a null url, makes any earlier load for that target be dropped when it finishes.
		Bitmap cached = url == null ? null : memoryCache.get(url);
		synchronized (targetUrls) {
			targetUrls.put(id, url);
		}
		if (cached != null) {
			target.setBitmap(cached);
			return;
		}
		target.setResource(placeholderRes);
		// An empty or null url replaces the placeholder with the error resource at once and starts
		// no download.
		if (TextUtils.isEmpty(url)) {
			target.setResource(errorRes);
			return;
		}
		synchronized (this) {
			// Three worker threads, created on first load and again after release.
			if (imageExecutor == null) imageExecutor = Executors.newFixedThreadPool(3);
			imageExecutor.execute(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = null;
					try {
						File dir = AppUtils.getDiskCacheDir(context, "images");
						if (dir == null) dir = context.getCacheDir();
						dir.mkdirs();
						// Named by the MD5 hex of the url, so one url always maps to one file, and
						// an existing file is decoded without downloading.
						File file = new File(dir, Md5Utils.md5Hex(url));
						if (!file.exists()) AppUtils.downloadImage(url, file, 8000);
						if (file.exists()) bitmap = ImageUtil.decodeSampledBitmap(file.getPath(), width, height);
						// A file that fails to decode is deleted so a later load downloads it
						// again. The cache key is the url alone, so another size gets the bitmap
						// decoded for the first size.
						if (bitmap == null) file.delete();
						else memoryCache.put(url, bitmap);
					} catch (Exception ex) {
						Logger.logWithException("加载图片失败：" + url, ex);
					}
					final Bitmap result = bitmap;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (targetUrls) {
								// Only the latest url for this target is applied, e.g. a reused
								// row asks for A then B, and when A ends first the map holds B, so
								// A is dropped.
								if (!url.equals(targetUrls.get(id))) return;
								targetUrls.remove(id);
							}
							// A null result, from a failed download, decode or any exception,
							// shows errorRes.
							if (result != null) target.setBitmap(result);
							else target.setResource(errorRes);
						}
					});
				}
			});
		}
	}
}

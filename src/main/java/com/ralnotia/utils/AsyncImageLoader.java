package com.ralnotia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.ralnotia.tab.view.BrowseView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures from the network for BrowseViews. A picture this loader already holds is
 * answered at once; otherwise it is downloaded on a background thread and handed to the callback
 * on the main thread. AsyncLoader_ForImageView loads through the same code.
 */
public class AsyncImageLoader {

	/** A few download threads shared by all loaders; daemons, so they never keep the app alive. */
	private static final ExecutorService DOWNLOADER = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "AsyncImageLoader");
					t.setDaemon(true);
					return t;
				}
			});

	/** The screen the pictures are loaded for. */
	private Context context;

	/** url -> picture. Soft references let the system take them back when memory runs low. */
	private final Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public AsyncImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * The picture at url when this loader already holds it; otherwise null, and the picture is
	 * downloaded and handed to callBack on the main thread (only if it could be decoded).
	 */
	public Bitmap loadImage(final BrowseView view, String url,
			final ImageDownloadedCallBack callBack) {
		return load(url, new OnBitmapLoaded() {
			public void onBitmapLoaded(Bitmap bitmap) {
				callBack.onImageDownloaded(view, bitmap);
			}
		});
	}

	/** Told on the main thread when a download has given a picture. */
	interface OnBitmapLoaded {
		void onBitmapLoaded(Bitmap bitmap);
	}

	/**
	 * The download-and-cache code of both loaders: the cached picture at once, or null and a
	 * download that ends in listener.onBitmapLoaded on the main thread.
	 */
	Bitmap load(final String url, final OnBitmapLoaded listener) {
		synchronized (imageCache) {
			SoftReference<Bitmap> ref = imageCache.get(url);
			if (ref != null) {
				Bitmap bitmap = ref.get();
				if (bitmap != null && !bitmap.isRecycled()) {
					return bitmap;
				}
				imageCache.remove(url);
			}
		}
		DOWNLOADER.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				synchronized (imageCache) {
					imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onBitmapLoaded(bitmap);
					}
				});
			}
		});
		return null;
	}

	/** GETs the url and decodes the answer; null on any failure or a non-200 status. */
	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public interface ImageDownloadedCallBack {
		void onImageDownloaded(BrowseView imageView, Bitmap bitmap);
	}

}

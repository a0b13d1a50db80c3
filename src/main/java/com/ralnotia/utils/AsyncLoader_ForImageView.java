package com.ralnotia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Loads pictures from the network for ImageViews, as AsyncImageLoader does for BrowseViews and
 * through its code: a picture this loader already holds is answered at once, otherwise it is
 * downloaded and handed to the callback on the main thread.
 */
public class AsyncLoader_ForImageView {

	/** Does the downloading and keeps this loader's pictures. */
	private AsyncImageLoader loader;

	public AsyncLoader_ForImageView(Context context) {
		loader = new AsyncImageLoader(context);
	}

	/**
	 * The picture at url when this loader already holds it; otherwise null, and the picture is
	 * downloaded and handed to callBack on the main thread (only if it could be decoded).
	 */
	public Bitmap loadImage(final ImageView imageView, String url,
			final ImageDownloadedCallBack callBack) {
		return loader.load(url, new AsyncImageLoader.OnBitmapLoaded() {
			public void onBitmapLoaded(Bitmap bitmap) {
				callBack.onImageDownloaded(imageView, bitmap);
			}
		});
	}

	public interface ImageDownloadedCallBack {
		void onImageDownloaded(ImageView imageView, Bitmap bitmap);
	}

}

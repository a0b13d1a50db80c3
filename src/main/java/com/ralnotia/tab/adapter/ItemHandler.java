/*
 * Bundles a context, an image id and a view behind plain getters and setters. shareWeibo builds an
 * Intent for WeiboShareActivity from the stored context, so setContext must come first.
 */
package com.ralnotia.tab.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ItemHandler {
	private Context context;
	private int imgId;
	private View imageView;

	public void shareWeibo() {
		Intent intent = new Intent(context,WeiboShareActivity.class);
		
	}

	
	public View getImageView() {
		return imageView;
	}

	public void setImageView(View imageView) {
		this.imageView = imageView;
	}

	public int getImgId() {
		return imgId;
	}

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}

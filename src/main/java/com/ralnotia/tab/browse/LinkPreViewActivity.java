/*
 * Shows a translucent pop-up preview of a link, with an optional preview picture and a description
 * taken from the starting intent's extras. Tapping the picture or the description opens
 * WebViewActivity with the link URL and closes the pop-up. A touch that no view consumes closes
 * the pop-up.
 */
package com.ralnotia.tab.browse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotia.tab.R;
import com.ralnotia.utils.AsyncLoader_ForImageView;
import com.ralnotia.utils.Common;

/**
 * 链接预览
 * 
 */
public class LinkPreViewActivity extends Activity implements View.OnClickListener {

	private String linkUrl, linkDetail, linkImgPreUrl;
	private ImageView iv_linkimg_pre;
	private TextView tv_link_url, tv_link_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_webpro);
		setView();
		setListener();
		init();
	}

	private void setView() {
		iv_linkimg_pre = (ImageView) findViewById(R.id.iv_webimg_pre);
		tv_link_detail = (TextView) findViewById(R.id.tv_link_detail);
	}

	private void setListener() {
		iv_linkimg_pre.setOnClickListener(this);
		tv_link_detail.setOnClickListener(this);
	}

	private void init() {
		setAlpha();
		tv_link_detail.setTextColor(Color.WHITE);
		linkUrl = getIntent().getStringExtra("linkUrl");
		linkDetail = getIntent().getStringExtra("linkDetail");
		linkImgPreUrl = getIntent().getStringExtra("linkImgPreUrl");
		/** 判断链接Url是否存在 */
		if (linkUrl == null || linkUrl.equals("") || linkUrl.equals("null")
				|| linkUrl.equals("空")) {
			// This placeholder text is what gets passed to WebViewActivity as "url" when no link
			// was supplied.
			linkUrl = "暂时未解析到链接Url";
		}
		/** 判断链接详情是否存在 */
		if (linkDetail == null || linkDetail.equals("")
				|| linkDetail.equals("null") || linkDetail.equals("空")) {
			linkDetail = "主人，呜呜" + "\r\n" + "暂时未解析到链接预览详情";
		}
		tv_link_detail.setText(linkDetail);
		showPreImg();

	}

	private void showPreImg() {
		// When the picture URL is missing or "null", no loading is started and the image view
		// keeps its layout default.
		if (linkImgPreUrl == null || linkImgPreUrl.equals("")
				|| linkImgPreUrl.equals("null")) {
		} else {
			AsyncLoader_ForImageView imageLoader = new AsyncLoader_ForImageView(
					LinkPreViewActivity.this);
			if (linkImgPreUrl != null && !linkImgPreUrl.equals("")) {
				Bitmap bitmap = imageLoader.loadImage(iv_linkimg_pre,
						linkImgPreUrl,
						new AsyncLoader_ForImageView.ImageDownloadedCallBack() {

							@Override
							public void onImageDownloaded(ImageView iv,
									Bitmap bitmap) {
								iv.setImageBitmap(bitmap);
							}
						});
				// A non-null return is shown at once; otherwise the callback sets the picture once
				// it arrives.
				if (bitmap != null) {
					iv_linkimg_pre.setImageBitmap(bitmap);
				}
			}
		}
	}

	/** 设置背景颜色的透明度 */
	private void setAlpha() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The shared alpha value makes the whole pop-up window translucent.
		lp.alpha = Common.alpha;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent(LinkPreViewActivity.this, WebViewActivity.class);
		it.putExtra("url", linkUrl);
		startActivity(it);
		finish();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
       // Activity.onTouchEvent only receives touches that no view handled, so touching outside the
       // picture and text closes the preview on the first event.
       finish();
       return super.onTouchEvent(event);
      
     } 
}

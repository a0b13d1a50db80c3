package com.ralnotia.tab.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.ralnotia.tab.R;
import com.ralnotia.tab.login.AccessTokenKeeper;
import com.ralnotia.utils.Common;

/**
 * 分享到微博：显示BrowseAdapter保存的图片（Common.filePath/Common.pictToShareName），输入文字后
 * 用微博登录时保存的Token把文字和图片发出去，成功后关闭。
 */
public class WeiboShareActivity extends Activity {

	private EditText et_share_text;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weibo_share);
		et_share_text = (EditText) findViewById(R.id.et_share_text);
		bitmap = BitmapFactory.decodeFile(Common.filePath + "/" + Common.pictToShareName);
		if (bitmap != null) {
			((ImageView) findViewById(R.id.iv_share_pic)).setImageBitmap(bitmap);
		}
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private void share() {
		StatusesAPI statusesAPI = new StatusesAPI(AccessTokenKeeper.readAccessToken(this));
		statusesAPI.upload(et_share_text.getText().toString(), bitmap, null, null, new RequestListener() {
			@Override
			public void onComplete(String response) {
				Toast.makeText(WeiboShareActivity.this, "分享成功", Toast.LENGTH_LONG).show();
				finish();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				Toast.makeText(WeiboShareActivity.this, "分享失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}
}

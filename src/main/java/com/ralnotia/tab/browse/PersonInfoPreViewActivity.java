/*
 * Shows a small translucent pop-up with a picture owner's nickname and face picture, placed near
 * the top-right corner at offsets given by the starting intent. The name falls back to a fixed
 * message when it is missing, and the face picture is loaded only when a usable URL is supplied.
 * Any touch that no view handles closes the pop-up.
 */
package com.ralnotia.tab.browse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotia.tab.R;
import com.ralnotia.utils.AsyncLoader_ForImageView;
import com.ralnotia.utils.Common;

/**
 * 图片主人预览
 * 
 */
public class PersonInfoPreViewActivity extends Activity {
	private String faceUrl, personName;
	private ImageView iv_person_face;
	private TextView tv_person_name;
	private int x,y;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personinfo_preview);
		setView();
		setListener();
		init();
	}

	private void setView() {
		iv_person_face = (ImageView) findViewById(R.id.iv_person_face);
		tv_person_name = (TextView) findViewById(R.id.tv_person_name);
	}

	private void setListener() {

	}

	private void init() {
		// Offsets default to 100 when the caller sends none.
		x=getIntent().getIntExtra("x", 100);
		y=getIntent().getIntExtra("y", 100);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// With TOP | RIGHT gravity, lp.x counts from the right edge and lp.y from the top, so x =
		// 100, y = 100 puts the window 100 pixels in from the top-right corner.
		dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
		lp.x = x; // 新位置X坐标
		lp.y = y; // 新位置Y坐标
		lp.alpha = Common.alpha;
		dialogWindow.setAttributes(lp);
		faceUrl = getIntent().getStringExtra("faceUrl");
		personName = getIntent().getStringExtra("personName");
		/** 判断主人昵称是否存在 */
		if (personName == null || personName.equals("")
				|| personName.equals("null") || personName.equals("空")) {
			tv_person_name.setText("Sorry 未解析到主人昵称！");
		} else {
			tv_person_name.setText(personName);
		}

		// An empty, "null" or "空" face URL skips loading, so the face view keeps its layout
		// default.
		if (faceUrl == null || faceUrl.equals("") || faceUrl.equals("null")
				|| faceUrl.equals("空")) {
		} else {
			showFaceImage();
		}
	}

	private void showFaceImage() {
		AsyncLoader_ForImageView imageLoader = new AsyncLoader_ForImageView(
				PersonInfoPreViewActivity.this);
		if (faceUrl != null && !faceUrl.equals("")) {
			Bitmap bitmap = imageLoader.loadImage(iv_person_face, faceUrl,
					new AsyncLoader_ForImageView.ImageDownloadedCallBack() {

						@Override
						public void onImageDownloaded(ImageView iv_person_face,
								Bitmap bitmap) {
							iv_person_face.setImageBitmap(bitmap);
						}
					});
			// A non-null return is shown at once; otherwise the callback sets the picture once it
			// arrives.
			if (bitmap != null) {
				iv_person_face.setImageBitmap(bitmap);
			}
		}

	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
       finish();
       return super.onTouchEvent(event);
      
     } 
}

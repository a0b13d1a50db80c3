/*
 * Loads the image named by the "path" extra, downsampled to about 700 px on its longer side, with
 * its EXIF rotation applied. The image goes into an EditImageView, where the user can rotate it.
 * Confirm saves the view's new photo to Common.picToHandle and opens FeatherActivity (request 14).
 * Its result opens AddTagActivity (request 11), whose "flag" either closes this screen or reopens
 * the editor. Back and cancel return RESULT_OK with the flag Common.fromLibOrCamera.
 */
package com.ralnotia.tab.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.ralnotia.tab.R;
import com.ralnotia.tab.view.EditImageView;
import com.ralnotia.utils.BitmapUtil;
import com.ralnotia.utils.Common;

import java.io.File;
import java.io.IOException;

public class ImageEditActivity extends Activity {
	
	private LinearLayout ll_confirm,ll_rotation,ll_cancel;
	private EditImageView editView;
	private Bitmap bitmap;
	private int rotationDegree;
	/**
	 * Target length in pixels for the longer side of the decoded image.
	 */
	private final float MAX_PIC_W_H = 700;
	

 
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_image);
		// A missing path or an undecodable file leaves bitmap null, the log line in
		// getImageFromLib then throws, and the screen shows a toast and closes.
		try {
			setView();
			setListener();
			init();
		} catch (Exception e) {
			System.out.println("获取图片错误："+e.toString());
			Toast.makeText(this, "获取图片错误", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public void setView(){
		ll_confirm = (LinearLayout)findViewById(R.id.ll_confirm);
		ll_rotation = (LinearLayout)findViewById(R.id.ll_rotation);
		ll_cancel   =(LinearLayout)findViewById(R.id.ll_cancel);
		editView = (EditImageView)findViewById(R.id.imageDisplay);      
	}
	
	public void setListener(){
		ll_confirm.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				bitmap = editView.CreatNewPhoto();
				
				// mkdir creates only the last level of Common.filePath.
				File dir = new File(Common.filePath);
				if(!dir.exists()){
					dir.mkdir();
				}
				BitmapUtil.saveBitmap2file(bitmap, Common.picToHandle);
				// Safe to recycle at this point, because the editor reads the saved file and not
				// this bitmap.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();					
					bitmap = null;
				}
				picHandler();
				
			
			}
		});
		ll_cancel.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// Cancel reuses the back-key path, so it also returns RESULT_OK with the current
				// flag.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
		ll_rotation.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				editView.totationRightTangle();
			}
		});
	}

	public void init(){
		
		// Must run first, because it fills bitmap and rotationDegree, which the following view
		// calls use.
		getImageFromLib();
		editView.setBitmap(bitmap);
		editView.setImageBitmap(bitmap);					
		editView.init();
		editView.setInitMatrix(rotationDegree);
		editView.fillCenter();		
		
	}
	
	
	
	public void picHandler(){   
		String featherApiKey="YOUR_AVIARY_API_SECRET";
		String[] tools ={ "EFFECTS", "SHARPNESS", "CONTRAST", "SATURATION", "RED_EYE","BLUR","WHITEN","DRAW","STICKERS","TEXT","BLEMISH","MEME","ENHANCE","BORDERS","SPLASH" };
		
		String picPath = Common.picToHandle;
		String addTagPath = Common.picToAddTag;
		
		Intent newIntent = new Intent(ImageEditActivity.this,FeatherActivity.class);
		newIntent.setData(Uri.parse(picPath));
		newIntent.putExtra("extra-api-key-secret", featherApiKey);
		newIntent.putExtra("tools-list", tools);
		newIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(addTagPath));
		newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG);		
		startActivityForResult(newIntent, 14);
				
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		if (resultCode == RESULT_OK) {
 			
 			switch(requestCode){
 			
 			case 11:	
 				// Flag 1 records 1 in Common.fromLibOrCamera and returns it to the caller. Flag 2
 				// reopens the editor on the same file, and any other value does nothing.
 				int flag=data.getIntExtra("flag", 0);
				if(flag==1){
					Common.fromLibOrCamera=1;
					Intent i=new Intent();
					i.putExtra("flag", Common.fromLibOrCamera);
					setResult(RESULT_OK,i);
					finish();
				}if(flag==2) {
					picHandler();
				}
 			
 				break;
 			case 14:
				Bundle extras = data.getExtras();
				if (extras != null) {
					extras.getBoolean("bitmap-changed");
					
					Intent intent_addTag = new Intent(
							ImageEditActivity.this, AddTagActivity.class);
					startActivityForResult(intent_addTag, 11);
					
				}

 				break;
 			}
 		}
 	}
 	
 	
	private void getImageFromLib(){
		String imgPath=getIntent().getExtras().getString("path");		
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.Options optionsReal = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds-only decode returns null and only fills outWidth and outHeight.
		bitmap = BitmapFactory.decodeFile(imgPath, options);
		float picWidth = options.outWidth;
		float picHeight = options.outHeight;
		float max = picWidth>picHeight?picWidth:picHeight;
		if (picWidth > picHeight) {
			optionsReal.outWidth = (int) (MAX_PIC_W_H);
			optionsReal.outHeight = (int) (MAX_PIC_W_H / picWidth * picHeight);
		} else {
			optionsReal.outHeight = (int) MAX_PIC_W_H;
			optionsReal.outWidth = (int) (MAX_PIC_W_H / picHeight * picWidth);
		}
		// Downsample so the longer side ends up near MAX_PIC_W_H
		int insampleSize = (int) (max/MAX_PIC_W_H);
		if(insampleSize == 0){
			insampleSize = 1;
		}
		// Example: a 3264x2448 photo gives 3264 / 700 = 4 after truncation, which decodes at
		// 816x612. Sources whose longer side is under 700 px give 0, which is raised to 1.
		optionsReal.inSampleSize = insampleSize; 
		optionsReal.inJustDecodeBounds = false;
		optionsReal.inPreferredConfig = Bitmap.Config.RGB_565;
		optionsReal.inPurgeable = true;
		optionsReal.inInputShareable = true;  
		bitmap =  BitmapFactory.decodeFile(imgPath, optionsReal);
		// Reads the orientation from the original file, because the decoded bitmap carries no EXIF
		// data.
		rotationDegree = getExifOrientation(imgPath);
		
		Log.d("尼玛", "picWid..."+picWidth+"...picHeight..."+picHeight+"...outWidth..."+bitmap.getWidth()+"...outHeight..."+bitmap.getHeight()+"...insampleSize"+insampleSize);
	}
	


	/**
	 * Maps the EXIF orientation to degrees. An unreadable file, a missing tag, or the normal and
	 * mirrored values all give 0.
	 */
	public static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					-1);
			if (orientation != -1)
			{
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				default:
					degree = 0;
					break;
				}

			}
		}
		return degree;
	}
	
	
	@Override
	protected void onDestroy() {		
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();					
			bitmap = null;
		}		
		super.onDestroy();
	}	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Only the first key-down is handled, so a held key does not finish twice; returning true
		// keeps the default back handling from running.
		if (keyCode == event.KEYCODE_BACK&&event.getRepeatCount()==0){
			Intent i = new Intent();
			i.putExtra("flag", Common.fromLibOrCamera);
			setResult(RESULT_OK,i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	

}

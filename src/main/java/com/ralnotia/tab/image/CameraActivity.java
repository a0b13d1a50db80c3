/*
 * Shows a square camera preview with buttons to switch cameras, cycle the flash, shoot, pick from
 * the gallery or exit. The camera's life is tied to the surface of the current CameraView:
 * surfaceCreated opens it, surfaceChanged configures it and starts the preview, and
 * surfaceDestroyed releases it. Switching cameras swaps in a new CameraView through openCamera. A
 * shot is cropped to a square, rotated, written to Common.picToHandle and opened in
 * FeatherActivity (request 14). That result starts AddTagActivity (request 11), and an OK from
 * request 11 closes this activity with RESULT_OK. A gallery pick (request 13) opens
 * ImageEditActivity instead.
 */
package com.ralnotia.tab.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.aviary.android.feather.FeatherActivity;
import com.ralnotia.tab.R;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.DisplayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class CameraActivity extends Activity {
	private ImageButton cameraSwitch;
	private ImageButton cameraFlashLight;
	private ImageButton cameraPhoto, cameraFolder;
	private RelativeLayout cameraMenu;
	private LinearLayout linearLayoutCamera;
	private CameraView cv = null;
	/**
	 * Camera id that surfaceCreated passes to Camera.open; it stays 0 until the switch button
	 * picks another id, so the first camera opened is id 0.
	 */
	private int cameraPositionIndex;
	/**
	 * 1 means the back camera is in use and 0 the front; it drives the capture rotation, the crop
	 * offset and whether the chosen flash mode is applied.
	 */
	private int cameraPosition = 1;
	/**
	 * Shared index into flashIcon and flashMode, so both arrays must keep the same length and
	 * order; 0 selects "auto".
	 */
	private int flashModeOption = 0;
	int count = 0;
	private ImageButton cameraExit;
	/**
	 * Overwritten by each new CameraView, so it refers to the latest preview surface.
	 */
	private SurfaceHolder holder = null;
	/**
	 * Non-null only between a successful surfaceCreated and the next surfaceDestroyed.
	 */
	private Camera camera;
	/** True from a shutter tap until the preview starts again, as the capture stops it. */
	private boolean shooting = false;
	private float oriPicWidth, oriPicHeight;
	public static final float DEST_WIDTH = 500;
	public final float MAX_PIC_W_H = 700;
	public static final String PREHANDLE_STRING = "/Tab/Cache.jpg";
	public static final String AFTERHANDLE_STRING = "/Tab/Tab.jpg";
	final int[] flashIcon = { R.drawable.camer_flashauto, R.drawable.camer_flashon, R.drawable.camer_flashoff };
	final String[] flashMode = { "auto", "on", "off" };
	private ProgressDialog dialog;
	private Bitmap bMap, bMapRotate;

	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		// Any setup exception is swallowed, which leaves the activity open with whatever views
		// were already wired.
		try {
			setView();
			setListener();
			init();
		} catch (Exception e) {
		}
	}

	public void setView() {
		this.linearLayoutCamera = (LinearLayout) findViewById(R.id.preciew);
		this.cameraFolder = (ImageButton) findViewById(R.id.camer_lib);
		this.cameraPhoto = (ImageButton) findViewById(R.id.camera_photo);
		this.cameraExit = (ImageButton) findViewById(R.id.camera_exit);
		this.cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);
		this.cameraFlashLight = (ImageButton) findViewById(R.id.camera_flashshot);
		this.cameraMenu = (RelativeLayout) findViewById(R.id.camera_menu);
	}

	public void setListener() {
		this.cameraExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cameraSwitch.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Scans the camera ids for the first one facing away from the current side.
				// cameraPosition flips only when such an id is found, so with a single camera a
				// tap does nothing. Example: the back camera is in use and the front is id 1, so
				// cameraPositionIndex becomes 1, a new preview is built and cameraPosition becomes
				// 0.
				Camera.CameraInfo info = new Camera.CameraInfo();
				int numCameras = Camera.getNumberOfCameras();
				for (int i = 0; i < numCameras; i++) {
					Camera.getCameraInfo(i, info);
					if (cameraPosition == 1) {
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							cameraPositionIndex = i;
							// The new surface's callbacks run after this handler returns, so they
							// already see the updated cameraPosition.
							openCamera();
							cameraPosition = 0;
							break;
						}
					} else {
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
							cameraPositionIndex = i;
							openCamera();
							cameraPosition = 1;
							break;
						}
					}

				}
			}
		});

		this.cameraPhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// camera is null between surfaceDestroyed and the next surfaceCreated, or after
				// setPreviewDisplay fails, and a capture stops the preview, so a tap then is ignored.
				if (camera == null || shooting) {
					return;
				}
				shooting = true;
				// picture receives the JPEG bytes; shooting is cleared only when surfaceChanged
				// starts the preview again.
				camera.takePicture(null, null, picture);
			}
		});
		this.cameraFolder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog stays up until onActivityResult dismisses it, whatever request or
				// result comes back.
				dialog = new ProgressDialog(CameraActivity.this);
				dialog.setIndeterminate(true);
				dialog.setMessage("正在打开本地图库，请稍等...");
				dialog.setCancelable(true);
				dialog.show();
				@SuppressWarnings("deprecation")
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent,13);
			}
		});

		this.cameraFlashLight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cycles 0, 1, 2, 0. The icon changes even with no camera open, and surfaceChanged
				// then applies the stored mode only to the back camera.
				flashModeOption++;
				flashModeOption = flashModeOption % flashIcon.length;
				cameraFlashLight.setBackgroundResource(flashIcon[flashModeOption]);
				if (camera == null) {
					return;
				}
				Camera.Parameters parameters = camera.getParameters();
				// A camera without flash (most front cameras) lists no flash modes and refuses any.
				List<String> modes = parameters.getSupportedFlashModes();
				if (modes != null && modes.contains(flashMode[flashModeOption])) {
					parameters.setFlashMode(flashMode[flashModeOption]);
					camera.setParameters(parameters);
				}
			}
		});
	}

	public void init() {
		openCamera();
		// Measures the top bar with unspecified specs to get its natural height before any layout
		// pass has run.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		findViewById(R.id.topView).measure(w, h);
		findViewById(R.id.topView).getMeasuredWidth();
		int height = findViewById(R.id.topView).getMeasuredHeight();
		// The menu sits below the square preview, filling the remaining screen height
		LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Example: on a 720x1280 screen with a 96 px top bar, the menu starts at 816 and is 1280 -
		// 96 - 720 = 464 tall.
		l.topMargin = DisplayUtil.getScreenWidth(this) + height;
		l.height = DisplayUtil.getScreenHeight(this) - height - DisplayUtil.getScreenWidth(this);
		System.out.println("topView..." + height + "screenHeight..." + DisplayUtil.getScreenWidth(this));
		System.out.println("相机菜单：" + l.height);
		cameraMenu.setLayoutParams(l);
		cameraMenu.requestLayout();
	}

	
	private void openCamera() {
		// Removing the old view destroys its surface, which releases the current camera through
		// surfaceDestroyed before the new view's surfaceCreated opens cameraPositionIndex.
		linearLayoutCamera.removeAllViews();
		cv = new CameraView(this);
		linearLayoutCamera.addView(cv);
	}

	private PictureCallback picture = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// RGB_565 uses 2 bytes per pixel rather than 4, which halves the decoded frame's
			// memory.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[32 * 1024];

			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// These locals shadow the bMap and bMapRotate fields, which this callback leaves
			// untouched.
			Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			Bitmap bMapRotate;
			// Crop a square from the captured frame and rotate it upright
			if (cameraPosition == 1) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				// Uses a square whose side is the frame height. For a 1600x1200 frame, the back
				// camera takes the 1200x1200 square at x 0 and turns it 90 degrees. The front
				// camera takes the square at x 400 and turns it 270 degrees.
				bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getHeight(), bMap.getHeight(), matrix, true);
			} else {
				Matrix matrix = new Matrix();
				matrix.postRotate(270);
				bMapRotate = Bitmap.createBitmap(bMap, bMap.getWidth() - bMap.getHeight(), 0, bMap.getHeight(), bMap.getHeight(), matrix, true);
			}

			if (bMap != null) {
				bMap.recycle();
			}
			try {
				File dir = new File(Common.filePath);
				if (!dir.exists()) {
					// mkdir creates only the last level of Common.filePath.
					dir.mkdir();
				}
				File picFile = new File(Common.picToHandle);
				// The stream is closed before the file is handed to the editor below.
				FileOutputStream fos = new FileOutputStream(picFile);
				bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				if (bMapRotate != null) {
					bMapRotate.recycle();
				}
				

				// Runs only after the stream is closed and the bitmap recycled, so the editor
				// reads a complete file.
				picHandler();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Asks FeatherActivity to edit Common.picToHandle with five tools and to write JPEG output to
	 * Common.picToAddTag; request code 14 routes its result.
	 */
	public void picHandler() {
		String featherApiKey = "YOUR_AVIARY_API_SECRET";
		String[] tools = { "EFFECTS", "SHARPNESS", "CONTRAST", "SATURATION",
				"RED_EYE" };

		String picPath = Common.picToHandle;
		String addTagPath = Common.picToAddTag;
		Intent newIntent = new Intent(CameraActivity.this, FeatherActivity.class);
		newIntent.setData(Uri.parse(picPath));
		newIntent.putExtra("extra-api-key-secret", featherApiKey);
		newIntent.putExtra("tools-list", tools);
		newIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(addTagPath));
		newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG);
		startActivityForResult(newIntent, 14);

	}

	
	/**
	 * Each instance registers callbacks that own the camera for as long as its surface exists.
	 */
	class CameraView extends SurfaceView {
		public CameraView(Context context) {
			super(context);
			holder = this.getHolder();
			// Older Android versions require push buffers for a surface that shows a camera
			// preview.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(new Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					if (camera == null) {
						return;
					}
					Camera.Parameters parameters = camera.getParameters();
					if (cameraPosition == 1) {
						parameters.setFlashMode(flashMode[flashModeOption]);
					}
					parameters.setPictureFormat(ImageFormat.JPEG);
					// Keeps the largest preview size by pixel area, with ties going to the earlier
					// entry. Example: 640x480 (307200) against 1280x720 (921600) picks 1280x720.
					List<Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
					Size size = supportedPreviewSizes.get(0);
					for (int i = 1; i < supportedPreviewSizes.size(); i++) {
						if ((supportedPreviewSizes.get(i).width * supportedPreviewSizes.get(i).height) > (size.width * size.height)) {
							size = supportedPreviewSizes.get(i);
						}
					}
					parameters.setPreviewSize(size.width, size.height);
					System.out.println("width..." + width + "height..." + height);
					camera.setParameters(parameters);
					camera.startPreview();
					shooting = false;

				}

				@SuppressLint("NewApi")
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					camera = Camera.open(cameraPositionIndex);
					try {
						// A 90 degree display rotation shows the landscape sensor image upright in
						// portrait.
						camera.setDisplayOrientation(90);
						camera.setPreviewDisplay(holder);
					} catch (IOException e) {
						// Releasing and clearing the camera here makes surfaceChanged, the shutter
						// and the flash button skip it.
						camera.release();
						camera = null;
						e.printStackTrace();
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					if (camera == null) {
						return;
					}
					// Releasing lets the next CameraView open a camera again.
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			});

		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		// Any other result only dismisses the dialog and leaves the preview screen open.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 13:
				Uri uri = data.getData();
				   // Resolves the content URI to a file path through the DATA column. Without that
				   // column or a row the path is null, which the edit screen reports as unreadable.
				   Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				   int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA); 
				   String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
				   cursor.close();
                Intent i = new Intent(CameraActivity.this,ImageEditActivity.class);
                i.putExtra("path", path);
                // Request 11 makes an OK result from the edit screen close this activity as well.
                startActivityForResult(i, 11);
        

				break;
			case 14:

				// The editor's result starts AddTagActivity only when it carries extras.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Intent intent_addTag = new Intent(CameraActivity.this, AddTagActivity.class);
					startActivityForResult(intent_addTag, 11);
				}

				break;

			case 11:
				
				// Any OK result under request 11, whether from AddTagActivity or
				// ImageEditActivity, ends the camera screen with RESULT_OK.
				setResult(RESULT_OK);   
				finish();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles each field bitmap only when it is still live, since recycling twice is not
		// allowed.
		if (bMap != null && !bMap.isRecycled()) {
			bMap.recycle();
			bMap = null;
		}
		if (bMapRotate != null && !bMapRotate.isRecycled()) {
			bMapRotate.recycle();
			bMapRotate = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// setResult runs before finish(), which hands the result over, and the key is not
		// consumed, so the default back handling also runs.
		if (keyCode == event.KEYCODE_BACK) {
			// 11 is this app's own result code, distinct from RESULT_OK.
			setResult(11);
			finish();
			
		}
		return super.onKeyDown(keyCode, event);
	}

}

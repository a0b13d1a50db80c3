/*
 * Android screen that shows a picture fitted into the space between its bars and lets the user
 * drop text, link or voice tags on it, then upload the picture with its tags. onCreate binds the
 * views, wires the listeners and then sizes the picture view and sets the picture as its
 * background, in that order, because the later steps read the fields the earlier ones fill. The
 * tagType field, set by the link and text buttons, is shared by the add-tag button and the text
 * watcher; the keyboard, voice, more and add buttons swap visibility among themselves. The confirm
 * button turns tag positions into fractions of the displayed picture size, builds a JSON tag list
 * and posts it with the picture through HttpService. The screen returns flag 1 after a successful
 * upload and flag 2 when the user leaves.
 */
package com.ralnotia.tab.image;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.entity.Tag;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.tab.view.AddTagView;
import com.ralnotia.utils.BitmapUtil;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.DisplayUtil;
import com.ralnotia.utils.StrUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 类名：AddTagActivity
 * 描述：(添加标签的界面)()
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
public class AddTagActivity extends Activity {
	/**
	 * Size of the middle container, computed in setAddTagViewLayout as the screen width and the
	 * window height left over after the bars.
	 */
	private float maxMidWidth;//最大宽度
	private float maxMidHeight;//最大高度
	/**
	 * Displayed picture size after aspect-preserving fitting into the container; the upload
	 * divides tag coordinates by these values.
	 */
	private float addTagViewWidth;//添加标签图片的宽度
	private float addTagViewHeight;//添加标签图片的高度
	private AddTagView addTagView;//显示图片的自定义imageview
	private RecordButton btn_record;//(长按)录音按钮
	private Button btn_confirm_add;//确认添加按钮
	private Button btn_back;//返回按钮
	private Button btn_add_tag;//这个按钮只在点击键盘时才出现
	private Button btn_add_more;//更多键盘显示 和 再点击就是键盘隐藏
	private Button btn_tag_type_link;//标签类型 = 链接
	private Button btn_tag_type_text;//标签类型 = 文本
	private ImageButton ibtn_voice;
	private Bitmap bitmap;
	private EditText et_tag_text;
	private RelativeLayout rl_second_bottom;//第二第三种方式显示的按钮
	private RelativeLayout rl_mid_pic;//添加标签图片显示的空间容器
	private RelativeLayout rl_top_tip;//添加标签上的提示
	private RelativeLayout bottom_line;//底部的样式
	private ProgressBar pb;//进度条
	/**
	 * Type applied to typed tags; only 1 and 3 are ever assigned here, while voice tags pass 2
	 * straight to addTag.
	 */
	private int tagType = 1;//1是文本  2是语音  3是链接
	private int widthAndHeight;//宽高
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this runs ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tag);
		// setListener and init both use the view fields, so setView must come first.
		setView();  
		setListener();
		init();
	}
	private void setView(){
		bottom_line = (RelativeLayout)findViewById(R.id.bottomline);
		pb = (ProgressBar)findViewById(R.id.progressBar);
		addTagView = (AddTagView)findViewById(R.id.iv_add_tag);
		btn_confirm_add = (Button)findViewById(R.id.btn_next);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_add_tag = (Button)findViewById(R.id.btn_add_tag_text);
		btn_add_more = (Button)findViewById(R.id.btn_add_more);
		ibtn_voice = (ImageButton)findViewById(R.id.btn_add_tag_voice);//语音和键盘切换标志
		btn_record = (RecordButton)findViewById(R.id.btn_recorder);
		et_tag_text = (EditText)findViewById(R.id.et_tag);
		rl_second_bottom = (RelativeLayout)findViewById(R.id.rl_second_bottom);
		rl_mid_pic = (RelativeLayout)findViewById(R.id.midPic);
		rl_top_tip = (RelativeLayout)findViewById(R.id.rl_tip);
		btn_tag_type_link = (Button)findViewById(R.id.btn_tag_type_link);
		btn_tag_type_text = (Button)findViewById(R.id.btn_tag_type_text);
		
	}
	
	//各种的监听器
	private void setListener(){
		setBtnBackListener();//返回按钮
		setBtnAddTag();//触发添加标签按钮（这个按钮只有在键盘可见情况下有效）
		setBtnVoiceListener();//语音和键盘切换按钮
		setBtnRecorderListener();//录音按钮
		setBtnConfirmAddTag();//确认按钮
		setEditTagListener();//键盘输入的EditText
		setBtnAddMoreListener();//更多键盘或隐藏键盘按钮
		setBtnTagTypeLink();
		setBtnTagTypeText();
	}
	private void init(){
		btn_record.setDisplayView(addTagView);//设置录音按钮对控件的引用，以对控件进行处理
		// The layout must be sized before addTagView.init and before the background bitmap is
		// applied.
		setAddTagViewLayout();//设置自定义View addTagView的layout属性
		addTagView.init();
		setAddtagViewBkg();
		
		//测试数据用标签数组初始化
		ArrayList<Tag> tmpTagList = new ArrayList<Tag>();
        for(int i =0; i < 1; i++){ //参数1是创建标签的数量 自己可以调整
	        Tag tmpTag = new Tag();        
	        // Test tag coordinates are fractions of the picture size, the same form the upload
	        // produces.
	        tmpTag.setX(0.574338134f);
	        tmpTag.setY(0.593686343f);
	        tmpTag.setSide(2);
	        tmpTag.setType(1); //文本1  链接3
	        tmpTag.setTagText("尼玛");
	        tmpTagList.add(tmpTag);
        }
	}
	
	//返回上个界面
	private void setBtnBackListener(){
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				//flag=2,表示上传失败,或者添加标签界面未完成，点击确定发送按钮是,传送标志
				intent.putExtra("flag", 2);  
				//标识在onActivityResult()返回
				setResult(RESULT_OK,intent);
				// Leaving through this button returns flag 2 to the caller, the same result as the
				// hardware back key.
				finish();
			}
		});
	}
	
	private void setBtnAddTag(){
		btn_add_tag.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tag can be added only after the dot view is visible, which marks the chosen
				// position on the picture.
				if(addTagView.getDotView().getVisibility()==View.VISIBLE){    //圈圈在界面出现
					if(et_tag_text.getText().toString()==null||et_tag_text.getText().toString().trim().equals("")){
						et_tag_text.setError("请输入标签文字！");
					}else{
						String tagText = et_tag_text.getText().toString();
						if(!((tagText.length()>=7&&tagText.substring(0,7).equals("http://"))||tagText.startsWith("https://"))){
							if(tagType==3){
								tagText = "http://"+tagText;
							}
						}
						if(tagType==1){
							tagText = StrUtil.addLineToStr(tagText);
						}
						addTagView.addTag(tagText, tagType);  //参数1：标签文字或路径  参2：标签类型 文本1 语音2 链接3
						// Clearing the field also fires the text watcher, which already swaps
						// these two buttons; the explicit calls below do the same thing after the
						// keyboard is hidden.
						et_tag_text.setText("");
						
						DisplayUtil.hideKeyboard(AddTagActivity.this,et_tag_text);
						btn_add_more.setVisibility(View.VISIBLE);    //点击后（添加）显示更多键盘按钮
						btn_add_tag.setVisibility(View.GONE);    //点击后（添加）标签隐藏标签按钮
					}
				}else{										//圈圈在屏幕上未出现
					Toast toast = Toast.makeText(AddTagActivity.this, "请点击图片选择标签位置", Toast.LENGTH_SHORT);  
					toast.show();
				}
			}
		});
	}	
	
	//语音和键盘切换按钮
	private void setBtnVoiceListener(){
		ibtn_voice.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The visibility of the record button serves as the mode flag: GONE means keyboard
				// mode is active and a tap switches to voice.
				if (rl_second_bottom.getVisibility() == View.VISIBLE) {
					rl_second_bottom.setVisibility(View.GONE);
				}
				if(btn_record.getVisibility()==View.GONE){
					ibtn_voice.setBackgroundResource(R.drawable.keyboard);
					DisplayUtil.hideKeyboard(AddTagActivity.this, et_tag_text);
					et_tag_text.setVisibility(View.GONE);
					btn_record.setVisibility(View.VISIBLE);
					btn_add_tag.setVisibility(View.GONE);  //隐藏提交标签文字的按钮
					btn_add_more.setVisibility(View.GONE);
				}else{
					ibtn_voice.setBackgroundResource(R.drawable.state_btn_voice);
					et_tag_text.setVisibility(View.VISIBLE);
					btn_record.setVisibility(View.GONE);
					// Going back to keyboard mode restores whichever button matches the field, so
					// pending text keeps the add button visible.
					if(et_tag_text.getText().toString()==null||et_tag_text.getText().toString().equals("")){
						btn_add_more.setVisibility(View.VISIBLE);
						btn_add_tag.setVisibility(View.GONE);
					}else{
						btn_add_more.setVisibility(View.GONE);
						btn_add_tag.setVisibility(View.VISIBLE);
						
					}
				}
			}
		});
	}
	
	private void setEditTagListener(){
		et_tag_text.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the add and more buttons in step with whether the field is empty, and
				// closes the extra panel once typing starts.
				if(et_tag_text.getText().toString().equals("")||et_tag_text.getText().toString()==null){
					btn_add_more.setVisibility(View.VISIBLE);
					btn_add_tag.setVisibility(View.GONE);
				}else{
					btn_add_more.setVisibility(View.GONE);
					btn_add_tag.setVisibility(View.VISIBLE);
					if (rl_second_bottom.getVisibility() == View.VISIBLE) {
						rl_second_bottom.setVisibility(View.GONE);
					}
				}
				// Text tags are capped at 33 characters, so pasting 40 characters keeps the first
				// 33. Calling setText here re-enters the watcher with exactly 33 characters, which
				// does not trip the cap again. The caret is moved to the end because setText
				// resets the selection. Link tags are not capped.
				if(et_tag_text.getText().toString().length()>33&&tagType==1){
					 et_tag_text.setText(et_tag_text.getText().toString().substring(0,33));
					 Spannable spanText = et_tag_text.getText();
					 Selection.setSelection(spanText, et_tag_text.getText().length());  
					 Toast.makeText(AddTagActivity.this, "您最多能输入33个字", Toast.LENGTH_LONG).show();
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			public void afterTextChanged(Editable s) {
				
				
			}
		});
	}
	
	private void setBtnAddMoreListener(){
		btn_add_more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opening the panel hides the keyboard. Closing it shows the keyboard again only
				// if a position dot is on screen.
				if (rl_second_bottom.getVisibility() == View.GONE) {
					DisplayUtil.hideKeyboard(AddTagActivity.this, et_tag_text);
					rl_second_bottom.setVisibility(View.VISIBLE);
				}else{
					setEditKeyboardState();
					rl_second_bottom.setVisibility(View.GONE);
				}
			}
		});
	}
	
	//设置录音按钮的监听器
	private void setBtnRecorderListener(){
		btn_record.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
			
			public void onFinishedRecord(String audioPath) { 
				// A finished recording becomes a type-2 tag only while the dot is not GONE;
				// otherwise the recording is dropped without any message.
				if(addTagView.getDotView().getVisibility()!= View.GONE){ //圈圈未隐藏时才能添加语音标签
					addTagView.addTag(audioPath, 2);
				}
			}
		});
	}

	private void setBtnTagTypeLink(){
		btn_tag_type_link.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Switching to link mode changes how the next typed tag is prefixed and stops the
				// 33-character cap from applying.
				tagType = 3;//1是文本  2是语音  3是链接
				et_tag_text.setHint("请输入url");
				rl_second_bottom.setVisibility(View.GONE);
				et_tag_text.setError("请输入链接");
				et_tag_text.requestFocus();
				DisplayUtil.hideKeyboard(AddTagActivity.this,et_tag_text);
			}
		});
	}
	
	private void setBtnTagTypeText(){
		btn_tag_type_text.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				tagType = 1;//1是文本  2是语音  3是链接
				et_tag_text.setHint("请输入文本标签");
				rl_second_bottom.setVisibility(View.GONE);
				et_tag_text.setError("请输入文本标签");
				et_tag_text.requestFocus();
				DisplayUtil.hideKeyboard(AddTagActivity.this, et_tag_text);
			}
		});
	}
	
	//发送标签
	private void setBtnConfirmAddTag(){
		btn_confirm_add.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The progress bar shows while an upload runs; a tap then starts no second one.
				if(pb.getVisibility()==View.VISIBLE){
					return;
				}
				// At least one tag is required before anything is uploaded.
				if(addTagView.getTagCount()==0){
					Toast.makeText(getBaseContext(), "至少添加一个标签！",
						     Toast.LENGTH_SHORT).show();
				}else{
					if(ApplicationData.user_id==null||ApplicationData.user_id.equals("")||ApplicationData.user_id.equals("null")||ApplicationData.user_id.equals("空")){
						Toast.makeText(AddTagActivity.this,"你长时间未登陆，请注销重新登陆", Toast.LENGTH_LONG).show();
					}
				      // The progress bar shows that an upload is running; the check at the top of
				      // this handler reads it.
				      pb.setVisibility(View.VISIBLE);
				      ArrayList<Tag> tagList = new ArrayList<Tag>();
				      //坐标换算为相对于图片宽高的比例
				      for(int i = 0;i<addTagView.getTagList().size();i++){
					        Tag tmpTag = new Tag();        
					        // Pixel positions become fractions of the displayed picture, so x=540
					        // on a view 1080 wide is sent as 0.5.
					        tmpTag.setX(addTagView.getTagList().get(i).getX()/addTagView.getViewWidth());
					        tmpTag.setY(addTagView.getTagList().get(i).getY()/addTagView.getViewHeight());
					        tmpTag.setPath(addTagView.getTagList().get(i).getPath());
					        tmpTag.setTagText(addTagView.getTagList().get(i).getTagText());
					        tmpTag.setType(addTagView.getTagList().get(i).getType());
					        tmpTag.setSide(addTagView.getTagList().get(i).getSide());
					        System.out.println("addActivity GetY().."+tmpTag.getY()); 
					        tagList.add(tmpTag);
				      }
				      ArrayList<NameValuePair> filelist = new ArrayList<NameValuePair>();
				      ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				      paramsList.add(new BasicNameValuePair("user_id",ApplicationData.user_id));
				      // Every file part uses the key "file": the picture comes first, then each
				      // voice recording in tag order.
				      filelist.add(new BasicNameValuePair("file",Common.picToAddTag));
	
				      JSONArray jsonTagList = new JSONArray();  
				      try {  
				            for(int i = 0;i<tagList.size();i++){
				            	String tmpTagText = tagList.get(i).getTagText();
				            	String tmpTagUrl = tagList.get(i).getPath();
				            	int tmpTagSide = tagList.get(i).getSide();
				            	if(tmpTagText==null||tmpTagText.equals("")){
				            		tmpTagText = "空";
				            	}
				            	if(tmpTagUrl==null||tmpTagUrl.equals("")){
				            		tmpTagUrl = "空";
				            	}
				            	// Voice tags send only x, y and type, because their audio travels
				            	// as a file part. Other tags also carry text, url and side, and an
				            	// empty text or url is sent as "空".
				            	if(tagList.get(i).getType()==2){
				            		System.out.println("文件列表："+tagList.get(i).getPath());
				            		filelist.add(new BasicNameValuePair("file",tagList.get(i).getPath()));
				                    JSONObject  jo = new JSONObject();  
						            jo.put("x", tagList.get(i).getX());
						            jo.put("y", tagList.get(i).getY());
						            jo.put("type", tagList.get(i).getType());
						    	    jsonTagList.put(jo);
				            	}else{
				            	    JSONObject  jo = new JSONObject();  
				            	    jo.put("type", tagList.get(i).getType());
						            jo.put("x", tagList.get(i).getX());  
						            jo.put("y", tagList.get(i).getY());  
					                jo.put("tagText", tmpTagText);
					                jo.put("tagUrl", tmpTagUrl);
					                jo.put("side", tmpTagSide);
						    	    jsonTagList.put(jo); 
				            	}
				            } 
				      } catch (JSONException e) { 
				            
				      }
				      
				      // The whole tag list goes as a single JSON string parameter next to user_id.
				      paramsList.add(new BasicNameValuePair("tagArrayList",jsonTagList.toString()));
				      
				      // The endpoint is the BASE_URL resource with the action name appended.
				      String url = AddTagActivity.this.getResources().getString(R.string.BASE_URL);
				      url += "ImageUpload_Release.action";
				      HttpService tHttpService = new HttpService(AddTagActivity.this,paramsList,filelist,url);
				      tHttpService.startUploadFile();
				      tHttpService.setLoadDataListener(new HttpService.onLoadDataListener() {					
							public void onLoadDataResult(String resultData,int resultType) {
								// Only result type 1 with non-null data counts as success and
								// closes the screen with flag 1. Every other outcome hides the
								// progress bar so the user can resend.
								switch (resultType) {
								case 1:
								{
									// The null branch hides the progress bar too, so the user can try again.
									if(resultData==null){
										Toast.makeText(AddTagActivity.this, "网络传输出错", Toast.LENGTH_LONG).show();
										pb.setVisibility(View.GONE);
									}
									else{
										Toast.makeText(AddTagActivity.this, "发送成功", Toast.LENGTH_LONG).show();
										Intent intent = new Intent();
										//flag=1,发送成功传递过去的boolean判断值
										intent.putExtra("flag", 1);
										//标识在onActivityResult()返回
										setResult(RESULT_OK,intent);
										finish();//返回原界面
									}
									break;
								}
								default:
								{
									Toast.makeText(AddTagActivity.this, "发送失败，请稍后重试", Toast.LENGTH_LONG).show();									
									pb.setVisibility(View.GONE);
									break;
								}
								}
							}							
						});
				}
			}
		});
	}
	
	/**
	 * The keyboard comes back only when a position dot is visible; with no dot there is nowhere to
	 * put a tag, so it stays hidden.
	 */
	private void setEditKeyboardState(){

			if(addTagView.getDotView().getVisibility() == View.GONE){				
				DisplayUtil.hideKeyboard(AddTagActivity.this,et_tag_text); //隐藏键盘
			}else{
				DisplayUtil.showKeyboard(AddTagActivity.this,et_tag_text); //显示键盘
			}
		
	}
	
	/**
	 * 设置下面自定义view的layout属性
	 */
	private void setAddTagViewLayout(){
		

		
		// The picture's pixel size is read from the file path, not from the decoded bitmap.
		float picWidth = BitmapUtil.getBitmapWdithByPath(Common.picToAddTag);
		float picHeight = BitmapUtil.getBitmapHeightByPath(Common.picToAddTag);

		maxMidWidth = DisplayUtil.getScreenWidth(this);

		int contentHeight =getWindow().findViewById(android.R.id.content).getHeight();
		System.out.println("screen.."+DisplayUtil.getScreenHeight(this)+"..window.."+DisplayUtil.getWindowHeight(this)+"..getHeight.."+DisplayUtil.getCtrlHeight(getWindow().findViewById(android.R.id.content))+"..statusBarHeight.."+DisplayUtil.getStatusBarHeight(this));
		// Available height is the window height minus the title bar, bottom bar, tip bar and
		// status bar.
		maxMidHeight = DisplayUtil.getWindowHeight(this)-DisplayUtil.getCtrlHeight(findViewById(R.id.topTitle))
				-DisplayUtil.getCtrlHeight(findViewById(R.id.bottomline))-DisplayUtil.getCtrlHeight(findViewById(R.id.rl_tip))-DisplayUtil.getStatusBarHeight(this);
		
		RelativeLayout.LayoutParams rlp_mid_pic =
			(RelativeLayout.LayoutParams)rl_mid_pic.getLayoutParams();
		rlp_mid_pic.width = (int)maxMidWidth;
		rlp_mid_pic.height = (int)maxMidHeight;
        rl_mid_pic.setLayoutParams(rlp_mid_pic);
        rl_mid_pic.requestLayout(); 
        
		//按比例缩放图片使其完整显示在容器中
		if(picHeight/maxMidHeight>picWidth/maxMidWidth){
			addTagViewHeight = maxMidHeight;
			addTagViewWidth = addTagViewHeight*(picWidth/picHeight);  //记住这样  (int)是不准的，一个是去除了小点
		}else{
			addTagViewWidth = maxMidWidth;
			addTagViewHeight = addTagViewWidth*(picHeight/picWidth);
		}		
		
		RelativeLayout.LayoutParams rlp =
			(RelativeLayout.LayoutParams)addTagView.getLayoutParams();
		rlp.width = (int)(addTagViewWidth);
		rlp.height = (int)(addTagViewHeight);
		addTagView.setLayoutParams(rlp);
		addTagView.requestLayout();
		
		// The float sizes, not the truncated int layout sizes, are kept on the view and later
		// divide tag coordinates during upload.
		addTagView.setViewWidth(addTagViewWidth);
		addTagView.setViewHeight(addTagViewHeight);
		RelativeLayout.LayoutParams lp =
			(RelativeLayout.LayoutParams)bottom_line.getLayoutParams();
		// Pins the bottom bar to the bottom of its parent.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		bottom_line.setLayoutParams(lp);
		bottom_line.requestLayout();		
	}	
	
	/**
	 * 设置截取的图片为addTagView的背景
	 */
	public void setAddtagViewBkg(){
		try {
			bitmap = BitmapFactory.decodeFile(Common.picToAddTag);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("妈蛋，获取截取图片出错了 "+e.toString());
		}
		
		 BitmapDrawable bd = new BitmapDrawable(bitmap);	
		  // setBackground only exists from API 16 (JELLY_BEAN), so older devices use
		  // setBackgroundDrawable; the @TargetApi annotation on the class covers the newer call.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    addTagView.setBackgroundDrawable(bd);
			  } else {
				 addTagView.setBackground(bd);
			  }	        
		  addTagView.invalidate();
	}	
	
	//获取这个发送成功与返回发送失败的状态标志
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This result handler only logs and does not act on the returned data.
		if(resultCode==RESULT_OK){
			System.out.println("进到返回值里面了");
		}
	}
	
	// 按键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first back press, with repeat count 0, closes the screen with flag 2 and
		// consumes the event. Repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			//flag=2,表示上传失败,或者添加标签界面未完成
			intent.putExtra("flag", 2);  
			//标识在onActivityResult()返回
			setResult(RESULT_OK,intent);

			finish();
			ret = true;//控制调整到上一个界面或
		} else {
			ret = super.onKeyDown(keyCode, event);//控制调整到上一个界面
		}
		return ret;
	}
}

/*
 * Shows a server image with text, voice and link tags laid over it, and turns taps on the image or
 * a tag into actions. getImgFromSvr resets state, shows a spinner and posts a request; the reply
 * is parsed into Tag objects, the view is sized to the screen width and the bitmap's aspect ratio,
 * tag views are inflated at fractional positions, and the spinner is removed. All touches are
 * intercepted and hit-tested here, then sorted into tap, move or long press. A voice tag either
 * plays a cached file or downloads it on a one-message looper thread, which reports a result code
 * back to the main looper. Gesture and playback state are shared as child indices: mSelectView,
 * mPreSelectView and playingVoiceIndex.
 */
package com.ralnotia.tab.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnotia.tab.R;
import com.ralnotia.tab.browse.LinkPreViewActivity;
import com.ralnotia.tab.entity.DataItem;
import com.ralnotia.tab.entity.Tag;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.utils.AsyncImageLoader;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.DisplayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag positions are kept as fractions of viewWidth and viewHeight, so every pixel position is
 * worked out from the current view size when tags are added or drawn.
 */
public class BrowseView extends FrameLayout {

	/**
	 * Backs the overridden getId and setId, so setId on this view stores here and does not reach
	 * View.setId.
	 */
	private int id;
	/** 停靠的android view id */
	private int clickTagId;

	/** 触点在编辑图片中的实际x、y坐标 */
	private float currentX, currentY;
	/** 手按下位置 */
	private float startX, startY;
	/** 标签列表 */
	public ArrayList<Tag> tagList;
	/** 点击操作的标签索引 */
	private int mSelectView;
	/**
	 * Child index of the voice tag that was last clicked, or -1. stopPlaying uses it to reset that
	 * tag's icon before new playback starts.
	 */
	private int mPreSelectView = -1;
	/** 播放语音标签索引 */
	private int playingVoiceIndex = -1;

	/** 标签是否移动 */
	private boolean isTagMove;
	/** 是否长按 */
	private boolean mIsLongPress;
	/** 横轴最大值 */
	private float viewWidth;
	/** 纵轴最大值 */
	private float viewHeight;

	/** 监听view点击事件接口 */
	public onViewClickListener onBrowseViewClickListener;
	/** 存储标签区域对象 */
	private ArrayList<RectF> rectList;
	/** 音频播放器 */
	private MediaPlayer mPlayer = null;
	/** 音频下载完毕更新主线程处理器 */
	public MainHandler mainHandler = null;

	/**
	 * True while tag children are visible. onClickPic flips it, and onDraw draws the rectangles
	 * only while it is true.
	 */
	private boolean tagShowflag = true;

	/** 编辑图片图标宽度 */
	private int dotWidth;

	/** 编辑图片图标高度 */
	private int dotHeight;

	/** 标签组件高度 */
	private int tagHeight;

	/** 长按标志开始时间 */
	private long lastDownTime;
	/** 语音标签宽度 */
	private int voiceWidth;
	/** 语音标签高度 */
	private int voiceHeight;
	/** 网址标签宽度 */
	private int linkTagWidth;
	/** 网址标签高度 */
	private int linkTagHeight;
	/** 存储文件后执行子线程 */
	public ChildThread childThread;
	/**
	 * Created lazily and reused. Its id 9999 is how the hit test, onClickPic and hideProgressBar
	 * tell it apart from tag views.
	 */
	private ProgressBar progressBar;
	/** 线程间传递信息结构 */
	public class MsgStruct {
		/** 下载路径 */
		public String fileUrlString;
		/** 存放路径 */
		public String filePathString;
		/** 文件名称 */
		public String fileNameString;
	}
	/**
	 * Used for inflating layouts and reading resources. getImgFromSvr casts it to Activity, so it
	 * must be an Activity there.
	 */
	private Context context;
	
	/**
	 * BroswView Button Listener
	 */
	public interface onViewClickListener{
		
		/**
		 * 单击图片显示或隐藏标签
		 */
		void onImgClick();
		/**
		 * 长按图片
		 */
		void onImgLongClick();
		/**
		 * 语音标签单击事件
		 * @param voiceUrl
		 */
		void onVoiceTagClick(String voiceUrl);

		/**
		 * 文本标签单击事件
		 * @param tagDetail
		 */
		void onTextTagClick(String tagDetail);

		/**
		 * 链接标签单击事件
		 * @param url
		 * @param tagDetail
		 */
		void onLinkTagClick(String url, String tagDetail);
		
	}

	/**
	 * mSelectView starts at 0 and tagList at null until init runs, so getImgFromSvr (or init) must
	 * be called before touches hit-test correctly.
	 */
	public BrowseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The loader field is declared further down the class. One loader is made for each view.
		imageLoader=new AsyncImageLoader(this.context);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 绘制标签区域
		if (rectList != null && rectList.size() > 0 && tagShowflag) {
			System.out.println("进入重绘");
			Paint rectPaint = new Paint();
			rectPaint.setStyle(Paint.Style.STROKE);// 不填充
			rectPaint.setColor(Color.RED); // 框体颜色选择
			rectPaint.setStrokeWidth(5);

			// Each stored rectangle is in fractions, for example left 0.25 with viewWidth 1080
			// gives 270 px.
			for (int i = 0; i < rectList.size(); i++) {
				// 方框
				RectF rectFTemp = new RectF(rectList.get(i).left * viewWidth,
						rectList.get(i).top * viewHeight, rectList.get(i).right
								* viewWidth, rectList.get(i).bottom
								* viewHeight);
				// 画圆角矩形
				canvas.drawRoundRect(rectFTemp, 10, 10, rectPaint);
			}
		}

	}

	/**
	 * Returning true for every action keeps all gestures away from the children, so tag clicks are
	 * resolved only by the hit test in onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_CANCEL");
			break;
		case MotionEvent.ACTION_DOWN:
			Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_DOWN");
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_MOVE");
			break;
		case MotionEvent.ACTION_UP:
			Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_UP");
			break;
		}
		// Also true for ACTION_DOWN, so this view's onTouchEvent receives the whole gesture from
		// its start.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The cast to int drops the fraction, so getCurrentX and getCurrentY return whole pixel
		// values.
		this.currentX = (int) event.getX(); // 绝对坐标
		this.currentY = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 触点按下
			this.startX = event.getX();
			this.startY = event.getY();
			// Long press is judged only when an ACTION_MOVE arrives. A press that gets no move
			// event before UP counts as a tap however long it lasts.
			lastDownTime = Calendar.getInstance().getTimeInMillis();

			// The hit test runs only when no selection is pending. The UP, CANCEL and long-press
			// paths set mSelectView back to -1.
			if (mSelectView == -1) {
				// 倒序遍历子view,不然无法进行事件传递
				for (int i = getChildCount() - 1; i >= 0; i--) {
					View child = getChildAt(i);
					// layout的位置以及区域 (进度条不处理)
					if (child.getId() != 9999 && child.getLeft() < event.getX()
							&& event.getX() < child.getRight()
							&& child.getTop() < event.getY()
							&& event.getY() < child.getBottom()) {
						this.clickTagId = getChildAt(i).getId();
						mSelectView = i;
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Three outcomes: a still tap on a tag, a still tap on the bare image, or else (moved
			// or long-pressed) a plain reset with no action.
			if (!isTagMove && mSelectView != -1 && !mIsLongPress) {
				// 如果没有标签移动却有停靠图标则停靠分别执行不同的点击事件
				onClickTag();
			} else if (!isTagMove && mSelectView == -1 && !mIsLongPress) {
				onClickPic();
			} else {
				isTagMove = false;
				mIsLongPress = false;
				mSelectView = -1;
				this.clickTagId = -1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 判断此次操作是否移动过位移
			if (mSelectView != -1) {
				if (!mIsLongPress) {
					// Recomputed on every move from the down point, so a finger that drifts more
					// than 10 px and comes back within 10 px counts as not moved at UP.
					isTagMove = isMove(event.getX(), event.getY(), startX,
							startY);
					// Needs 500 ms since the down event and the current position within 10 px.
					// Once true it is not checked again for this gesture.
					mIsLongPress = isLongPressed(lastDownTime, Calendar
							.getInstance().getTimeInMillis(), isTagMove);
					if (mIsLongPress) {
						// 长按操作
						onLongClickTag();
					}
				}
			} else {
				if (!mIsLongPress) {
					isTagMove = isMove(event.getX(), event.getY(), startX,
							startY);
					mIsLongPress = isLongPressed(lastDownTime, Calendar
							.getInstance().getTimeInMillis(), isTagMove);
					if (mIsLongPress) {
						// 长按操作
						onLongClickPic();
					}
				}
			}
			break;
		// A cancelled gesture drops every piece of pending selection and press state.
		case MotionEvent.ACTION_CANCEL:
			isTagMove = false;
			mIsLongPress = false;
			mSelectView = -1;
			this.clickTagId = -1;
			break;
		}
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}

	/**
	 * 执行长按图标之后的操作
	 */
	private void onLongClickTag() {
		// No listener is told about a long press on a tag. mIsLongPress stays true, so the coming
		// UP takes the reset branch.
		mSelectView = -1;
		isTagMove = false;
		this.clickTagId = -1;
	}

	/**
	 * 执行长按图片之后的操作
	 */
	private void onLongClickPic() {
		// Unlike the tag case, the listener hears about a long press on the image itself.
		if (onBrowseViewClickListener != null) {
			onBrowseViewClickListener.onImgLongClick();
		}
		mSelectView = -1;
		isTagMove = false;
		this.clickTagId = -1;
	}

	/**
	 * 执行点击文本标签之后的操作
	 */
	private void onTextTagClick(String tagText) {
		if (onBrowseViewClickListener != null) {
			onBrowseViewClickListener.onTextTagClick(tagText);
		}
	}

	/**
	 * 执行点击语音标签之后的操作
	 */
	private void onVoiceTagClick(String voiceUrl)  {
		// Remembered for the animation, the completion listener and the failure path. stopPlaying
		// works on mPreSelectView instead, which still holds the earlier tag.
		this.playingVoiceIndex = mSelectView;
		
		// Any earlier playback is released, and its tag icon reset, before the new file starts.
		if(mPlayer!=null)
		{
			stopPlaying();
		}
		// 检查文件夹是否存在
		File filePathTemp = new File(Common.filePath);
		// 如果文件夹不存在
		if (!filePathTemp.exists()) {
			// mkdir creates only the last path element. Creating Common.filePath first lets the
			// next mkdir work when Common.downPath lies inside it.
			filePathTemp.mkdir();
		}

		// 检查子文件夹是否存在
		filePathTemp = new File(Common.downPath);
		// 如果文件夹不存在
		if (!filePathTemp.exists()) {
			filePathTemp.mkdir();
		}

		// 检查是否下载过
		File fileTemp = new File(Common.downPath, voiceUrl);
		// The file name comes from tag data. The canonical-path check refuses names such as "../x"
		// that resolve outside the download folder.
		if (!isInsideFolder(new File(Common.downPath), fileTemp)) {
			Log.e("onVoiceTagClick", "invalid voice file name: " + voiceUrl);
			return;
		}
		// The local file name equals the server-relative name, so a file downloaded once is played
		// from disk on later clicks.
		if (!fileTemp.exists()) {
			// 文件不存在
			String fileAbsUrlString =context.getResources().getString(R.string.BASE_URL) + "/voice/" + voiceUrl;// 文件路径
			// A fresh thread is made for each download. ChildHandler quits its looper after one
			// message, so the thread ends when the download is done.
			childThread = new ChildThread();
			this.childThread.start();

			Message msgTemp = new Message();
			MsgStruct msgTempStruct = new MsgStruct();
			msgTempStruct.fileUrlString = fileAbsUrlString;
			msgTempStruct.filePathString = Common.downPath;
			msgTempStruct.fileNameString = voiceUrl;

			msgTemp.obj = msgTempStruct;
			msgTemp.what = 1;// 执行下载

			// 发送信息到子线程
			childThread.getHandler().sendMessage(msgTemp);
			// Recorded so the next voice click's stopPlaying resets this tag's icon.
			this.mPreSelectView = this.mSelectView;
			if (onBrowseViewClickListener != null) {
				// The listener gets the full remote URL only on the download path, not when the
				// file was already on disk.
				onBrowseViewClickListener.onVoiceTagClick(fileAbsUrlString);
			}
		} else {
			// 文件存在，直接播放
			this.playSelectedVoice(Common.downPath, voiceUrl);
			this.mPreSelectView = this.mSelectView;
		}

	}

	/**
	 * 执行点击链接标签之后的操作
	 */
	private void onLinkTagClick(int pTagId) {
		// The id was read from the linkUrl TextView, which genView filled with the tag's id.
		Tag tmpTag=this.getTagById(pTagId);
		// The link's URL, detail text and preview image URL go to the preview screen as extras.
		Intent intent2=new Intent(context,LinkPreViewActivity.class);
		intent2.putExtra("linkUrl", tmpTag.getPath());
		intent2.putExtra("linkDetail", tmpTag.getTagText());
		intent2.putExtra("linkImgPreUrl", tmpTag.getImgPreUrl());
		getContext().startActivity(intent2);
		if (onBrowseViewClickListener != null) {
			// The listener gets the URL with an empty detail string.
			onBrowseViewClickListener.onLinkTagClick(tmpTag.getPath(),"");
		}
	}

	/**
	 * 点击图片后执行的操作
	 */
	private void onClickPic() {
		// With tagList null (before init) nothing happens, and mSelectView is left as it was.
		if (tagList != null) {
			if (!tagShowflag) { // 说明原来是隐藏/
				// Shows all children except the spinner. The branch below hides them. The red
				// rectangles follow tagShowflag through onDraw.
				for (int i = 0; i < this.getChildCount(); i++) {
					View child = getChildAt(i);
					System.out.println("点击图片:" + child.getId());
					// 进度条不处理
					if (child.getId() == 9999) {

					} else {
						child.setVisibility(VISIBLE);
					}
				}
				tagShowflag = true;
			} else { // 说明原来是显示/
				for (int i = 0; i < this.getChildCount(); i++) {

					View child = getChildAt(i);
					System.out.println("点击图片:" + child.getId());
					// 进度条不处理
					if (child.getId() == 9999) {

					} else {
						child.setVisibility(INVISIBLE);
					}
				}
				tagShowflag = false;
			}
			// Redraws so onDraw sees the new tagShowflag.
			invalidate();// 重绘
			if (onBrowseViewClickListener != null) {
				onBrowseViewClickListener.onImgClick();
			}
			
			isTagMove = false;
			mSelectView = -1;
		}

	}

	/**
	 * 点击标签后执行的操作
	 */
	private void onClickTag() {
		Tag tmpTag = getTagById(this.getChildAt(mSelectView).getId());
		// 找到对象的类型
		TextView tmpTextView = (TextView) this.getChildAt(mSelectView).findViewById(R.id.type);// type
		// 取部件的类型
		String tagTypeString = tmpTextView.getText().toString();
		// The type digit is read back from the hidden type TextView that genView or addTextTag
		// filled in: 1 for text, 2 for voice, 3 for link. A child without that view would fail
		// here; the hit test in onTouchEvent leaves the progress bar out.
		int tmpType = Integer.parseInt(tagTypeString);
		// Type digits other than 1, 2 or 3 trigger no action, but the state below is still reset.
		switch (tmpType) {
		case 1:// text
			TextView contenTextView = (TextView) this.getChildAt(mSelectView)
					.findViewById(R.id.tag_text);// 内容
			String tagContent = contenTextView.getText().toString();
			onTextTagClick(tagContent);
			break;

		case 2:// voice
			TextView contenTextView2 = (TextView) this.getChildAt(mSelectView)
					.findViewById(R.id.voiceUrl);// url
			String tagContent2 = contenTextView2.getText().toString();
			onVoiceTagClick(tagContent2);
			break;

		case 3:// link
			TextView contenTextView3 = (TextView) this.getChildAt(mSelectView)
					.findViewById(R.id.linkUrl);// 标签id
			String tagContent3 = contenTextView3.getText().toString();
			onLinkTagClick(Integer.parseInt(tagContent3));
			break;
		}
		// Clearing the selection lets the next ACTION_DOWN hit-test again.
		isTagMove = false;
		mSelectView = -1;
		this.clickTagId = -1;
	}

	/**
	 * 初始化编辑图片图标
	 */
	private void initTagWidthAndHeight() {
		// 取部件宽度
		dotWidth = DisplayUtil.getCtrlWidth(inflate(context,
				R.layout.dot_tag, null));
		// Each size comes from inflating a fresh copy of a layout and measuring it with
		// DisplayUtil. These sizes centre tag views on their anchor points.
		dotHeight = DisplayUtil.getCtrlHeight(inflate(context,
				R.layout.dot_tag, null));
		// The left-dot layout's height is used for text tags on both sides.
		View tmpView = inflate(context, R.layout.tag_text_dotleft, null);
		tagHeight = DisplayUtil.getCtrlHeight(tmpView);

		// 声音标签
		tmpView = inflate(context, R.layout.tag_voice, null).findViewById(
				R.id.voice);
		voiceWidth = DisplayUtil.getCtrlWidth(tmpView);
		voiceHeight = DisplayUtil.getCtrlHeight(tmpView);

		// 网址标签
		tmpView = inflate(context, R.layout.tag_link, null).findViewById(
				R.id.link);
		linkTagWidth = DisplayUtil.getCtrlWidth(tmpView);
		linkTagHeight = DisplayUtil.getCtrlHeight(tmpView);
	}

	/**
	 * Replaces tagList with a new empty list and clears gesture state. Callers that load tags must
	 * set tagList after calling this, as getImgFromSvr does.
	 */
	public void init() {
		// 初始化标签图标大小
		initTagWidthAndHeight();
		// 初始化标签列表
		tagList = new ArrayList<Tag>();
		// 初始化标签索引
		this.mSelectView = -1;
		// 初始化默认点ID
		this.clickTagId = -1;
		// 初始化默认不拖动
		isTagMove = false;
		// 初始化点击处理
		mIsLongPress = false;
	}
	/**
	 * 显示加载进度条
	 */
	public void showProgressBar() {
		// Returns early when a spinner is already a child, so the same ProgressBar is never added
		// twice; addView fails for a view that already has a parent.
		for(int i=0;i<this.getChildCount();i++)
		{
			if (this.getChildAt(i).getId()==9999) {
				return;
			}
		}
		if (this.progressBar==null) {
			// Made once with the large spinner style and reused on later calls.
			this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		}
		FrameLayout.LayoutParams pblp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT);  
        pblp.gravity = Gravity.CENTER;  
        this.progressBar.setLayoutParams(pblp);  
        // 9999 is the marker the rest of the class checks to skip the spinner.
        this.progressBar.setId(9999);
        this.progressBar.setVisibility(View.VISIBLE);  
        
        //添加进度条  
        this.addView(this.progressBar);								
	 }  
	/**
	 * 隐藏加载进度条
	 */
	public void hideProgressBar() {
		// Removes the child carrying the spinner id 9999 when the scan finds it.
		for(int i=0;i<this.getChildCount();i++)
		{
			if (this.getChildAt(i).getId()==9999) {
				this.removeView(this.getChildAt(i));		
			}
			this.requestLayout();
		}
	 }  	
	/**
	 * 根据id获得标签
	 * 
	 * @param paramsId
	 *            id
	 * @return 标签
	 */
	public Tag getTagById(int paramsId) {
		// Scans the whole list, so the last tag with a matching id wins. It returns null when none
		// match, and tagList must not be null.
		Tag tmpTag = null;
		int len = tagList.size();
		for (int i = 0; i < len; i++) {
			if (tagList.get(i).getId() == paramsId) {
				tmpTag = tagList.get(i);
			}
		}
		return tmpTag;
	}
	
	/**
	 * 打印标签列表
	 */
	public void showList() {
		// Prints each tag's id, position and text to standard output.
		int len = tagList.size();
		for (int i = 0; i < len; i++) {
			System.out.println("id:" + tagList.get(i).getId() + "... x:"
					+ tagList.get(i).getX() + "...y:" + tagList.get(i).getY()
					+ "...text:" + tagList.get(i).getTagText());
		}
	}

	/**
	 * 检测是否长按(判断时间)
	 * 
	 * @param lastStartTime
	 *            触摸按下时间
	 * @param thisEventTime
	 *            当前事件时间
	 * @param isMove
	 *            是否移动
	 * @return
	 */
	private boolean isLongPressed(long lastStartTime, long thisEventTime,
			boolean isMove) {
		// Example: down at 1000 ms and a move at 1520 ms within 10 px gives a long press; a move
		// at 1400 ms does not.
		long tm = 500;

		if ((thisEventTime - lastStartTime) >= tm && !isMove) {
			return true;
		}
		return false;
	}

	/**
	 * 检测是否移动(判断位移)
	 * 
	 * @param thisX
	 *            此时横坐标
	 * @param thisY
	 *            此时的纵坐标
	 * @param lastDownX
	 *            上次点击的横坐标
	 * @param lastDownY
	 *            上次点击的纵坐标
	 * @return
	 */
	private boolean isMove(float thisX, float thisY, float lastDownX,
			float lastDownY) {
		// 位移的判断－－当两点距离大于误差的时候，判断为位移
		double limit = 10;

		// Straight-line distance from the down point. For example dx 6 and dy 8 give exactly 10,
		// which is not over the limit, so it does not count as a move.
		if ((Math.sqrt((thisX - lastDownX) * (thisX - lastDownX)
				+ (thisY - lastDownY) * (thisY - lastDownY)) > limit)) {
			return true;
		}
		return false;
	}

	/**
	 * 开始播放或停止播放声音
	 * 
	 * @param start
	 *            开始或停止标志 boolean
	 */
	private void onPlay(boolean start, String rcdFileName) {
		// true plays the given file path; false stops and releases the current player.
		if (start) {
			startPlaying(rcdFileName);
		} else {
			stopPlaying();
		}
	}

	/**
	 * 播放声音文件
	 */
	private void startPlaying(String rcdFileName) {
		// A new player is made for each playback. onVoiceTagClick releases the earlier one first
		// through stopPlaying. prepare() runs synchronously on the calling thread.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(rcdFileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e("startPlaying", "prepare() failed");
			// 播放失败：恢复音频标签原样并提示
			getChildAt(playingVoiceIndex).findViewById(R.id.voice).setBackgroundResource(R.drawable.voice4);
			Toast.makeText(getContext(), "声音播放错误：无法播放文件", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 停止播放声音
	 */
	private void stopPlaying() {

		// Acts only once a voice tag has been clicked before. Both branches release the player and
		// clear mPlayer; the first also clears the animation and restores the idle icon.
		if (this.mPreSelectView != -1) {
			View tmpView = this.getChildAt(mPreSelectView);
			if (tmpView != null
					&& (tmpView.findViewById(R.id.voice) != null || mPlayer == null)) {
				tmpView.findViewById(R.id.voice).clearAnimation();
				tmpView.findViewById(R.id.voice).setBackgroundResource(
						R.drawable.voice4);
				mPlayer.release();
				mPlayer = null;
			} else {
				mPlayer.release();
				mPlayer = null;
			}
		}

	}

	public float getCurrentX() {
		return currentX;
	}

	public void setCurrentX(float currentX) {
		this.currentX = currentX;
	}

	public float getCurrentY() {
		return currentY;
	}

	public void setCurrentY(float currentY) {
		this.currentY = currentY;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	

	public int getmSelectView() {
		return mSelectView;
	}

	public void setmSelectView(int mSelectView) {
		this.mSelectView = mSelectView;
	}

	/**
	 * Returns the field set through setId (0 until set), not the framework's view id.
	 */
	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers are seen by getTagById and the
	 * click handling.
	 */
	public ArrayList<Tag> getTagList() {
		return tagList;
	}

	public void setTagList(ArrayList<Tag> tagList) {
		this.tagList = tagList;
	}

	public boolean isTagMove() {
		return isTagMove;
	}

	public void setTagMove(boolean isTagMove) {
		this.isTagMove = isTagMove;
	}

	public float getStartX() {
		return startX;
	}

	public void setStartX(float startX) {
		this.startX = startX;
	}

	public float getStartY() {
		return startY;
	}

	public void setStartY(float startY) {
		this.startY = startY;
	}

	public float getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(float viewWidth) {
		this.viewWidth = viewWidth;
	}

	public onViewClickListener getOnBrowseViewClickListener() {
		return onBrowseViewClickListener;
	}

	public void setOnBrowseViewClickListener(
			onViewClickListener onBrowseViewClickListener) {
		this.onBrowseViewClickListener = onBrowseViewClickListener;
	}

	public ArrayList<RectF> getRectList() {
		return rectList;
	}

	public void setRectList(ArrayList<RectF> rectList) {
		this.rectList = rectList;
	}

	/**
	 * Needs mPlayer to be non-null, so it is called right after onPlay(true, ...). The player is
	 * not released on completion; the next voice click's stopPlaying releases it.
	 */
	public void setVoiceListener() {

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				System.out.println("播放完毕了");

				// getChildAt returns null for an index out of range such as -1, which the null
				// check below covers.
				View tmpView = BrowseView.this.getChildAt(playingVoiceIndex);

				if (tmpView != null) {

					tmpView = tmpView.findViewById(R.id.voice);
					if (tmpView != null) {
						// 先恢复原样音频标签
						tmpView.clearAnimation();
						tmpView.setBackgroundResource(R.drawable.voice4);
					}

				}
				// -1 marks that no voice tag is playing now.
				playingVoiceIndex = -1;
			}
		});

	}

	/**
	 * playingVoiceIndex must point at a voice tag child. Its background is switched to the frame
	 * animation, which is stopped and then started so it runs from the first frame.
	 */
	public void playSelectedVoice(String filePath, String fileName)
			 {
		View tmpView = BrowseView.this.getChildAt(playingVoiceIndex);
		tmpView.findViewById(R.id.voice).setBackgroundResource(
				R.drawable.anim_voice_playing);
		AnimationDrawable frameAnimation = (AnimationDrawable) tmpView
				.findViewById(R.id.voice).getBackground();
		frameAnimation.stop();// second 停止播放声音标签的动画
		frameAnimation.start();// first 开始播放声音标签的动画

		// 播放声音
		onPlay(true, filePath + "/" + fileName);
		// 添加监听
		setVoiceListener();

	}

	/**
	 * Runs on the download thread. It repeats the folder check because it is public and may be
	 * called with other input.
	 */
	public int downFile(String url, String path, String fileName)
			throws IOException {
		if (!isInsideFolder(new File(path + "/"), new File(path + "/" + fileName))) {
			throw new IOException("Invalid file name: " + fileName);
		}
		URL Url = new URL(url);
		URLConnection conn = Url.openConnection();
		conn.connect();

		InputStream is = conn.getInputStream();

		// getContentLength returns -1 when the length is unknown, which is handled the same as 0.
		int fileSize = conn.getContentLength();
		// The return codes match the MainHandler cases: 5 means success and play, 6 means the
		// stream failed to close, 7 means there was no input stream, and 8 means the content
		// length was zero or unknown. A download that throws is reported as 6 by ChildHandler.
		int returnValue = 5;
		// Result codes map to MainHandler cases: 5 success and play, 6 close failure, 7 no input
		// stream, 8 empty or unknown length. ChildHandler reports a thrown download as 6.
		if (fileSize <= 0) {
			returnValue = 8;
			if (is != null)
				is.close();
		} else {
			if (is != null) {
				// Writes straight to the final name. A read failure deletes the partial file and
				// rethrows, and the output stream is closed in finally either way.
				FileOutputStream FOS = new FileOutputStream(path + "/"
						+ fileName);
				byte[] buf = new byte[1024];
				int downLoadFilePosition = 0;
				int len = -1;
				try {
					// Copies in 1024-byte chunks; a 3000-byte file takes reads of 1024, 1024 and
					// 952 bytes before read returns -1.
					while ((len = is.read(buf)) != -1) {
						FOS.write(buf, 0, len);
						downLoadFilePosition += len;
					}
				} catch (IOException e) {
					// 下载中断：删除不完整的文件
					new File(path + "/" + fileName).delete();
					is.close();
					throw e;
				} finally {
					FOS.close();
				}
				returnValue = 5;
				try {
					// If closing the input fails after a full write the result is 6, yet the file
					// stays on disk and a later click plays it from there.
					is.close();
				} catch (Exception ee) {
					returnValue = 6;
				}
			} else
				returnValue = 7;
		}
		return returnValue;
	}

	/**
	 * 判断文件是否位于指定文件夹内
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 主线程
	 * 
	 */
	class MainHandler extends Handler {

		/**
		 * Without a looper argument the handler binds to the looper of the thread that creates it.
		 */
		public MainHandler() {
		}

		public MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("msg.what..." + msg.what);
			// msg.obj is the MsgStruct sent with the download, and msg.what is downFile's result
			// code or 6.
			MsgStruct res = (MsgStruct) msg.obj;
			switch (msg.what) {
			// Code 5 means the file is on disk, so playback starts for the tag at
			// playingVoiceIndex.
			case 5:
				BrowseView.this.playSelectedVoice(res.filePathString,
						res.fileNameString);
				System.out.println("文件路径..." + res.filePathString
						+ res.fileNameString);
				break;
			case 6:
				Toast.makeText(BrowseView.this.getContext(),
						"声音播放出错：下载出错", Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(BrowseView.this.getContext(),
						"声音播放错误：无法获取文件", Toast.LENGTH_SHORT).show();
				break;

			case 8:
				Toast.makeText(BrowseView.this.getContext(), "声音播放错误：文件为空",
						Toast.LENGTH_SHORT).show();
				break;
			}

		}
	}

	/**
	 * 子线程
	 * 
	 */
	class ChildThread extends Thread {

		/**
		 * Guards the handoff of childHandler from the new thread to the caller waiting in
		 * getHandler.
		 */
		private final Object mSync = new Object();
		public ChildHandler childHandler;

		@Override
		public void run() {
			synchronized (mSync) {
				// The looper and handler are made inside the lock, and waiting callers are woken
				// only after childHandler is set.
				Looper.prepare();
				childHandler = new ChildHandler(Looper.myLooper());
				mSync.notifyAll();
			}
			// Blocks here handling messages until ChildHandler quits the looper after its first
			// message.
			Looper.loop();
		}

		public ChildHandler getHandler() {
			synchronized (mSync) {
				// Waits only while the handler is not yet made. If the thread already set it, it
				// is returned at once.
				if (childHandler == null) {
					try {
						mSync.wait();
					} catch (InterruptedException e) {
					}
				}
				return childHandler;
			}
		}
	}

	class ChildHandler extends Handler {

		public ChildHandler() {
		}

		public ChildHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The download URL, folder and file name all come from the MsgStruct built in
			// onVoiceTagClick.
			MsgStruct res = (MsgStruct) msg.obj;
			String filePathTemp = res.filePathString;
			String fileAbsUrl = res.fileUrlString;
			String fileNameTemp = res.fileNameString;
			switch (msg.what) {
			case 1:
				try {
					int tmpResult = downFile(fileAbsUrl, filePathTemp,
							fileNameTemp);

					// A new MainHandler on the main looper carries each result back, and the same
					// MsgStruct is attached so the handler can find the file.
					Looper mainLooper = Looper.getMainLooper();
					Message msgbcakTemp = new Message();
					msgbcakTemp.obj = res;
					msgbcakTemp.what = tmpResult;

					mainHandler = new MainHandler(mainLooper);
					mainHandler.sendMessage(msgbcakTemp);

				} catch (IOException e) {
					e.printStackTrace();
					mainHandler = new MainHandler(Looper.getMainLooper());
					// Any IOException, including a refused file name, is reported as code 6.
					mainHandler.obtainMessage(6, res).sendToTarget();
				}

				break;

			}
			// 每个下载线程只处理一条消息，处理完即退出
			getLooper().quit();
		}
	}

	/**
	 * 初始化标签
	 * 
	 * @param pTag
	 */
	private void addTextTag(Tag pTag) {
		// 创建视图
		View tmpView = null;
		// Side 2 uses the right-dot layout anchored from the right edge; every other value uses
		// the left-dot layout anchored from the left.
		if (pTag.getSide() == 2) {
			tmpView = inflate(context, R.layout.tag_text_dotright,
					null);
		} else {
			tmpView = inflate(context, R.layout.tag_text_dotleft,
					null);
		}
		// 设置内容
		TextView tmpTextView = (TextView) tmpView
				.findViewById(R.id.tag_text);// 内容
		tmpTextView.setText(pTag.getTagText());
		// The text background is made semi-transparent with the shared alpha.
		tmpTextView.getBackground().setAlpha(Common.EDIT_BACK_ALPHA);

		TextView typeTextView1 = (TextView) tmpView.findViewById(R.id.type);// type
		// The hidden type field "1" is what onClickTag reads back to treat this view as a text
		// tag.
		typeTextView1.setText("1");

		// 圆点图片
		ImageView img = (ImageView) tmpView.findViewById(R.id.tag_dot);

		// 添加部件
		// 设置的相对位置
		FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// 是否居右
		if (pTag.getSide() == 2) {
			tmpParams.gravity = Gravity.TOP | Gravity.RIGHT;
			// Puts the dot's centre on the anchor from the right. Example: viewWidth 1000, x 0.7,
			// dotWidth 20 gives 1000 - 700 - 10 = 290.
			tmpParams.rightMargin = (int) (viewWidth - pTag.getX() * viewWidth - dotWidth / 2);
			
		} else {
			tmpParams.gravity = Gravity.TOP | Gravity.LEFT; // 居上居左布局
			// Puts the dot's centre on the anchor from the left. Example: x 0.3, viewWidth 1000,
			// dotWidth 20 gives 300 - 10 = 290.
			tmpParams
					.setMargins((int) (pTag.getX() * viewWidth) - dotWidth / 2,
							0, 0, 0);
			System.out.println("Browse addTagView viewWidth.." + viewWidth
					+ "..x.." + tmpParams.leftMargin
					+ "..getX.." + pTag.getX()
					+ "..dotWidth.." + dotWidth);

		}
		// Centres the tag row vertically on the anchor. Example: y 0.5, viewHeight 800, tagHeight
		// 40 gives 400 - 20 = 380.
		tmpParams.topMargin = (int) (pTag.getY() * viewHeight)
				- this.tagHeight / 2;
		System.out.println("Browse addTagView viewHeight.."
				+ viewHeight + "..y.."
				+ tmpParams.topMargin + "..getY.."
				+ pTag.getY() + "..tagHeight.."
				+ tagHeight);

		tmpView.setLayoutParams(tmpParams);
		tmpView.setVisibility(View.VISIBLE);
		this.addView(tmpView);

	}

	/**
	 * 包裹视图添加标签
	 * 
	 * @param pTag
	 * @param pViewWidth
	 * @param pViewHeight
	 * @param pView
	 */
	private void addRoundTag(Tag pTag, int pViewWidth, int pViewHeight,
			View pView) {
		// Centres the icon on the anchor. Example: x 0.5, viewWidth 1000, icon width 60 gives a
		// left margin of 470.
		FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tmpParams.gravity = Gravity.TOP | Gravity.LEFT; // 居上居左布局
		tmpParams.setMargins(
				(int) (pTag.getX() * viewWidth) - pViewWidth / 2,
				(int) (pTag.getY() * viewHeight) - pViewHeight / 2, 0, 0);

		pView.setLayoutParams(tmpParams);
		pView.requestLayout();
		pView.setVisibility(View.VISIBLE);
		this.addView(pView);
	}

	/*
	 * 生成标签视图类型
	 */
	private View genView(int pResId, Tag pTag) {
		// Fills the hidden fields that onClickTag reads: the voice path, or the link tag's id as
		// text. The type digit is written for every type.
		int pType = pTag.getType();
		View tmpView = inflate(context, pResId, null);
		switch (pType) {
		case 2: // voice
			TextView tmpTextView = (TextView) tmpView.findViewById(R.id.voiceUrl);// url
			tmpTextView.setText(pTag.getPath());
			ImageView iv = (ImageView) tmpView.findViewById(R.id.voice);
			iv.getBackground().setAlpha(Common.EDIT_BACK_ALPHA);
			break;
		case 3: // link
			tmpTextView = (TextView) tmpView
					.findViewById(R.id.linkUrl);// 标签id
			tmpTextView.setText(String.valueOf(pTag.getId()));
			iv = (ImageView) tmpView.findViewById(R.id.link);
			iv.getBackground().setAlpha(Common.EDIT_BACK_ALPHA);
			break;
		}

		TextView typeTextView = (TextView) tmpView.findViewById(R.id.type);// type
		typeTextView.setText(String.valueOf(pType));

		return tmpView;
	}

	/**
	 * removeAllViews also drops the spinner. Positions use the current viewWidth and viewHeight,
	 * so the bitmap layout must be set first. Unknown types are skipped.
	 */
	public void addTagView(ArrayList<Tag> tags) {
		this.tagList = tags;
		this.removeAllViews();
		for (int i = 0; i < tags.size(); i++) {
			View viewToAdd;
			switch (tags.get(i).getType()) {
			case 1:
				addTextTag(tags.get(i)); // 注意:文字标签与圆形标签处理方式不同
				break;
			case 2: // second 添加音频编辑图标
				viewToAdd = this.genView(R.layout.tag_voice,
						tags.get(i));
				this.addRoundTag(tags.get(i), voiceWidth, voiceHeight,
						viewToAdd);
				break;
			case 3: // third 添加链接编辑图标
				viewToAdd = this.genView(R.layout.tag_link, tags.get(i));
				this.addRoundTag(tags.get(i), linkTagWidth, linkTagHeight,
						viewToAdd);
				break;
			}
		}
		this.requestLayout();

	}
	
	/**
	 * 网络请求获得BroswView Data
	 * @param appKey appKey
	 * @param imgId 图片id
	 */
	public void getImgFromSvr(String appKey,
			 String imgId) {
		// 初始化数据
		init();
		// 默认显示图片
		this.setBackgroundResource(R.drawable.default_png);
		// 开始显示进度条
		showProgressBar();
		// The app key and image id are sent as POST form parameters.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appKey",  appKey));
		params.add(new BasicNameValuePair("imgId",  imgId));

		String url = this.getResources().getString(R.string.BASE_URL)
				+ "loadImg.action";
		
		// The cast needs context to be an Activity.
		HttpService tHttpService = new HttpService(
				(Activity) context, params, url);
		tHttpService.startPostParams();
		tHttpService.setLoadDataListener(new HttpService.onLoadDataListener() {
			
			@Override
			public void onLoadDataResult(String resultData, int resultType) {
				// Only resultType 1 is handled. Other results leave the default image and spinner
				// showing.
				switch (resultType) {
				case 1:
					
					try {
						System.out.println(resultData);
						JSONObject jsonObject = new JSONObject(resultData);
						JSONObject jsonObject2 = null;
						
						// Expected shape: baseObject holds imgId and imgModel; imgModel holds
						// imgUrl and tagList, whose entries carry tagId, voiceUrl, tagDetail,
						// tagType, x, y and side.
						jsonObject = jsonObject.getJSONObject("baseObject");
						String imgId=jsonObject.getString("imgId");
						jsonObject2  = jsonObject.getJSONObject("imgModel");
						// 图片信息
						DataItem dataItem = new DataItem();
						dataItem.setImgId(Integer.parseInt(imgId));
						dataItem.setImgUrl(jsonObject2.getString("imgUrl"));
						// 转化标签
						ArrayList<Tag> tagList = new ArrayList<Tag>();
						JSONArray jaTagList = jsonObject2.getJSONArray("tagList");
						for (int i = 0; i < jaTagList.length(); i++) {
							JSONObject tagJo = jaTagList.getJSONObject(i);
							Tag tag = new Tag();

							tag.setId(tagJo.getInt("tagId"));
							tag.setPath(tagJo.getString("voiceUrl"));
							tag.setTagText(tagJo.getString("tagDetail"));
							tag.setType(tagJo.getInt("tagType"));//1 text 2 voice 3 link
							// x and y arrive as strings and are parsed into fractions of the view
							// size.
							tag.setX(Float.parseFloat(tagJo.getString("x")));
							tag.setY(Float.parseFloat(tagJo.getString("y")));
							tag.setSide(tagJo.getInt("side"));
							
							tagList.add(tag);
						}
						// 保存标签集合
						dataItem.setTagList(tagList);
						
						// 设置BroswView 图片高度
						setBrowseViewLayout();
						// Must come after setBrowseViewLayout, because that method calls init,
						// which replaces tagList with an empty list.
						BrowseView.this.tagList=dataItem.getTagList();
						
						// 显示图片
						String imgUrl = getResources().getString(R.string.BASE_URL)
								+ "image/"+ dataItem.getImgUrl();
						// The URL is stored as the view's tag so the callback below can tell
						// whether the bitmap is still the one this view wants.
						BrowseView.this.setTag(imgUrl);

						if (imgUrl != null && !imgUrl.equals("")) {

							// The code handles both a bitmap returned at once and one delivered
							// later to the callback; both paths do the same layout, tag and
							// spinner steps.
							Bitmap bitmap = imageLoader.loadImage(BrowseView.this,
									imgUrl, new AsyncImageLoader.ImageDownloadedCallBack() {

										@Override
										public void onImageDownloaded(
												BrowseView browseView, Bitmap bitmap) {
											// A late bitmap is applied only if the view's tag
											// still equals this URL.
											if (browseView.getTag() != null
													&& browseView.getTag().equals(
															imgUrl)) {
												// 根据图片的宽高设置BrowseView的宽高
												setBrowseViewLayoutByBitmap(bitmap);
												
												// Added after setBrowseViewLayoutByBitmap so
												// viewHeight is known when tags are positioned.
												addTagView(BrowseView.this.tagList);
												
												browseView
														.setBackgroundDrawable(new BitmapDrawable(
																bitmap));
												// 进度条消失
												browseView.hideProgressBar();
												

											}
										}
									});
							if (bitmap != null) {
								// 设置BrowsView 布局，宽，高
								setBrowseViewLayoutByBitmap(bitmap);
								addTagView(BrowseView.this.tagList);
								setBackgroundDrawable(new BitmapDrawable(
										bitmap));
								// 进度条消失
								hideProgressBar();
								
								
								}

						}
							
												
			
					} catch (JSONException e) {
						// A parse failure leaves the default background and the spinner in place.
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				
			}
		});

	}
	//----------------------------- 显示图片功能 begin ---------------------------------//
	private  AsyncImageLoader imageLoader;
	/**
	 * 设置BrowseView的布局
	 */
	private void setBrowseViewLayout() {
		// Sets LinearLayout params, which setBrowseViewLayoutByBitmap later casts back, so these
		// params must be set before it runs.
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		// The view starts as a square of screen width; the height is replaced once the bitmap is
		// known.
		params.width = DisplayUtil.getScreenWidth(context);
		params.height = DisplayUtil.getScreenWidth(context);
		this.setLayoutParams(params);
		this.requestLayout();
		// viewWidth becomes the screen width, which tag positions and the aspect-ratio height are
		// based on.
		setViewWidth(DisplayUtil.getScreenWidth(context));

		// 初始化标签
		this.init();
	}

	/**
	 * 根据bitmap调整browses布局
	 */
	public void setBrowseViewLayoutByBitmap(Bitmap bitmap) {
		// Example: viewWidth 1080 and an 800 x 600 bitmap give viewHeight 1080 * 0.75 = 810.
		float picWidth = bitmap.getWidth();
		float picHeight = bitmap.getHeight();

		this.viewHeight = this.viewWidth * (picHeight / picWidth);
		// The cast needs the LinearLayout params set by setBrowseViewLayout.
		LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) this
				.getLayoutParams();
		rlp.width = (int) this.viewWidth;
		rlp.height = (int) this.viewHeight;
		this.setLayoutParams(rlp);
		this.requestLayout();
		this.setViewWidth(viewWidth);
		this.setViewHeight(viewHeight);
	}


	public boolean isTagShowflag() {
		return tagShowflag;
	}

	public void setTagShowflag(boolean tagShowflag) {
		this.tagShowflag = tagShowflag;
	}

	//----------------------------- 显示图片功能 end ---------------------------------//
	
	

	public float getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(float viewHeight) {
		this.viewHeight = viewHeight;
	}

}

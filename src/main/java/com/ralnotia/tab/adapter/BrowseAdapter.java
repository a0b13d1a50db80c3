/*
 * Feeds a list of DataItem rows, each with a square BrowseView image, tag views, three emotion
 * counters and a comment count. Rows are reused through ViewHolder, and listeners are attached
 * only when a row is first inflated. Each bind stores the row position as tags on the child views,
 * and those listeners read the tags to find their item. Emotion taps POST to insertApprise.action,
 * copy the returned counts into the item and refresh the list through mHandler. Comment taps open
 * CommentActivity for result 16, and share taps save a snapshot of the image before offering Weibo
 * or QZone. Context is cast to Activity throughout, so it must be one.
 */
package com.ralnotia.tab.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ralnotia.tab.R;
import com.ralnotia.tab.browse.BrowseFragment;
import com.ralnotia.tab.browse.CommentActivity;
import com.ralnotia.tab.browse.PersonInfoPreViewActivity;
import com.ralnotia.tab.browse.SearchActivity;
import com.ralnotia.tab.entity.DataItem;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.tab.view.BrowseView;
import com.ralnotia.tab.view.PopupWindowForShare;
import com.ralnotia.utils.AsyncImageLoader;
import com.ralnotia.utils.BitmapUtil;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseAdapter extends BaseAdapter {

	/**
	 * Both constructors replace this with the caller's list reference, so edits made by the caller
	 * or by updateAppriseCount affect the same list.
	 */
	private List<DataItem> dataItemList = new ArrayList<DataItem>();
	private AsyncImageLoader imageLoader;
	private Context context;
	private PopupWindowForShare menuShare;
	
	/**
	 * Written by getView on every bind, then overwritten by the share click with the tapped row's
	 * position before the share popup reads it.
	 */
	private int select_position;
	private boolean isInit = false;
	
	/**
	 * Null when the context-only constructor is used; the comment click then starts the activity
	 * from the context instead.
	 */
	private BrowseFragment browseFragment;
	private Activity activity;
	
	public BrowseAdapter(Context context, List<DataItem> mDataItemList){
		this.context = context;
		this.dataItemList = mDataItemList;
		imageLoader = new AsyncImageLoader(context);
	}
	
	public BrowseAdapter(BrowseFragment browsefrgmt, List<DataItem> mDataItemList,Activity activity){
		
		this.browseFragment = browsefrgmt;
		this.context = browseFragment.context;
		this.dataItemList = mDataItemList;
		this.activity = activity;
		
		imageLoader = new AsyncImageLoader(context);
	}

	@Override
	public int getCount() {
		
		return dataItemList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return dataItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Row ids are the items' image ids rather than list positions.
		return dataItemList.get(position).getImgId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		select_position = position;
		
		ViewHolder holder;
        // Listeners are wired only for freshly inflated rows; recycled rows keep theirs, which
        // stay correct because they read the position from tags refreshed on each bind.
        if (convertView == null) {
        	holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.msg_item, null);
            
            setView(holder, convertView);
            setListener(holder);
	        
            convertView.setTag(holder);
        }else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Reset on every bind because an image tap may have hidden this icon on a recycled row.
        holder.iv_person_info.setVisibility(View.VISIBLE);
        holder.iv_person_info.getBackground().setAlpha(Common.EDIT_BACK_ALPHA);
        holder.browseView.setTagShowflag(true);
        
        holder.tv_angry_emotion_count.setText(String.valueOf(dataItemList.get(position).getAngryEmotionCount()));
        holder.tv_happy_emotion_count.setText(String.valueOf(dataItemList.get(position).getHappyEmotionCount()));
        holder.tv_surprised_emotion_count.setText(String.valueOf(dataItemList.get(position).getSurprisedEmotionCount()));
        holder.tv_comment_count.setText(String.valueOf(dataItemList.get(position).getCommentCount()));
        
        String imgUrl = context.getResources().getString(R.string.BASE_URL)+"image/"+dataItemList.get(position).getImgUrl();
        
        // The placeholder stops a recycled row from showing the previous item's image while the
        // new one loads.
        holder.browseView.setBackgroundResource(R.drawable.default_png);

        // The URL tag lets the download callback detect that the row now shows a different item.
        holder.browseView.setTag(imgUrl);
        
        //设置View的标签ID
        setViewTag(holder, position, holder.browseView);
        
        //改变ImageView的宽度和高度来适应屏幕宽度等比例变化
        setBrowseViewLayout(holder);
        
        holder.browseView.addTagView(dataItemList.get(position).getTagList());
        
        if(imgUrl!=null&&!imgUrl.equals("")){
        	
	        holder.browseView.showProgressBar();
        	
        	// A non-null return is applied at once below; otherwise the callback applies the
        	// bitmap when it arrives.
        	Bitmap bitmap = imageLoader.loadImage(holder.browseView, imgUrl, new AsyncImageLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(BrowseView imageView,Bitmap bitmap) {

					//View的标签已不是该图片地址时不显示
					if(imageView.getTag() == null || !imageView.getTag().equals(imgUrl)){
						return;
					}
					
					imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
					imageView.hideProgressBar();
				}
			});
	        
	        if(bitmap!=null){
	        	holder.browseView.setBackgroundDrawable(new BitmapDrawable(bitmap));
	        	holder.browseView.hideProgressBar();
	        }
        }
        
		return convertView;
	}
	
	private void setBrowseViewLayout(ViewHolder holder){
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Width and height both use the screen width, giving a square: a 1080-pixel-wide screen
		// yields a 1080x1080 image area.
		params.width = getScreenWidth();
		params.height = getScreenWidth();
	        
		holder.browseView.setLayoutParams(params);
		holder.browseView.requestLayout();
		
		// The BrowseView gets its size before init so that init runs with the square dimensions.
		holder.browseView.setViewWidth(getScreenWidth());
		holder.browseView.setViewHeight(getScreenWidth());
        
		holder.browseView.init();
	}
	
	/**
	 * 设置View元素
	 * @param holder
	 * @param convertView
	 */
	public void setView(ViewHolder holder,View convertView){
	    holder.browseView = (BrowseView)convertView.findViewById(R.id.browseView);
	    holder.iv_person_info = (ImageView)convertView.findViewById(R.id.iv_person_info);
	    holder.happy_emotion = (ImageView)convertView.findViewById(R.id.happy_emotion);
	    holder.angry_emotion = (ImageView)convertView.findViewById(R.id.angry_emotion);
	    holder.surprised_emotion = (ImageView)convertView.findViewById(R.id.surprised_emotion);
	    holder.comment_image = (ImageView)convertView.findViewById(R.id.comment);
	    holder.share_image = (ImageView)convertView.findViewById(R.id.share);
	    holder.tv_happy_emotion_count = (TextView)convertView.findViewById(R.id.tv_happy_emotion_count);
	    holder.tv_angry_emotion_count = (TextView)convertView.findViewById(R.id.tv_angry_emotion_count);
	    holder.tv_surprised_emotion_count = (TextView)convertView.findViewById(R.id.tv_surprised_emotion_count);
	    holder.tv_comment_count = (TextView)convertView.findViewById(R.id.tv_comment_count);
	}
	
	/**
	 * 设置View的标签
	 * @param holder
	 * @param i
	 * @param imgView
	 */
	public void setViewTag(ViewHolder holder,int i,View imgView){
		// Plain Integer positions are what every click listener casts back with (Integer)
		// v.getTag().
		holder.happy_emotion.setTag(Integer.valueOf(i));
		holder.angry_emotion.setTag(Integer.valueOf(i));
		holder.surprised_emotion.setTag(Integer.valueOf(i));
		holder.comment_image.setTag(Integer.valueOf(i));
		// The share icon uses keyed tags because it needs two values: the image view to snapshot
		// and the row position.
		holder.share_image .setTag(R.id.tag_first, imgView);
		holder.share_image .setTag(R.id.tag_second,i);
		holder.iv_person_info.setTag(Integer.valueOf(i));
		holder.tv_happy_emotion_count.setTag(Integer.valueOf(i));
		holder.tv_angry_emotion_count.setTag(Integer.valueOf(i));
		holder.tv_surprised_emotion_count.setTag(Integer.valueOf(i));
		holder.tv_comment_count.setTag(Integer.valueOf(i));
	}
	
	/**
	 * 设置View的监听
	 * @param holder
	 */
	public void setListener(ViewHolder holder){
		setBrowseViewListener(holder.browseView,holder.iv_person_info);
		setImgPersonInfoListener(holder.iv_person_info);
		setHappyEmotionListener(holder.happy_emotion);
		setAngryEmotionListener(holder.angry_emotion);
		setSurprisedEmoitionListener(holder.surprised_emotion);
		setCommentListener(holder.comment_image);
		setShareListener(holder.share_image);
	}
	
	@SuppressWarnings("deprecation")
	public int getScreenWidth(){
		
		final DisplayMetrics dm = new DisplayMetrics();
		// Throws ClassCastException if the adapter was built with a non-Activity context.
		Activity activity = (Activity)context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		
		return screenWidth;
	}
	
	/**
	 * 为图片设置监听
	 * @param browseView
	 * @param personInfo
	 */
	private void setBrowseViewListener(BrowseView browseView,final ImageView personInfo) {
		
		browseView.setOnBrowseViewClickListener(new BrowseView.onViewClickListener() {
			
			@Override
			public void onVoiceTagClick(String voiceUrl) {}
			
			@Override
			public void onTextTagClick(String tagText) {

				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("keyWords", tagText);
				context.startActivity(intent);
			}
			
			@Override
			public void onLinkTagClick(String linUrl,String linkDetail) {}
			
			@Override
			public void onImgLongClick() {}
			
			@Override
			public void onImgClick() {
				// Tapping the image toggles the person icon; getView makes it visible again
				// whenever the row is rebound.
				if(personInfo.getVisibility() == View.VISIBLE){
					personInfo.setVisibility(View.GONE);
				}else{
					personInfo.setVisibility(View.VISIBLE);
				}
			}
		});		
	}
	
	/**
	 * 为个人信息图标设置监听
	 * @param personInfoIv
	 */
	private void setImgPersonInfoListener(final ImageView personInfoIv) {
		
		personInfoIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
				// A hidden icon ignores clicks.
				if(v.getVisibility() == View.GONE){
					return;
				}
				
				int[] location = new int[2]; 
				v.getLocationOnScreen(location);
				Intent intent = new Intent(context, PersonInfoPreViewActivity.class);
				
				intent.putExtra("faceUrl", dataItemList.get((Integer)v.getTag()).getUserFaceUrl());
				intent.putExtra("personName", dataItemList.get((Integer)v.getTag()).getUserName());
				// x is the distance from the icon's centre to the screen's right edge, and y is
				// the centre's distance below the status bar. For example, screen 1080, left 900
				// and width 80 give x = 1080 - (900 + 40) = 140; top 300, height 80 and status bar
				// 60 give y = 300 + 40 - 60 = 280.
				intent.putExtra("x", DisplayUtil.getScreenWidth(context)-(location[0]+DisplayUtil.getCtrlWidth(v)/2));
				intent.putExtra("y", location[1]+DisplayUtil.getCtrlHeight(v)/2-DisplayUtil.getStatusBarHeight(context));
				context.startActivity(intent);
			}
		});
	}

	/**
	 * 加载我的visit用户的开心情绪鼠标点击监听器
	 */
	private void setHappyEmotionListener(ImageView happyEmotion){
		happyEmotion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Emotion type codes are happy 1, surprised 2 and angry 3, which is not the order
				// the listeners are declared in.
				updateApprise(v,1);
			}
		});
	}
	
	/**
	 * 加载我的visit用户的生气情绪鼠标点击监听器
	 */
	private void setAngryEmotionListener(ImageView angryEmotion){
		angryEmotion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				updateApprise(v,3);
			}
		});
	}
	
	/**
	 * 加载我的visit用户的惊讶情绪鼠标点击监听器
	 */
	private void setSurprisedEmoitionListener(ImageView surprisedEmotion){
		surprisedEmotion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				updateApprise(v,2);
			}
		});
	}
	
	/**
	 * 加载我的visit用户的评论鼠标点击监听器
	 */
	private void setCommentListener(ImageView comment){
		comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int imgId = dataItemList.get((Integer)v.getTag()).getImgId();
				String imgUrl = context.getResources().getString(R.string.BASE_URL)+"image/"+dataItemList.get((Integer)v.getTag()).getImgUrl();
				
				Intent intent = new Intent(context, CommentActivity.class);
				intent.putExtra("imgId", imgId);
				intent.putExtra("imgUrl", imgUrl);
				intent.putExtra("tagList", dataItemList.get((Integer)v.getTag()).getTagList());
				
				Activity act = (Activity) context;
				// Starting through the fragment routes result 16 to the fragment's
				// onActivityResult rather than the activity's.
				if(browseFragment!=null){
					browseFragment.startActivityForResult(intent, 16);
				}else{
					act.startActivityForResult(intent, 16);
				}
			}
		});
	}
	
	/**
	 * 加载转发图标的点击监听器
	 */
	private void setShareListener(ImageView shareImage){
		shareImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				View imgView = (View)v.getTag(R.id.tag_first);
				// Stored in the shared field because the popup's item listener has no other way to
				// know which row was shared.
				select_position = (Integer) v.getTag(R.id.tag_second);
				
				// The snapshot captures the view as rendered, including tag views, and is written
				// to Common.filePath/Common.pictToShareName. It is recycled right after saving
				// because only the file is used afterwards.
				Bitmap sharedBitmap = BitmapUtil.getBitmapFromView(imgView);
				String filePath = Common.filePath;
				String fileName = Common.pictToShareName;
				BitmapUtil.saveBitmap2file(sharedBitmap, filePath, fileName);
				
				if(sharedBitmap!=null&&!sharedBitmap.isRecycled()){
					sharedBitmap.recycle();
				}
				
				menuShare = new PopupWindowForShare((Activity)context,itemsOnClick);
				
				// 显示窗口
				menuShare.showAtLocation((View)((Activity)context).findViewById(R.id.list_msg), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}
	
	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			
			// The popup is dismissed before dispatching, so it closes whichever button was
			// pressed.
			menuShare.dismiss();

			switch (v.getId()) {
				case R.id.btn_share_by_weibo:
					Intent intent = new Intent(context,WeiboShareActivity.class);
					// The extra named imgId carries the list position, not the item's getImgId
					// value.
					intent.putExtra("imgId", select_position);
					context.startActivity(intent);
					break;
				case R.id.btn_share_by_qzone:
					
					// QZone gets the server URL of the image rather than the saved snapshot file.
					String tmpPicUrl = context.getResources().getString(R.string.BASE_URL)+"image/"+dataItemList.get(select_position).getImgUrl();
					shareToQzone("图记App",context.getResources().getString(R.string.tuji_app_link),tmpPicUrl);
					
					break;
			}
		}
	};
	
	private void showPersonInfoPreView() {}
	
	public List<DataItem> getDataItemList() {
		return dataItemList;
	}

	/**
	 * Only swaps the reference; callers must call notifyDataSetChanged themselves to redraw.
	 */
	public void setDataItemList(List<DataItem> dataItemList) {
		this.dataItemList = dataItemList;
	}
	
	public boolean isInit() {
		return isInit;
	}
	
	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}

	private void updateApprise(View v,int appriseType){
		
		int imgId = dataItemList.get((Integer)v.getTag()).getImgId();
		final String userId = dataItemList.get((Integer)v.getTag()).getUserId();
		// The position is captured at tap time and used later in the response callback, so it
		// indexes whatever dataItemList holds when the reply arrives.
		final int position = (Integer)v.getTag();
		
		updateAppriseCount(imgId, appriseType,userId,position);
	}
	
	private void updateAppriseCount(int imgId,int appriseType,String userId,final int position){
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId",userId));
		params.add(new BasicNameValuePair("imgId",String.valueOf(imgId)));
		params.add(new BasicNameValuePair("appriseType",String.valueOf(appriseType)));
		
		// Sends userId, imgId and appriseType as POST parameters to BASE_URL +
		// "insertApprise.action".
		String url = context.getResources().getString(R.string.BASE_URL)+"insertApprise.action";
		
		HttpService tHttpService = new HttpService((Activity)context, params, url);
		tHttpService.startPostParams();
		tHttpService.setLoadDataListener(new HttpService.onLoadDataListener() {

			@Override
			public void onLoadDataResult(String resultData,int resultType) {
				// A null result is treated as a network failure and only shows a toast; the item
				// counts are left unchanged.
				if(resultData != null){
					JSONObject jsonObject;
                    try {
                    	jsonObject = new JSONObject(resultData);
                    	
        				System.out.println(resultData);
        				
        				// All three counters are overwritten with the server's totals from
        				// appriseTypeModel instead of being incremented locally. A missing key
        				// throws JSONException, which is printed and leaves the item partly
        				// updated.
        				JSONObject appriseJo = jsonObject.getJSONObject("appriseTypeModel");
        				
        				DataItem dataItem = dataItemList.get(position);
        				dataItem.setHappyEmotionCount(appriseJo.getInt("smileTypeCount"));
        				dataItem.setAngryEmotionCount(appriseJo.getInt("angerTypeCount"));
        				dataItem.setSurprisedEmotionCount(appriseJo.getInt("surpriseTypeCount"));
        				
        				// The refresh goes through mHandler so notifyDataSetChanged runs on the
        				// handler's thread rather than inside the HTTP callback.
        				mHandler.sendEmptyMessage(1);
        				
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
				}else{
					Toast.makeText(context, "点赞失败，网络连接失败...", Toast.LENGTH_LONG).show();
				}	
			}
		});
	}
	
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * adapter. Message 1 is the only one acted on.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	static class ViewHolder{
		ImageView iv_person_info;
		ImageView comment_image;
		ImageView share_image;
		ImageView happy_emotion;
		ImageView angry_emotion;
		ImageView surprised_emotion;
		BrowseView browseView;
		TextView tv_happy_emotion_count;
		TextView tv_angry_emotion_count;
		TextView tv_surprised_emotion_count;
		TextView tv_comment_count;
	}
	
	public void shareToQzone(String title,String url,String picUrl){
		
		// A new Tencent instance is created on each share, bound to the adapter's context.
		final Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
		
		final Bundle params = new Bundle();
		params.putString("title", title);// 标题(必填)
		params.putString("summary", "图记App下载地址");// 摘要
		params.putString("targetUrl", url);// 内容地址(必填)
		
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(picUrl);
		
		// Only the single picture URL is sent, under imageUrl, together with the title, summary
		// and targetUrl.
		params.putString("imageUrl", picUrl);

		// The outcome reaches the user only as a toast: success, cancellation, or failure with the
		// SDK's error message.
		mTencent.shareToQQ((Activity)context, params, new IUiListener() {
			
			@Override
			public void onError(UiError arg0) {
				Toast.makeText(context, "分享失败，失败原因："+arg0.errorMessage, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onComplete(Object arg0) {
				Toast.makeText(context, "分享成功", Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onCancel() {
				
				Toast.makeText(context, "取消分享", Toast.LENGTH_LONG).show();
			}
		});
	}
}

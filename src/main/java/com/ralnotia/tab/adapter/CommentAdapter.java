/*
 * Fills a list with comment rows, each showing a nickname, time, text and an avatar loaded
 * asynchronously. getView reuses row views through a ViewHolder kept in the view's tag, fills the
 * text via setViewData, then handles the avatar. It stores the avatar URL as the ImageView's tag
 * before loading, so the download callback can tell whether the row still shows that URL. The list
 * passed to the constructor is kept by reference, so every count and lookup reads that same list.
 */
package com.ralnotia.tab.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotia.tab.R;
import com.ralnotia.tab.entity.CommentItem;
import com.ralnotia.utils.AsyncLoader_ForImageView;

import java.util.ArrayList;

/**
 * 评论列表填充adapter
 * */
public class CommentAdapter extends BaseAdapter{
	private Context context;
	/**
	 * The constructor replaces this default empty list; getCount, getItem and getItemId all index
	 * into whichever list is held here.
	 */
	private ArrayList<CommentItem> commentList = new ArrayList<CommentItem>();
	private AsyncLoader_ForImageView imageLoader;

	/**
	 * Leaves context and imageLoader unset, so only the two-argument constructor prepares the
	 * adapter for getView.
	 */
	public CommentAdapter(){}

	public CommentAdapter(Context context,ArrayList<CommentItem> commentList){
		super();
		this.context = context;
		this.commentList = commentList;
		imageLoader = new AsyncLoader_ForImageView(context);
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the comment's own id, not its position.
		return commentList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated and their holder built only once, then reused through the tag; a
		// recycled view is given the default avatar back before its own is set.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
			setView(holder, convertView);
			setListener(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setViewData(holder, position);
		final String imgUrl = commentList.get(position).getFaceUrl();
		// The tag must be set before loadImage so a late callback for an earlier URL finds a
		// different tag and is ignored.
		holder.iv_face.setTag(imgUrl);
		holder.iv_face.setBackgroundResource(R.drawable.face_default);
		// A null or empty URL skips loading, so the row keeps the default avatar set just above.
		if(imgUrl!= null && !imgUrl.equals("")){
			Bitmap bitmap = imageLoader.loadImage(holder.iv_face, imgUrl, new AsyncLoader_ForImageView.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					// only apply if the view has not been recycled for another url
					if (imageView.getTag() != null && imageView.getTag().equals(imgUrl)) {
						imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
					}
				}
			});
			// A non-null bitmap from loadImage is shown at once; otherwise only the callback can
			// set the avatar later.
			if(bitmap != null){
				holder.iv_face.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		}
		return convertView;
	}
	
	private void setView(ViewHolder holder,View convertView){
		holder.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
		holder.tv_nickName = (TextView) convertView.findViewById(R.id.tv_nickname);
		holder.tv_commentTime = (TextView) convertView.findViewById(R.id.tv_comment_time);
		holder.tv_commentInfo = (TextView) convertView.findViewById(R.id.tv_comment);
	}
	
	private void setListener(ViewHolder holder){
		
	}
	
	private void setViewTag(){}
	
	/**
	 * Each text field looks up the same item by position, so position must be within getCount.
	 */
	private void setViewData(ViewHolder holder,int position){
		holder.tv_nickName.setText(commentList.get(position).getNickName());
		holder.tv_commentTime.setText(commentList.get(position).getCommentTime());
		holder.tv_commentInfo.setText(commentList.get(position).getCommentInfo());
	}
	
	/**
	 * Caches the four child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		ImageView iv_face;
		TextView tv_nickName;
		TextView tv_commentTime;
		TextView tv_commentInfo;
	}

}

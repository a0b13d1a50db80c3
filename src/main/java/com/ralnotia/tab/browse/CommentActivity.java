/*
 * Shows one picture with its tag overlay and the picture's comment list, and lets the user post
 * new comments. Extras from the starting intent ("tagList", "imgUrl", "imgId") are read before
 * setView, setListener and init run in that order. Loading and posting both go through
 * loadCommentList, which posts the shared params list to the server and rebuilds commentList from
 * the returned JSON. Leaving by the back button or the back key returns the image id and the
 * current comment count to the caller as the activity result.
 */
package com.ralnotia.tab.browse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralnotia.tab.R;
import com.ralnotia.tab.adapter.CommentAdapter;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.entity.CommentItem;
import com.ralnotia.tab.entity.Tag;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.tab.view.BrowseView;
import com.ralnotia.tab.view.ListViewForScrollView;
import com.ralnotia.utils.AsyncImageLoader;
import com.ralnotia.utils.DisplayUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {
	public static final String TAG = "CommentActivity";
	
	private ListViewForScrollView lv_comment;
	private ScrollView sv_comment;
	private EditText et_comment;
	/**
	 * Backing list handed to the adapter in setView; every change here must be followed by
	 * notifyDataSetChanged to appear on screen.
	 */
	private ArrayList<CommentItem> commentList = new ArrayList<CommentItem>();
	private CommentAdapter commentAdpater;
	/**
	 * Picks which failure toast loadCommentList shows: true until the user first posts, so errors
	 * before then read as a failed load and later ones as a failed post.
	 */
	private boolean isFirstTime = true;// 是否是第一次评论
	/**
	 * Request parameters shared by every call to loadCommentList; insertAndUpdateComment clears
	 * them before adding the comment fields, and loadCommentList then appends "imgId".
	 */
	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();// 用于向服务器传送数据

	private Button btn_back, btn_comment;
	private BrowseView browseView; // 显示图片
	private ArrayList<Tag> tagList; // 图片标签列表
	private String imgUrl;// 图片url
	private int imgId; // 图片id
	private AsyncImageLoader imageLoader; // 图片加载类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		tagList = (ArrayList<Tag>) getIntent().getSerializableExtra("tagList");
		imgUrl = getIntent().getStringExtra("imgUrl");
		imgId = getIntent().getIntExtra("imgId", 0);
		setView();
		setListener();
		init();
	}

	public void setView() {
		// The adapter keeps a reference to commentList, so later edits to the list show up after
		// notifyDataSetChanged without building a new adapter.
		commentAdpater = new CommentAdapter(this, commentList);
		btn_back = (Button) findViewById(R.id.btn_back);
		browseView = (BrowseView) findViewById(R.id.commentBrowseView);
		lv_comment = (ListViewForScrollView) findViewById(R.id.lv_comment);
		et_comment = (EditText) findViewById(R.id.et_comment);
		btn_comment = (Button) findViewById(R.id.btn_comment);
		sv_comment = (ScrollView) findViewById(R.id.sv_comment);
		lv_comment.setAdapter(commentAdpater);
	}

	public void setListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("imgId", imgId);
				// The count is the list size at this moment, so it includes a "sending"
				// placeholder row if the server reply has not yet replaced the list.
				intent.putExtra("commentCount", commentList.size());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btn_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String commentDetail = et_comment.getText().toString().trim();
				// Input is trimmed first, so text made only of spaces counts as empty and nothing
				// is sent.
				if (commentDetail.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入评论!",
							Toast.LENGTH_SHORT).show();
				} else {
					DisplayUtil.hideKeyboard(CommentActivity.this, et_comment);
					insertAndUpdateComment("insertCommentAction.action", commentDetail);
					// Set after the post is started, so the failure message for this and every
					// later request says posting failed.
					isFirstTime = false;
					et_comment.setText("");
				}
			}
		});
	}

	public void init() {
		//设置lv_comment的滚动显示模式
		lv_comment.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		setBrowseViewLayout();
		imageLoader = new AsyncImageLoader(this);
		downloadImg();
		// On this first call params holds only "imgId", which loadCommentList adds.
		loadCommentList("getCommentListAction.action");
		browseView.addTagView(tagList);
		sv_comment.smoothScrollBy(0, 0);
	}

	/**
	 * Makes the picture view a square as wide as the screen, e.g. a 1080-pixel-wide screen gives
	 * 1080 × 1080, and gives the tag layer the same size before its init runs.
	 */
	private void setBrowseViewLayout() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = DisplayUtil.getScreenWidth(this);
		params.height = DisplayUtil.getScreenWidth(this); // 设置高度和宽度相等
		browseView.setLayoutParams(params);
		browseView.requestLayout();
		//设置显示标签的View宽高
		browseView.setViewWidth(DisplayUtil.getScreenWidth(this));
		browseView.setViewHeight(DisplayUtil.getScreenWidth(this));
		browseView.init();
	}

	private void downloadImg() {
		if (imgUrl != null && !imgUrl.equals("")) {
			// The view's tag records which URL it expects, so the callback below only applies a
			// bitmap that still matches imgUrl.
			browseView.setTag(imgUrl);
			Bitmap bitmap = imageLoader.loadImage(browseView, imgUrl,
					new AsyncImageLoader.ImageDownloadedCallBack() {

						@SuppressWarnings("deprecation")
						@Override
						public void onImageDownloaded(BrowseView browseView,
								Bitmap bitmap) {
							if (browseView.getTag() != null
									&& browseView.getTag().equals(imgUrl)) {
								browseView.setBackgroundDrawable(new BitmapDrawable(bitmap));
							}
						}
					});
			// A non-null return is shown at once; otherwise the picture appears only when the
			// callback delivers it.
			if (bitmap != null) {
				browseView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		}
	}

	/**
	 * Shows the comment at the top straight away with a "sending" time, then posts it; a
	 * successful reply rebuilds the whole list from the server, which replaces this placeholder
	 * row.
	 */
	private void insertAndUpdateComment(String commentActions, String commentDetail) {
		CommentItem commentItem = new CommentItem();
		commentItem.setNickName(ApplicationData.nick_name);
		commentItem.setCommentTime("发送中...");
		commentItem.setCommentInfo(commentDetail);
		commentList.add(0, commentItem);
		commentAdpater.notifyDataSetChanged();
		params.clear();
		params.add(new BasicNameValuePair("commentDetail", commentDetail));
		params.add(new BasicNameValuePair("userId", ApplicationData.user_id));
		loadCommentList(commentActions);
	}

	private void loadCommentList(String commentActions) {
		// Appended after any fields the caller already put in params, so a post sends
		// commentDetail, userId and imgId, while the first load sends imgId alone.
		params.add(new BasicNameValuePair("imgId", String.valueOf(imgId)));
		String url = getString(R.string.BASE_URL) + commentActions;
		HttpService tHttpService = new HttpService(this, params, url);
		tHttpService.startPostParams();
		tHttpService.setLoadDataListener(new HttpService.onLoadDataListener() {

			@Override
			public void onLoadDataResult(String resultData, int resultType) {
				// An empty body, the text "null" or "空" all count as a failed request.
				if (resultData == null || resultData.equals("")
						|| resultData.equals("null") || resultData.equals("空")) {
					if (isFirstTime) {
						Toast.makeText(CommentActivity.this,
								"获取评论数据失败,网络连接失败或服务器故障", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(CommentActivity.this,
								"评论失败，网络连接超时或服务器故障!", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					try {
						JSONObject jo;
						jo = new JSONObject(resultData);

						JSONArray commentListJa = jo.getJSONArray("commentList");
						System.out.println(resultData);
						// Only result type 1 rebuilds the list; any other type is reported as a
						// failed comment and leaves the list as it is.
						switch (resultType) {
						case 1:
							// The list is cleared first, so the reply fully replaces what was
							// shown, including any placeholder.
							commentList.clear();
							for (int i = 0; i < commentListJa.length(); i++) {
								jo = commentListJa.getJSONObject(i);
								CommentItem commentItem = new CommentItem();
								commentItem.setNickName(jo
										.getString("userName"));
								commentItem.setCommentTime(jo
										.getString("commentTime"));
								commentItem.setCommentInfo(jo
										.getString("commentDetail"));
								commentItem
										.setFaceUrl(jo.getString("userImgUrl"));
								commentList.add(commentItem);
							}
							commentAdpater.notifyDataSetChanged();
							break;
						default:
							Toast.makeText(CommentActivity.this, "评论失败",
									Toast.LENGTH_LONG).show();
							break;
						}
					} catch (JSONException e) {
						// A malformed reply or a missing key only logs the error; the list and the
						// screen stay unchanged.
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * 重写返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Handles only the first back-key event, not the repeats from a held key, and returns the
		// same result as the back button; returning true stops the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.putExtra("imgId", imgId);
			intent.putExtra("commentCount", commentList.size());
			setResult(RESULT_OK, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}

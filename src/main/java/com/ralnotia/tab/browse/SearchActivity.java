/*
 * Searches images by a keyword taken from the launching intent and shows them in a list that
 * supports pull-to-refresh and load-more. Each load posts the keyword and a start offset to the
 * search endpoint. It then parses the JSON reply into DataItem objects with their tags and reports
 * the outcome to the handler as a message code. The handler either replaces or extends
 * mDataItemList, depending on isRefreshing, then closes the list's loading state and redraws
 * through the shared adapter. setView must run before setListener and init, because both use the
 * views it looks up.
 */
package com.ralnotia.tab.browse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.ralnotia.tab.R;
import com.ralnotia.tab.adapter.BrowseAdapter;
import com.ralnotia.tab.entity.DataItem;
import com.ralnotia.tab.entity.Tag;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.tab.view.CustomListView;
import com.ralnotia.utils.HttpClientPost;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:根据关键字搜索出相关的图片
 */
public class SearchActivity extends Activity {

	/**
	 * The adapter is built over this same list instance, so additions or clears made by the
	 * handler appear after notifyDataSetChanged.
	 */
	private List<DataItem> mDataItemList = new ArrayList<DataItem>(); // 数据源
	private BrowseAdapter myAdapter = null; // 自定义适配器
	private CustomListView msg_list; // 可以上拉和下拉刷新的listView
	/**
	 * Set to true before a request whose result should replace the list; the handler reads it to
	 * choose between replacing and appending, and clears it after every message.
	 */
	private boolean isRefreshing = false; // 是否是下拉刷新
	@SuppressWarnings("unused")
	private int pageType = 0;
	private Button btn_back;
	
	/**
	 * Read from the intent extra "keyWords" in init and sent with every search request as the
	 * "keywords" parameter.
	 */
	private String keyWords; //关键字
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);

		// setView looks up the list and button, and both setListener and init dereference them.
		setView();

		setListener();

		init();
	}

	/**
	 * 设置各组件的来源
	 */
	private void setView() {
		myAdapter = new BrowseAdapter(this, mDataItemList);
		btn_back= (Button) findViewById(R.id.btn_back);
		msg_list = (CustomListView) findViewById(R.id.list_msg);
		msg_list.setAdapter(myAdapter);
	}

	/**
	 * 各个组件的监听事件设置
	 */
	private void setListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});
		// 下拉刷新
		msg_list.setOnRefreshListener(new CustomListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				isRefreshing = true;
				// A refresh always restarts from offset 0, and the flag set above makes the
				// handler discard the old items.
				String urlString = getResources().getString(R.string.BASE_URL)+"searchRelatedImg.action";
				ArrayList<NameValuePair> paramsArrayList = new ArrayList<NameValuePair>();
				paramsArrayList.add(new BasicNameValuePair("keywords", keyWords));
				paramsArrayList.add(new BasicNameValuePair("indexStart", "0"));
				getData(urlString,paramsArrayList);
			}
		});

		// 上拉加载
		msg_list.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// With an empty list there is no offset to page from, so the footer is closed and
				// a no-more-data toast is shown instead of sending a request.
				if (mDataItemList.size() > 0) {
					String urlString = getResources().getString(R.string.BASE_URL)+"searchRelatedImg.action";
					ArrayList<NameValuePair> paramsArrayList = new ArrayList<NameValuePair>();
					paramsArrayList.add(new BasicNameValuePair("keywords", keyWords));
					// The offset is the number of items already held; with 20 items loaded, the
					// server is asked for results starting at 20.
					paramsArrayList.add(new BasicNameValuePair("indexStart", String.valueOf(mDataItemList.size())));
					getData(urlString,paramsArrayList);
				} else {
					msg_list.onLoadMoreComplete();
					Toast.makeText(SearchActivity.this, "没有更多数据了", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * 界面初始化
	 */
	private void init() {
		msg_list.setCanRefresh(true); // 是否可以下拉刷新
		msg_list.setCanLoadMore(true); // 是否可以上拉加载

		// Must be read before the first request below, since that request sends this value.
		keyWords=getIntent().getStringExtra("keyWords");
		// 首次进入加载
		String urlString = getResources().getString(R.string.BASE_URL)+"searchRelatedImg.action";
		ArrayList<NameValuePair> paramsArrayList = new ArrayList<NameValuePair>();
		paramsArrayList.add(new BasicNameValuePair("keywords", keyWords));
		paramsArrayList.add(new BasicNameValuePair("indexStart", "0"));
		// The first load leaves isRefreshing false, so the handler appends the results to the
		// still-empty list.
		getData(urlString,paramsArrayList);
	}

	/**
	 * 子线程加载数据函数
	 * 
	 * @param url
	 */
	private void getData(final String url) {
		// Fetches on a new background thread and reports through the same message codes as the
		// two-argument getData; only onActivityResult calls it.
		Thread mThread = new Thread() {

			@Override
			public void run() {
				try {
					try {
						String data = HttpClientPost.post(url);

						// A null or blank reply is reported as code -1.
						if (data != null && !data.trim().equals("")) {
							JSONObject object = new JSONObject(data);
							String flag = object.getString("flag");
							Message msg;
							// The flag "none" maps to code 4, "true" to parsed data with code 1,
							// and any other value to code 2.
							if (flag.trim().equals("none")) {
								handler.sendEmptyMessage(4);
								return;
							} else if (flag.trim().equals("true")) {
								JSONArray imgArray = object
										.getJSONArray("imgList");
								List<DataItem> dataList = new ArrayList<DataItem>();
								for (int i = 0; i < imgArray.length(); i++) {
									JSONObject jo = imgArray.getJSONObject(i);
									DataItem dataItem = new DataItem();
									dataItem.setImgId(jo.getInt("imgId"));
									dataItem.setImgUrl(jo.getString("imgUrl"));

									JSONObject appriseJo;
									// The appraisal counts are optional; if the object or any
									// count is missing, the remaining counts stay unset and the
									// item is still kept.
									try {
										appriseJo = jo
												.getJSONObject("appriseTypeModel");
										dataItem.setHappyEmotionCount(appriseJo
												.getInt("smileTypeCount"));
										dataItem.setAngryEmotionCount(appriseJo
												.getInt("angerTypeCount"));
										dataItem.setSurprisedEmotionCount(appriseJo
												.getInt("surpriseTypeCount"));
										dataItem.setCommentCount(appriseJo
												.getInt("imgCommentCount"));
									} catch (Exception e) {
										// 评价统计缺失时忽略
									}

									String author = jo.getString("user");
									JSONObject joUser;
									// For a JSON null, getString returns the text "null", so user
									// fields are read only when a real user object is present.
									if (author != null && !author.equals("null")) {
										joUser = jo.getJSONObject("user");
										if (joUser != null
												&& !joUser.toString().equals(
														"null")) {
											dataItem.setUserName(joUser
													.getString("nickName"));
											dataItem.setUserId(joUser
													.getString("id"));
											dataItem.setUserFaceUrl(joUser
													.getString("faceUrl"));
										}
									}
									ArrayList<Tag> tagList = new ArrayList<Tag>();

									JSONArray tagArray;
									JSONObject tagJo;
									tagArray = jo.getJSONArray("tagList");
									for (int j = 0; j < tagArray.length(); j++) {
										tagJo = tagArray.getJSONObject(j);
										Tag tag = new Tag();
										tag.setId(tagJo.getInt("tagId"));
										tag.setPath(tagJo.getString("voiceUrl"));
										tag.setTagText(tagJo
												.getString("tagDetail"));
										tag.setType(tagJo.getInt("tagType"));
										// x and y arrive as strings and are parsed to floats here.
										tag.setX(Float.parseFloat(tagJo
												.getString("x")));
										tag.setY(Float.parseFloat(tagJo
												.getString("y")));
										tag.setSide(tagJo.getInt("side"));
										tag.setImgPreUrl(tagJo.getString("url"));

										tagList.add(tag);
									}
									dataItem.setTagList(tagList);
									dataList.add(dataItem);
								}
								msg = new Message();
								msg.what = 1;
								msg.obj = dataList;
								handler.sendMessage(msg);
								return;
							} else {
								handler.sendEmptyMessage(2);
								return;
							}
						} else {
							handler.sendEmptyMessage(-1);
							return;
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Any failure while fetching or parsing, including a missing required key,
						// is reported as code -1, so the handler still closes the loading state.
						handler.sendEmptyMessage(-1);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mThread.start();
	}
	
	
	
	/**
	 * Sends the parameters through HttpService and parses the reply in its callback, with the same
	 * JSON handling and message codes as the thread-based version. Every list load in this class
	 * goes through here.
	 */
	public void getData(String url,ArrayList<NameValuePair> params) {
		HttpService tHttpService = new HttpService(this,params,url);
		tHttpService.startPostParams();
		// The listener is registered after startPostParams is called.
		tHttpService.setLoadDataListener(new HttpService.onLoadDataListener() {
			@Override
			public void onLoadDataResult(String resultData, int resultType) {
				try {
					String data = resultData;
					if (data != null && !data.trim().equals("")) {
						JSONObject object = new JSONObject(data);
						String flag = object.getString("flag");
						Message msg;
						if (flag.trim().equals("none")) {
							handler.sendEmptyMessage(4);
						} else if (flag.trim().equals("true")) {
							JSONArray imgArray = object
									.getJSONArray("imgList");
							List<DataItem> dataList = new ArrayList<DataItem>();
							for (int i = 0; i < imgArray.length(); i++) {
								JSONObject jo = imgArray.getJSONObject(i);
								DataItem dataItem = new DataItem();
								dataItem.setImgId(jo.getInt("imgId"));
								dataItem.setImgUrl(jo.getString("imgUrl"));

								JSONObject appriseJo;
								try {
									appriseJo = jo
											.getJSONObject("appriseTypeModel");
									dataItem.setHappyEmotionCount(appriseJo
											.getInt("smileTypeCount"));
									dataItem.setAngryEmotionCount(appriseJo
											.getInt("angerTypeCount"));
									dataItem.setSurprisedEmotionCount(appriseJo
											.getInt("surpriseTypeCount"));
									dataItem.setCommentCount(appriseJo
											.getInt("imgCommentCount"));
								} catch (Exception e) {
									// 评价统计缺失时忽略
								}

								String author = jo.getString("user");
								JSONObject joUser;
								if (author != null && !author.equals("null")) {
									joUser = jo.getJSONObject("user");
									if (joUser != null
											&& !joUser.toString().equals(
													"null")) {
										dataItem.setUserName(joUser
												.getString("nickName"));
										dataItem.setUserId(joUser
												.getString("id"));
										dataItem.setUserFaceUrl(joUser
												.getString("faceUrl"));
									}
								}
								ArrayList<Tag> tagList = new ArrayList<Tag>();

								JSONArray tagArray;
								JSONObject tagJo;
								tagArray = jo.getJSONArray("tagList");
								for (int j = 0; j < tagArray.length(); j++) {
									tagJo = tagArray.getJSONObject(j);
									Tag tag = new Tag();
									tag.setId(tagJo.getInt("tagId"));
									tag.setPath(tagJo.getString("voiceUrl"));
									tag.setTagText(tagJo
											.getString("tagDetail"));
									tag.setType(tagJo.getInt("tagType"));
									tag.setX(Float.parseFloat(tagJo
											.getString("x")));
									tag.setY(Float.parseFloat(tagJo
											.getString("y")));
									tag.setSide(tagJo.getInt("side"));
									tag.setImgPreUrl(tagJo.getString("url"));

									tagList.add(tag);
								}
								dataItem.setTagList(tagList);
								dataList.add(dataItem);
							}
							msg = new Message();
							msg.what = 1;
							msg.obj = dataList;
							handler.sendMessage(msg);
							return;
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(-1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	/**
	 * 线程消息队列
	 */
	public Handler handler = new Handler() {
		// Runs on the thread that created the activity, so it is the only place that changes
		// mDataItemList after a load and touches the views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				List<DataItem> mResultList = (ArrayList<DataItem>) msg.obj;
				// Example: after a pull-down refresh returns 10 items, the list holds exactly
				// those 10. After a load-more, the 10 items are appended to the existing ones.
				if (isRefreshing) { // 下拉刷新
					mDataItemList.clear();
					mDataItemList.addAll(mResultList);
					msg_list.onRefreshComplete();
				} else { // 上拉更新
					mDataItemList.addAll(mResultList);
					msg_list.onLoadMoreComplete();
				}
				myAdapter.notifyDataSetChanged();

				break;
			case 2:
				Toast.makeText(SearchActivity.this,
						"网络连接失败！", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(SearchActivity.this,
						"没有数据可供浏览了。", Toast.LENGTH_LONG).show();
				break;
                case 5:
                	Toast.makeText(SearchActivity.this,
    						"下载文件成功了。", Toast.LENGTH_LONG).show();
                	break;
                case 6:
                	Toast.makeText(SearchActivity.this,
    						"下载文件失败了", Toast.LENGTH_LONG).show();
                	break;
			case -1:
				Toast.makeText(SearchActivity.this,
						"网络连接失败！", Toast.LENGTH_SHORT).show();
				break;
			}

			// Runs for every code, including errors, so whichever indicator is showing is always
			// dismissed.
			if (isRefreshing) {
				msg_list.onRefreshComplete();
			} else {
				msg_list.onLoadMoreComplete();
			}
			myAdapter.notifyDataSetChanged();
			// Cleared so the next request appends unless a caller sets the flag again.
			isRefreshing = false;
		}
	};

	/**
	 * 接受查看页面返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Marks the next result as a replacement, reloads through loadImg.action with imgId=0,
			// and scrolls the list back to the top.
			case 11:
				isRefreshing = true;
				String urlString = getResources().getString(R.string.BASE_URL)
						+ "loadImg.action?imgId=0";
				getData(urlString);
				msg_list.setSelection(0);
				break;
			case 16:
				// Copies a new comment count into the matching item. A missing imgId extra falls
				// back to 0, and a missing count extra falls back to 0.
				int tmpImgId = data.getIntExtra("imgId", 0);
				DataItem dataItem = findByImgId(tmpImgId);
				if (dataItem != null)
					dataItem.setCommentCount(data.getIntExtra("commentCount", 0));
				myAdapter.notifyDataSetChanged();

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Linear scan that returns the first item with the given imgId, or null if none matches.
	 */
	public DataItem findByImgId(int imgId) {
		DataItem dataItem = null;
		for (int i = 0; i < mDataItemList.size(); i++) {
			if (mDataItemList.get(i).getImgId() == imgId) {
				dataItem = mDataItemList.get(i);
				break;
			}
		}
		return dataItem;
	}
}

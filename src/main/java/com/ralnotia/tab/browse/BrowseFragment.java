/*
 * Shows a pull-to-refresh, load-more list of posted images whose source depends on the pageType
 * argument: 1 is the home feed, 2 a keyword search, 3 the current user's own posts. It also starts
 * a publishing flow through camera or gallery. onActivityCreated reads the arguments, builds the
 * views, wires the listeners, and init fires the first request. Both getData overloads parse the
 * JSON reply into DataItem objects and post the result to handler, which merges it into the shared
 * mDataItemList and notifies the adapter. The isRefreshing flag decides whether the next result
 * replaces the list or is appended to it. Activity results chain camera (12) or gallery (13) into
 * ImageEditActivity (11), and a comment screen result (16) updates one item's comment count.
 */
package com.ralnotia.tab.browse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lxh.slidingmenu.lib.SlidingMenu;
import com.ralnotia.main.BaseFragment;
import com.ralnotia.main.MainLeftFragment;
import com.ralnotia.tab.R;
import com.ralnotia.tab.adapter.BrowseAdapter;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.entity.DataItem;
import com.ralnotia.tab.entity.Tag;
import com.ralnotia.tab.image.ImageEditActivity;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.tab.view.CustomListView;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.HttpClientPost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description：浏览列表的fragment，通过pageType确定列表的显示内容
 * @fileName：BrowseFragment.java 
 * 
 */
@SuppressLint({ "ValidFragment", "NewApi" })
public class BrowseFragment extends BaseFragment {
    // One list instance is shared with the adapter and mutated only in handler. Paging reads it:
    // pages 1 and 3 send the last item's imgId as the cursor, and page 2 sends the list size as
    // indexStart.
    private List<DataItem> mDataItemList = new ArrayList<DataItem>();
    private Dialog dlg_select_pic; // 点击发布时，选择照片来源的对话描述
    // Built in setView and rebuilt in setListAdapter; both times it wraps the same mDataItemList,
    // so list changes show up after notifyDataSetChanged.
    private BrowseAdapter myAdapter = null;
    private CustomListView msg_list; //自定义的listview
    private ImageView iv_menu_guid, iv_add_browse_info; // 浏览列表的菜单头
    private RelativeLayout rl_top_menu; // 顶部菜单栏
    private TextView tv_title;
    private SlidingMenu menu; // 主界面可以隐藏的左拉菜单
    private MainLeftFragment leftSlidingMenu; // 左拉菜单的内容的frgament
    // Set to true before a pull-down reload or a post-publish reload, so the next handler message
    // clears the list before adding. handler sets it back to false after every message, and
    // load-more never sets it, so those results are appended.
    private boolean isRefreshing = false; // 是否正在执行刷新操作
    // Only 1, 2 and 3 are handled. The default 0, or any other value, sets no title and sends no
    // request.
    private int pageType = 0; // 页面的类型：主页，搜索结果页，我发表的。不同的pageType表示显示的列表内容不同
    private Activity activity;
    // Only read for pageType 2; it is null when the arguments carry no "keyWords" entry.
    private String keyWords; // 搜索的关键字，在pageType为搜索结果时生效，表示此次搜索的关键字
    // Only ever checked for null and dismissed, at init and at the start of each activity result.
    private ProgressDialog dialog;
    View pView;

    // With this constructor menu stays null until setMenu is called, and the top-left button calls
    // menu.toggle(), so setMenu must run before that button is tapped.
    public BrowseFragment() {
    }

    public BrowseFragment(SlidingMenu menu) {
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent. The child views are looked up later in setView through
        // getView(), so those lookups have to wait until onActivityCreated.
        View view = inflater.inflate(R.layout.my_main, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments bundle must be set before the fragment attaches. If the "pageType" key is
        // missing, getInt yields 0, which matches no case and leaves the page empty.
        pageType = getArguments().getInt("pageType");
        keyWords = getArguments().getString("keyWords");

        // The order matters: setListener needs the views and dialog created in setView, and init
        // sends the first request only after the refresh and load listeners exist. Any exception
        // from these three steps ends setup at that point without further handling.
        try {
            setView();
            setListener();
            init();
        } catch (Exception e) {
        }
    }

    private void setView() {
        // The dialog must exist with its content set before setSelectPicDlgListener looks up
        // rl_camera and rl_lib inside it.
        dlg_select_pic = new Dialog(context, R.style.SelectPicDlg);
        dlg_select_pic.setContentView(R.layout.dlg_select_pic);

        myAdapter = new BrowseAdapter(this, mDataItemList,
                getActivity());

        // This is the view returned by onCreateView, which is why this lookup only works once the
        // view has been created.
        pView = getView();
        tv_title = (TextView) pView.findViewById(R.id.tv_titletext);
        msg_list = (CustomListView) pView.findViewById(R.id.list_msg);
        iv_menu_guid = (ImageView) pView.findViewById(R.id.btn_menu_guid);
        iv_add_browse_info = (ImageView) pView
                .findViewById(R.id.btn_browse_info);
        rl_top_menu = (RelativeLayout) pView.findViewById(R.id.topMenu);

        msg_list.setAdapter(myAdapter);
    }

    private void setListener() {
        // The publish dialog rows are wired first; the two buttons below only show or toggle
        // already-built objects.
        setSelectPicDlgListener();

        // 左上角的菜单按钮的监听事件，打开左拉菜单的显示或隐藏
        iv_menu_guid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu.toggle();
            }
        });

        // 右上角的发布按钮的监听事件，打开发布的选择拍照来源的dialog
        iv_add_browse_info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg_select_pic.show();
            }
        });

        // 为了下拉刷新设置的接口，当下拉刷新的时候，会回调此接口,重新加载数据
        msg_list.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down always restarts from the first page: imgId=0 for the home feed and own
                // posts, indexStart=0 for search. isRefreshing is set in every case, so handler
                // replaces the list rather than appending to it.
                switch (pageType) {
                case 1: // 根据pageType设置下拉刷新和上拉加载的url路径
                {
                    isRefreshing = true;
                    String urlString = getResources()
                            .getString(R.string.BASE_URL)
                            + "loadImg.action?imgId=0"; // urlString为指定加载列表项目
                    getData(urlString);
                }
                    break;

                case 2: {
                    isRefreshing = true;
                    String urlString = getResources()
                            .getString(R.string.BASE_URL)
                            + "searchRelatedImg.action";

                    // Search sends its keywords and offset as POST form fields, so it goes through
                    // the two-argument getData backed by HttpService instead of a query string.
                    ArrayList<NameValuePair> paramsArrayList = new ArrayList<NameValuePair>();
                    paramsArrayList.add(new BasicNameValuePair("keywords",
                            keyWords)); // paramsArrayList为post表单的内容
                    paramsArrayList.add(new BasicNameValuePair("indexStart",
                            String.valueOf(0)));

                    getData(urlString, paramsArrayList);
                }
                    break;

                case 3: {
                    isRefreshing = true;
                    // The user's own posts are filtered by ApplicationData.user_id, which is read
                    // at request time and not cached.
                    String urlString = getResources()
                            .getString(R.string.BASE_URL)
                            + "loadIReleaseImg.action?imgId=0&&userId="
                            + ApplicationData.user_id;
                    getData(urlString);
                }
                    break;
                }
            }
        });

        // 为了上拉加载设置的接口，当上拉刷新的时候，会回调此接口
        msg_list.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more continues from the current list. Home and own posts pass the last
                // item's imgId; for example, if the last item has imgId 57, the URL ends with
                // imgId=57&&userId=<id>. Search passes the item count, so 20 loaded items give
                // indexStart=20.
                switch (pageType) {
                case 1: {
                    // With an empty list there is no cursor to send, so load-more ends immediately
                    // and shows a "no more data" toast without making a request.
                    if (mDataItemList.size() > 0) {
                        String url = getResources().getString(
                                R.string.BASE_URL)
                                + "loadImg.action?imgId="
                                + mDataItemList
                                        .get(mDataItemList.size() - 1).getImgId()
                                + "&&userId="
                                + ApplicationData.user_id;
                        getData(url);
                    } else {
                        msg_list.onLoadMoreComplete();
                        Toast.makeText(context, "没有更多数据了", Toast.LENGTH_LONG)
                                .show();
                    }
                }
                    break;

                // Search has no empty-list check: with 0 items, indexStart is 0 and the first page
                // is requested again, then appended.
                case 2: {
                    String urlString = getResources()
                            .getString(R.string.BASE_URL)
                            + "searchRelatedImg.action";

                    ArrayList<NameValuePair> paramsArrayList = new ArrayList<NameValuePair>();
                    paramsArrayList.add(new BasicNameValuePair("keywords",
                            keyWords)); // paramsArrayList为post表单的内容
                    paramsArrayList.add(new BasicNameValuePair("indexStart",
                            String.valueOf(mDataItemList.size())));
                    getData(urlString, paramsArrayList);
                }
                    break;

                case 3: {
                    if (mDataItemList.size() > 0) {
                        String url = getResources().getString(
                                R.string.BASE_URL)
                                + "loadIReleaseImg.action?imgId="
                                + mDataItemList
                                        .get(mDataItemList.size() - 1).getImgId()
                                + "&&userId="
                                + ApplicationData.user_id;
                        getData(url);
                    } else {
                        msg_list.onLoadMoreComplete();
                        Toast.makeText(context, "没有更多数据了", Toast.LENGTH_LONG)
                                .show();
                    }
                }
                    break;
                }
            }
        });
    }

    // handler处理
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what codes: 1 carries a parsed page; -1 means no or blank reply, or a parse
            // error; 2 means the reply's flag was neither "true" nor "none"; 4 means the flag was
            // "none". Codes 5 and 6 only show a download toast.
            switch (msg.what) {
            case 1:
                // 访问成功，通过msg返回DataItem对象列表
                List<DataItem> resultList = (ArrayList) msg.obj;
                // On a refresh the list is cleared first, so an empty page (code 1 with no items)
                // leaves the list empty. On a load-more the page is appended after the existing
                // items.
                if (isRefreshing) {
                    mDataItemList.clear();
                    mDataItemList.addAll(resultList);
                    msg_list.onRefreshComplete(); // 下拉刷新完成，恢复listview原来的状态
                } else {
                    mDataItemList.addAll(resultList);
                    msg_list.onLoadMoreComplete(); // 上拉加载完成，恢复listview原来的状态
                }
                myAdapter.notifyDataSetChanged();
                break;

            case -1: // 网络请求失败
                Toast.makeText(context, "网络连接失败！", Toast.LENGTH_SHORT).show();
                break;

            case 2: // 服务器返回数据，但是不合法
                Toast.makeText(context, "网络连接失败！", Toast.LENGTH_SHORT).show();
                break;

            case 4: // 没有更多数据了
                Toast.makeText(context, "没有数据可供浏览了。", Toast.LENGTH_LONG).show();
                break;

            case 5: // 下载文件成功
                Toast.makeText(context, "下载文件成功了。", Toast.LENGTH_LONG).show();
                break;

            case 6: // 下载文件失败
                Toast.makeText(context, "下载文件失败了", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }

            // Runs for every message code, so failures, "none" replies and toasts also end the
            // pull-down or load-more state of the list.
            if (isRefreshing) {
                msg_list.onRefreshComplete(); // 下拉刷新完成，恢复listview原来的状态
            } else {
                msg_list.onLoadMoreComplete(); // 上拉刷新完成，恢复listview原来的状态
            }

            myAdapter.notifyDataSetChanged(); // 发送请求后，刷新adapter（listviewadapter），adapter里面有list<DataItem>,在msg中返回
            // Resetting here makes the next result default to append mode unless a refresh sets
            // the flag again.
            isRefreshing = false;
        }
    };

    // Enables both list gestures before the first load, so the user can retry by pulling even if
    // the initial request fails.
    private void init() throws Exception {
        msg_list.setCanRefresh(true);
        msg_list.setCanLoadMore(true);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        getAndSetPage();
    }

    // Sets the title and sends the first-page request for the page type. These requests match what
    // pull-down sends, except that isRefreshing stays false, so the first page is appended to the
    // list, which is still empty.
    private void getAndSetPage() throws UnsupportedEncodingException {
        switch (pageType) { // 根据pageType设置url
        case 1:
            tv_title.setText("首页");
            // Fetches the home feed from the start, with imgId=0 as the cursor.
            String urlString = getResources().getString(R.string.BASE_URL)
                    + "loadImg.action?imgId=0";
            getData(urlString);
            break;

        case 2:
            tv_title.setText("搜索结果");
            urlString = getResources().getString(R.string.BASE_URL)
                    + "searchRelatedImg.action";

            ArrayList<NameValuePair> paramsArrayList = new ArrayList<NameValuePair>();
            paramsArrayList.add(new BasicNameValuePair("keywords", keyWords)); // paramsArrayList为post表单的内容
            paramsArrayList.add(new BasicNameValuePair("indexStart", String
                    .valueOf(0)));

            getData(urlString, paramsArrayList);
            break;

        case 3:
            tv_title.setText("我发表的");
            urlString = getResources().getString(R.string.BASE_URL)
                    + "loadIReleaseImg.action?imgId=0&&userId="
                    + ApplicationData.user_id;
            getData(urlString);
            break;
        }
    }

    // Rebuilds the adapter over the same mDataItemList and reattaches it to the list view;
    // msg_list must already have been found by setView.
    public void setListAdapter() {
        myAdapter = new BrowseAdapter(this, mDataItemList,
                getActivity());
        msg_list.setAdapter(myAdapter);
    }

    /**
     * @param url
     *            下载列表内容的，URL为无post表单
     */
    private void getData(final String url) {
        // A new thread is started for every call, so HttpClientPost.post runs off the thread that
        // owns handler. Results reach the UI only through handler messages, and this thread never
        // touches views.
        new Thread() {
            public void run() {
                try {
                    try {
                        String data = HttpClientPost.post(url);
                        // A null or whitespace-only reply is treated as a network failure (-1).
                        if (data != null && !data.trim().equals("")) {
                            JSONObject object = new JSONObject(data);
                            // getString throws if "flag" is missing; the catch below turns that
                            // into -1. Surrounding whitespace in the flag value is ignored.
                            String flag = object.getString("flag");
                            if (flag.trim().equals("none")) {
                                handler.sendEmptyMessage(4);
                                return;
                            } else if (flag.trim().equals("true")) {

                                // imgId, imgUrl and tagList are read without a guard. If any of
                                // them is missing from one entry, the whole page is dropped and -1
                                // is sent.
                                JSONArray imgArray = object
                                        .getJSONArray("imgList");
                                List<DataItem> dataList = new ArrayList<DataItem>();
                                for (int i = 0; i < imgArray.length(); i++) {
                                    JSONObject jo = imgArray.getJSONObject(i);
                                    DataItem dataItem = new DataItem();
                                    dataItem.setImgId(jo.getInt("imgId"));
                                    dataItem.setImgUrl(jo.getString("imgUrl"));
                                    // The reaction and comment counts are optional. If
                                    // appriseTypeModel or one of its counts is missing, the
                                    // remaining counts are not set, but the item is still kept.
                                    try {
                                        JSONObject appriseJo = jo.getJSONObject("appriseTypeModel"); // 评论相关的
                                                                                   // JSONObject
                                        dataItem.setHappyEmotionCount(appriseJo
                                                .getInt("smileTypeCount"));
                                        dataItem.setAngryEmotionCount(appriseJo
                                                .getInt("angerTypeCount"));
                                        dataItem.setSurprisedEmotionCount(appriseJo
                                                .getInt("surpriseTypeCount"));
                                        dataItem.setCommentCount(appriseJo
                                                .getInt("imgCommentCount"));
                                    } catch (Exception e) {
                                    }

                                    // getString turns a JSON null into the text "null", so entries
                                    // with no author skip the user fields. A non-null value that
                                    // is not an object makes getJSONObject throw, which fails the
                                    // whole page.
                                    String author = jo.getString("user");
                                    JSONObject joUser;
                                    if (author != null && !author.equals("null")) {
                                        joUser = jo.getJSONObject("user"); // 作者相关的
                                                                           // JSONObject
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

                                    // Every tag needs all eight fields. x and y are read as text
                                    // and parsed; for example, "0.35" becomes 0.35f, and a
                                    // non-numeric value throws NumberFormatException, which the
                                    // outer catch turns into -1.
                                    ArrayList<Tag> tagList = new ArrayList<Tag>(); // tags相关的
                                                                                   // list
                                    JSONArray tagArray = jo.getJSONArray("tagList");
                                    for (int j = 0; j < tagArray.length(); j++) {
                                        JSONObject tagJo = tagArray.getJSONObject(j);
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
                                // The whole page goes out in one message, so the list changes at
                                // most once per request.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = dataList;
                                handler.sendMessage(msg);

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
                        handler.sendEmptyMessage(-1);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * @param url
     *            下载列表内容的，URL为有post表单
     */
    public void getData(String url, ArrayList<NameValuePair> params) {
        // Uses HttpService with the context cast to an Activity. The reply comes back through the
        // listener, and its parsing matches the one-argument overload. Only JSONException is
        // caught in this callback, so a NumberFormatException from a tag coordinate is not turned
        // into a -1 message here.
        HttpService tHttpService = new HttpService((Activity) context,
                params, url);
        tHttpService.startPostParams();
        tHttpService.setLoadDataListener(new HttpService.onLoadDataListener() {
            @Override
            public void onLoadDataResult(String resultData, int resultType) {
                try {
                    {
                        String data = resultData;
                        // A null or blank result maps to -1, the same as a network failure in the
                        // other overload.
                        if (data != null && !data.trim().equals("")) {
                            JSONObject object = new JSONObject(data);
                            String flag = object.getString("flag");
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
                                    try {
                                        JSONObject appriseJo = jo.getJSONObject("appriseTypeModel"); // 评论相关的
                                                                                   // JSONObject
                                        dataItem.setHappyEmotionCount(appriseJo
                                                .getInt("smileTypeCount"));
                                        dataItem.setAngryEmotionCount(appriseJo
                                                .getInt("angerTypeCount"));
                                        dataItem.setSurprisedEmotionCount(appriseJo
                                                .getInt("surpriseTypeCount"));
                                        dataItem.setCommentCount(appriseJo
                                                .getInt("imgCommentCount"));
                                    } catch (Exception e) {
                                    }

                                    String author = jo.getString("user");
                                    JSONObject joUser;
                                    if (author != null && !author.equals("null")) {
                                        joUser = jo.getJSONObject("user"); // 作者相关的
                                                                           // JSONObject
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

                                    ArrayList<Tag> tagList = new ArrayList<Tag>(); // tags相关的
                                                                                   // list
                                    JSONArray tagArray = jo.getJSONArray("tagList");
                                    for (int j = 0; j < tagArray.length(); j++) {
                                        JSONObject tagJo = tagArray.getJSONObject(j);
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
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = dataList;
                                handler.sendMessage(msg);

                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    // Both rows record the photo source in the shared Common.fromLibOrCamera (2 for camera, 3 for
    // gallery) and start an activity for a result. The request codes 12 and 13 are matched in
    // onActivityResult.
    private void setSelectPicDlgListener() {
        RelativeLayout rl_select_camera = (RelativeLayout) dlg_select_pic
                .findViewById(R.id.rl_camera);
        RelativeLayout rl_select_lib = (RelativeLayout) dlg_select_pic
                .findViewById(R.id.rl_lib);

        rl_select_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.fromLibOrCamera = 2;
                Intent takePictureIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // 目录不存在时先创建
                File dir = new File(Common.filePath);
                if (!dir.exists()) {
                    // mkdir creates only the last directory level, so the parent of
                    // Common.filePath must already exist for the camera to write the file.
                    dir.mkdir();
                }
                // The camera writes the photo to Common.picFromCamera instead of returning it,
                // which is why request 12 later reads that fixed path and ignores the returned
                // Intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Common.picFromCamera)));
                startActivityForResult(takePictureIntent, 12);
            }
        });

        rl_select_lib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.fromLibOrCamera = 3;
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 13);
            }
        });
    }

    // Only RESULT_OK is handled, so a cancelled camera, gallery or edit screen does nothing beyond
    // dismissing dialog. Camera and gallery both lead to ImageEditActivity with request 11, whose
    // flag can loop back into 12 or 13.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 12: // 从相机返回的数据
            {
                // The path comes from the fixed output file set when the camera was launched, not
                // from data, which may be null for this request.
                Intent intent = new Intent(context, ImageEditActivity.class);
                intent.putExtra("path", Common.picFromCamera);
                startActivityForResult(intent, 11);
            }
                break;

            case 13: // 从图库返回的数据
            {
                // 得到图片的全路径
                Uri uri = data.getData();
                // The content URI is turned into a file path through the MediaStore DATA column of
                // the first row.
                Cursor cursor = context.getContentResolver().query(uri, null,
                        null, null, null);
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                // Without that column or a row the path is null, which the edit screen reports
                // as unreadable.
                String path = column_index >= 0 && cursor.moveToFirst() ? cursor
                        .getString(column_index) : null;
                cursor.close();
                Intent intent = new Intent(context, ImageEditActivity.class);
                intent.putExtra("path", path);
                startActivityForResult(intent, 11);
            }
                break;

            case 11: // 在发布页面，按下完成返回的数据
            {
                // A missing flag gives 0, which does nothing. 1 means the post was published: the
                // chooser closes and the home feed's first page reloads, replacing the list
                // whatever pageType is, and the list scrolls to the top. 2 and 3 repeat the camera
                // or gallery step.
                int flag = data.getIntExtra("flag", 0);
                switch (flag) {
                case 1:
                    dlg_select_pic.dismiss();
                    isRefreshing = true;
                    String urlString = getResources().getString(
                            R.string.BASE_URL)
                            + "loadImg.action?imgId=0";
                    getData(urlString);
                    msg_list.setSelection(0);
                    break;
                case 2: // 重新拍照
                    Common.fromLibOrCamera = 2;
                    Intent takePictureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // 目录不存在时先创建
                    File dir = new File(Common.filePath);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Common.picFromCamera)));

                    startActivityForResult(takePictureIntent, 12);
                    break;
                case 3: // 从相册中再选
                    Common.fromLibOrCamera = 3;
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 13);
                    break;
                default:
                    break;
                }
            }
                break;
            case 16: // 在评论页面，按了返回后，会返回一个imgid 的data，
            {
                // A missing imgId gives 0. If no loaded item has that id, for example because the
                // list was refreshed in the meantime, nothing changes, but the adapter is still
                // notified.
                int tmpImgId = data.getIntExtra("imgId", 0);
                DataItem dataItem = findByImgId(tmpImgId);
                if (dataItem != null)
                    dataItem.setCommentCount(data.getIntExtra("commentCount", 0));
                myAdapter.notifyDataSetChanged();
            }
                break;
            }
        }
    }

    // 根据ImgId在数据列表中，找到对应的dataitem
    public DataItem findByImgId(int imgId) {
        // Linear scan that returns the first item with a matching imgId, or null if there is none.
        // If ids repeat, only the first match is found.
        DataItem dataItem = null;
        for (int i = 0; i < mDataItemList.size(); i++) {
            if (mDataItemList.get(i).getImgId() == imgId) {
                dataItem = mDataItemList.get(i);
                break;
            }
        }
        return dataItem;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public SlidingMenu getMenu() {
        return menu;
    }

    // Must be called before the top-left menu button is tapped when the no-argument constructor
    // was used, because the click handler calls toggle on this field.
    public void setMenu(SlidingMenu menu) {
        this.menu = menu;
    }

    public MainLeftFragment getLeftSlidingMenu() {
        return leftSlidingMenu;
    }

    // Only stored here and handed back through getLeftSlidingMenu; nothing else in this class
    // reads it.
    public void setLeftSlidingMenu(MainLeftFragment leftSlidingMenu) {
        this.leftSlidingMenu = leftSlidingMenu;
    }
}

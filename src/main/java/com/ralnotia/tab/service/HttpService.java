/*
 * Sends one HTTP request on a new background thread through HttpClients and reports the outcome
 * through a Handler to a listener. A caller builds it with an Activity, form parameters, an
 * optional file list and a URL, sets the listener, then calls startUploadFile or startPostParams.
 * Each worker posts what=1 with the response text, or what=-1 when the response is null or blank
 * or the call throws. The handler forwards both codes to loadDataListener, so the listener must be
 * set before a request is started.
 */
package com.ralnotia.tab.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnotia.utils.HttpClients;

import java.util.List;

import org.apache.http.NameValuePair;

public class HttpService {

	private Activity act;
	private List<NameValuePair> params;
	private List<NameValuePair> fileList;
	private Context context;
	private String url;
	private onLoadDataListener loadDataListener;

	/**
	 * Created without a Looper, so it binds to the looper of the thread that constructs this
	 * HttpService, and the listener runs on that thread.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message statusMsg) {

			String result = (String) statusMsg.obj;
			if (result != null)
				System.out.println(result);
			// Only a default branch exists, so both 1 and -1 reach the listener; for -1 the result
			// is null because sendEmptyMessage carries no obj.
			switch (statusMsg.what) {
			default:
				loadDataListener.onLoadDataResult(result, statusMsg.what);
			}
		}
	};

	public HttpService() {

	}

	public HttpService(Activity act, List<NameValuePair> params,
			List<NameValuePair> fileList, String url) {

		this.act = act;
		this.params = params;
		this.fileList = fileList;
		// The context is taken from the activity, so act must not be null here.
		this.context = act.getBaseContext();
		this.url = url;
	}
	
	/**
	 * fileList stays null with this constructor; call setFileList before startUploadFile, or use
	 * startPostParams.
	 */
	public HttpService(Activity act, List<NameValuePair> params, String url) {

		this.act = act;
		this.params = params;
		this.context = act.getBaseContext();
		this.url = url;
	}

	/* 获取数据 */
	public void startUploadFile() {

		Thread thread = new Thread() {
			public void run() {
				try {
					try {
						HttpClients httpClients = new HttpClients(act);
						String result = httpClients.uploadFile(url, params,
								fileList);
						System.out.println("url:" + url + "\n params:"
								+ params.toString() + "\nfileList:"
								+ fileList);
						// Whitespace-only responses trim to "" and are treated as failure, the
						// same as null.
						if (result == null || result.trim().equals("")) {
							handler.sendEmptyMessage(-1);
							// Returns after reporting failure, so the thread ends.
							return;
						} else {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}

	/* 获取数据 */
	public void startPostParams() {

		Thread thread = new Thread() {
			public void run() {
				try {
					try {
						HttpClients httpClients = new HttpClients(act);
						// Posts only the form parameters; the file list is not sent.
						String result = httpClients.doPostParams(url, params);
						if (result == null || result.trim().equals("")) {
							handler.sendEmptyMessage(-1);
							return;
						} else {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = result;
							handler.sendMessage(msg);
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
		};

		thread.start();
	}

	public List<NameValuePair> getParams() {

		return params;
	}

	public void setParams(List<NameValuePair> params) {

		this.params = params;
	}

	public List<NameValuePair> getFileList() {

		return fileList;
	}

	public void setFileList(List<NameValuePair> fileList) {

		this.fileList = fileList;
	}

	public Context getContext() {

		return context;
	}

	public void setContext(Context context) {

		this.context = context;
	}

	public String getUrl() {

		return url;
	}

	public void setUrl(String url) {

		this.url = url;
	}

	public Activity getAct() {
		return act;
	}

	public void setAct(Activity act) {
		this.act = act;
	}

	/**
	 * Receives the raw response text and the message code, 1 for success or -1 for failure.
	 */
	public interface onLoadDataListener {

		public void onLoadDataResult(String result, int what);
	}

	public onLoadDataListener getLoadDataListener() {
		return loadDataListener;
	}

	public void setLoadDataListener(onLoadDataListener loadDataListener) {
		this.loadDataListener = loadDataListener;
	}

}

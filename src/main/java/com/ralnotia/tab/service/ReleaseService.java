/*
 * Uploads the image at Tab/Tab.jpg with a JSON list of tags as a multipart POST on a worker
 * thread, then reports the result on the main thread. uploadImageUrl calls init to start a
 * ChildThread with its own Looper, waits for that thread's handler, and sends it a MsgStruct.
 * ChildHandler runs uploadImg for type 1, posts the MsgStruct to a MainHandler on the main looper
 * with msgType 1 and the JSON, or 2 when the result is null, then quits its own looper.
 * MainHandler shows a toast, hides the progress bar and on success opens MainActivity and finishes
 * the calling activity. getObjectFromUrl is a separate form-encoded POST helper.
 */
package com.ralnotia.tab.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnotia.tab.entity.Tag;
import com.ralnotia.tab.image.AddTagActivity;
import com.ralnotia.tab.login.MainActivity;
import com.ralnotia.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseService {

	private Context context;

	private ProgressBar progressBar;
	
	ChildThread childThread;
	
	MainHandler mainHandler;
	
	public AddTagActivity activity ;
	
	public ReleaseService(Context context) {

		this.context = context;
		// The cast throws ClassCastException unless the context is an AddTagActivity.
		activity = (AddTagActivity) context;
	}
 
	/**
	 * Carries request data to the worker and the result back; msgType means "upload" on the worker
	 * (1) and success (1) or failure (2) on the main thread.
	 */
	class MsgStruct {

		public int msgType;		// 消息类型
		public String url;
		public String md5;
		public int user_id;
		public JSONObject jsonObject;
		public ArrayList<Tag> tagList;
	}

	/**
	 * Starts a new worker thread on every call; its looper quits once the upload message has been
	 * handled.
	 */
	public void init() {
		
		childThread = new ChildThread();
		childThread.start();
		
		// A new ProgressBar is made on each init; uploadImageUrl shows it and MainHandler hides
		// it.
		progressBar = new ProgressBar(context);
	}

	class ChildThread extends Thread {

		public ChildHandler childHandler;
		/**
		 * Guards the handoff of childHandler from the worker thread to the caller of getHandler.
		 */
		private final Object mSync = new Object();
		
		public ChildThread() {
			
		}
		
		@Override
		public void run() {
			
			super.run();
			// The handler is created and waiters are notified inside the lock, so getHandler wakes
			// only once childHandler is set.
			synchronized (mSync) {
				Looper.prepare();
				childHandler = new ChildHandler(Looper.myLooper());
				mSync.notifyAll();
			}
			// Blocks here dispatching messages until ChildHandler quits the looper.
			Looper.loop();
		}
		
		public ChildHandler getHandler() {
			
			synchronized (mSync) {
				// Blocks the caller until run has created the handler; an interrupt is ignored.
				if (childHandler == null) {
					try {
						mSync.wait();
					} catch (InterruptedException ex) {
						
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
			
			super.handleMessage(msg);
		
			MsgStruct msgStruct = (MsgStruct)msg.obj;
        	int msgType = msgStruct.msgType;
        	int user_id = msgStruct.user_id;
        	String url = msgStruct.url;  
        	ArrayList<Tag> tagList = msgStruct.tagList;
        	// The md5 field is computed by MD5.GetMD5Code from the Tab/Cache.jpg path, not from
        	// the uploaded Tab.jpg.
        	String md5 = MD5.GetMD5Code(Environment.getExternalStorageDirectory() + "/Tab/Cache.jpg"); 	
        	
        	JSONObject jsonResult;
			// Only type 1 triggers an upload; any other type skips straight to quitting the looper
			// and sends nothing to the main thread.
			switch (msgType) {

			case 1:
				try {
					jsonResult = uploadImg(url, user_id, tagList, md5);
					// A null JSON result (non-200 status, empty body or network error) is reported
					// as failure type 2.
					if (jsonResult == null) {
						
						Looper mainLooper = Looper.getMainLooper();
						Message m = new Message();
						msgStruct.msgType = 2;
						m.obj = msgStruct;
						 
						// Bound to the main looper so the toast, progress bar and activity start
						// run on the UI thread.
						mainHandler = new MainHandler(mainLooper);
						mainHandler.sendMessage(m);
					} else {
						
						Looper mainLooper = Looper.getMainLooper();
						Message m = new Message();
						msgStruct.msgType = 1;
						msgStruct.jsonObject = jsonResult;
						m.obj = msgStruct;

						mainHandler = new MainHandler(mainLooper);
						mainHandler.sendMessage(m);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The worker handles a single message and then ends, which is why init starts a fresh
			// thread for every upload.
			getLooper().quit();
        }			
    }
    
	/**
	 * Returns null in every case because jsonResult is never assigned; the server's answer arrives
	 * asynchronously in MainHandler.
	 */
	public JSONObject uploadImageUrl(String url, ArrayList<Tag> tagList, int type) {

		JSONObject jsonResult = null;

		init();
		Message m = new Message();
		MsgStruct msgStruct = new MsgStruct();
		msgStruct.msgType = type;
		msgStruct.url = url;
		msgStruct.tagList = tagList;
		// The user_id sent is fixed at 10001 for every upload.
		msgStruct.user_id = 10001;
		m.obj = msgStruct;
		
		progressBar.setVisibility(View.VISIBLE);
		
		// getHandler blocks until the new worker's handler exists, so the message is never sent to
		// a null handler.
		childThread.getHandler().sendMessage(m);
		
		
		
		return jsonResult;
	}

	class MainHandler extends Handler {
		
		public MainHandler() {
			
		}
		
		public MainHandler(Looper looper) {
			
			super(looper);
		}

		@Override
		public void handleMessage( Message m) {
			
			super.handleMessage(m);
		
			MsgStruct msgStruct = (MsgStruct)m.obj;
        	int msgType = msgStruct.msgType;

			switch (msgType) {
				case 1:

					// On success the calling activity is replaced by MainActivity; on failure it
					// stays open so the user can retry.
					Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.INVISIBLE);
					
					context.startActivity(new Intent(context, MainActivity.class));
					((Activity) context).finish();
					break;
				
				case 2 :
					Toast.makeText(context, "上传失败,请检查网络是否通畅", Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.INVISIBLE);
					break;
			}
		}
	};
	
	 
	/**
	 * Form-encodes params as UTF-8 and POSTs them; returns the parsed JSON only for status 200
	 * with a body, otherwise null. JSON parse errors are swallowed silently and other errors are
	 * logged.
	 */
	public JSONObject getObjectFromUrl(String url, List<NameValuePair> params)
			throws HttpException {

		JSONObject jsonObject = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Values are milliseconds: 5 s to connect and 30 s of socket inactivity.
		httpClient.getParams().setParameter("http.connection.timeout", 5000);
		httpClient.getParams().setParameter("http.socket.timeout", 30000);
		try {
			
			HttpPost httpPost = new HttpPost(new URI(url));
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					String str = EntityUtils.toString(httpEntity, HTTP.UTF_8);
					jsonObject = new JSONObject(str);
				}
			}

		} catch (JSONException e) {
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("捕获异常", e.toString());
		}
		return jsonObject;
	}

	public JSONObject uploadImg(String url, int user_id,
			ArrayList<Tag> tagList, String md5) throws HttpException,
			JSONException, UnsupportedEncodingException {
		
		JSONArray jsonTagList = new JSONArray();
		// The main image part always comes from the fixed file Tab/Tab.jpg, sent as image/jpeg.
		File file = new File(Environment.getExternalStorageDirectory()+ "/Tab/Tab.jpg");
		FileBody fileBody = new FileBody(file, "image/jpeg");
		HttpClient httpClient = new DefaultHttpClient();	
	    HttpPost httpPost = new HttpPost(url);
		httpClient.getParams().setParameter("http.connection.timeout", 5000);
		httpClient.getParams().setParameter("http.socket.timeout", 30000);
		MultipartEntity multipartEntity = new MultipartEntity();
		multipartEntity.addPart("file", fileBody);
		
		// Each tag becomes one JSON object; type-2 tags also add their file as another "file"
		// part. For tags [type 1, type 2] the request holds two "file" parts, Tab.jpg first, and a
		// two-element tagArrayList.
		for (int i = 0; i < tagList.size(); i++) {
					
			if (tagList.get(i).getType() == 2) {
				System.out.println("文件列表："	+ tagList.get(i).getPath());
				File file2 = new File(tagList.get(i).getPath());
				FileBody fileBody2 = new FileBody(file2);
			
				multipartEntity.addPart("file", fileBody2);
			}

			JSONObject jo = new JSONObject();
			jo.put("type", tagList.get(i).getType());
			jo.put("x", tagList.get(i).getX());
			jo.put("y", tagList.get(i).getY());
			jo.put("tagText", tagList.get(i).getTagText());
			jo.put("side", tagList.get(i).getSide());
			jsonTagList.put(jo);
		}
		System.out.println("tagList..." + jsonTagList.toString());
		multipartEntity.addPart("user_id",
				new StringBody(String.valueOf(user_id)));
		multipartEntity.addPart("md5", new StringBody(String.valueOf(md5)));
		// Only the tag array is given an explicit UTF-8 charset; user_id and md5 use StringBody's
		// default.
		multipartEntity.addPart("tagArrayList", new StringBody(jsonTagList
				.toString(), Charset.forName(HTTP.UTF_8)));
		httpPost.setEntity(multipartEntity);
		System.out.println("entity..." + multipartEntity.toString());
		JSONObject jsonObject = null;
		// Transport errors are printed and leave jsonObject null; a JSONException from parsing the
		// body propagates to the caller.
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					String str = EntityUtils.toString(httpEntity, HTTP.UTF_8);
					jsonObject = new JSONObject(str);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closes this client's connections; each call creates its own DefaultHttpClient.
		httpClient.getConnectionManager().shutdown();
		return jsonObject;
	}

}

package com.ralnotia.utils;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Posts to the app's server: form fields, or form fields with files. Blocking; call it off the
 * main thread. Each call answers the response text for status 200 and null for any other status.
 */
@SuppressWarnings("deprecation")
public class HttpClients {

	/** 5000 ms to connect. */
	private static final int CONNECTION_TIMEOUT = 5000;
	/** 30000 ms waiting for data. */
	private static final int SOCKET_TIMEOUT = 30000;

	/** The screen the requests are made for. */
	private Activity activity;

	public HttpClients(Activity activity) {
		this.activity = activity;
	}

	/** Posts params as a UTF-8 form. */
	public String doPostParams(String url, List<NameValuePair> params) throws IOException {
		// With null params the post is sent with no body at all.
		HttpPost httpPost = new HttpPost(url);
		if (params != null) {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		}
		return execute(httpPost);
	}

	/**
	 * Posts a multipart form: each of params as a UTF-8 text part (a null value is sent empty),
	 * then one file part per pair of fileList, named by the pair's name, read from the file whose
	 * path is the pair's value. Parts keep the lists' order.
	 */
	public String uploadFile(String url, List<NameValuePair> params,
			List<NameValuePair> fileList) throws IOException {
		MultipartEntity multipartEntity = new MultipartEntity();
		if (params != null) {
			for (NameValuePair pair : params) {
				// A null value becomes an empty part rather than being handed to StringBody.
				String value = pair.getValue() == null ? "" : pair.getValue();
				multipartEntity.addPart(pair.getName(),
						new StringBody(value, Charset.forName(HTTP.UTF_8)));
			}
		}
		if (fileList != null) {
			for (NameValuePair pair : fileList) {
				// The path is not checked here; the file is read only when the request is written
				// out during execute.
				multipartEntity.addPart(pair.getName(), new FileBody(new File(pair.getValue())));
			}
		}
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(multipartEntity);
		return execute(httpPost);
	}

	/**
	 * Sends the request with the app's client settings; the response text for status 200, else
	 * null. Shared with HttpClientPost.
	 */
	static String execute(HttpUriRequest request) throws IOException {
		// A new client for every call; its connection manager is shut down in the finally, so
		// nothing is pooled between calls.
		HttpClient httpClient = createHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			HttpEntity httpEntity = httpResponse.getEntity();
			// Any status but 200 has its body read to the end before the client is shut down, and
			// answers null.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consume(httpEntity);
				return null;
			}
			// A 200 with no body also answers null, so callers cannot tell it from a failed
			// status.
			if (httpEntity == null) {
				return null;
			}
			// UTF-8 is used only when the response names no charset of its own.
			return EntityUtils.toString(httpEntity, HTTP.UTF_8);
		} finally {
			// Runs on every path, including when execute throws, so each call's connections are
			// released.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private static HttpClient createHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		// These string keys are the CoreConnectionPNames timeouts, in milliseconds.
		httpClient.getParams().setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
		httpClient.getParams().setParameter("http.socket.timeout", SOCKET_TIMEOUT);
		return httpClient;
	}

}

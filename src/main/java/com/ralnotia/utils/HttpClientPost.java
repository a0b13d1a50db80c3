package com.ralnotia.utils;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;

/**
 * Posts to an address with no body, the query string carrying the request. Blocking; call it off
 * the main thread.
 */
public class HttpClientPost {

	/** The response text for status 200, else null. */
	public static String post(String url) throws IOException {
		// Goes through HttpClients.execute, so it gets the same timeouts and the same rule of null
		// for any status but 200.
		return HttpClients.execute(new HttpPost(url));
	}

}

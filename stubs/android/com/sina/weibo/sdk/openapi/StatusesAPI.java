// Stand-in for the Weibo SDK's StatusesAPI (upload only), which can't be had here; written from
// what the app's share screen needs. Posted statuses are kept in LocalAccount.statuses.
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.LocalAccount;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK's upload, which sends the text, picture and location to Weibo, this one records
 * only the text: the bitmap is just null-checked, and lat and lon are ignored.
 */
public class StatusesAPI {

    private static final String REQUEST = "/2/statuses/upload.json";
    private static long nextId = 1;
    private final Oauth2AccessToken accessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void upload(String content, Bitmap bitmap, String lat, String lon,
            final RequestListener listener) {
        String answer = null;
        String error = null;
        if (accessToken == null || !accessToken.isSessionValid()) {
            error = UsersAPI.errorJson("invalid_access_token", 21332, REQUEST);
        } else if (bitmap == null) {
            error = UsersAPI.errorJson("pic is required", 10008, REQUEST);
        } else {
            String text = content == null ? "" : content;
            try {
                JSONObject status = new JSONObject();
                synchronized (StatusesAPI.class) {
                    status.put("id", nextId++);
                    LocalAccount.statuses.add(text);
                }
                status.put("text", text);
                answer = status.toString();
            } catch (JSONException e) {
                error = UsersAPI.errorJson("internal error", 10001, REQUEST);
            }
        }
        UsersAPI.answer(listener, answer, error);
    }
}

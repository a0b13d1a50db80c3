// Stand-in for the Weibo SDK's UsersAPI, which can't be had here; written from the app's calls
// (LoginActivity). show() answers the local account's profile; no network.
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.LocalAccount;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK's show(), which fetches any user's profile from the Weibo API, this one knows
 * only LocalAccount's user. Any other uid, or a null local uid, gets error code 20003, and no
 * request is made.
 */
public class UsersAPI {

    private static final String REQUEST = "/2/users/show.json";
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void show(long uid, final RequestListener listener) {
        String answer = null;
        String error = null;
        if (accessToken == null || !accessToken.isSessionValid()) {
            error = errorJson("invalid_access_token", 21332, REQUEST);
        } else if (LocalAccount.uid == null || !LocalAccount.uid.equals(String.valueOf(uid))) {
            error = errorJson("User does not exists!", 20003, REQUEST);
        } else {
            try {
                JSONObject user = new JSONObject();
                user.put("idstr", LocalAccount.uid);
                user.put("screen_name", LocalAccount.screen_name);
                user.put("profile_image_url", LocalAccount.profile_image_url);
                answer = user.toString();
            } catch (JSONException e) {
                error = errorJson("internal error", 10001, REQUEST);
            }
        }
        answer(listener, answer, error);
    }

    /** Answers on the main thread: the response, or the error as a WeiboException. */
    static void answer(final RequestListener listener, final String response, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (response != null) {
                    listener.onComplete(response);
                } else {
                    listener.onWeiboException(new WeiboException(error));
                }
            }
        });
    }

    static String errorJson(String error, int code, String request) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", error);
            o.put("error_code", code);
            o.put("request", request);
        } catch (JSONException e) {
            // not reached with these values
        }
        return o.toString();
    }
}

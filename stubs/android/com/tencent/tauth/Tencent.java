// Stand-in for the QQ SDK's Tencent entry class, which can't be had here; written from the app's
// calls (LoginActivity, BrowseAdapter). login signs in LocalQQAccount and shareToQQ keeps and
// checks the bundle; no QQ app, no network. Answers are posted on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public enum Answer { COMPLETE, ERROR, CANCEL }

    /** What the next login or shareToQQ answers; put back to COMPLETE once used. */
    public static Answer nextAnswer = Answer.COMPLETE;

    /** A copy of the bundle the last shareToQQ got; null before any share. */
    public static Bundle lastShare;

    private static final long EXPIRES_IN_SECONDS = 7776000L; // 90 days

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Answer answer = takeAnswer();
        if (answer == Answer.ERROR) {
            deliver(listener, answer, null, new UiError(-1, "login failed", null));
            return;
        }
        String openid = LocalQQAccount.openid;
        if (answer == Answer.CANCEL || openid == null) {
            deliver(listener, Answer.CANCEL, null, null);
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("openid", openid);
            result.put("access_token", "local-qq-token-" + openid);
            result.put("expires_in", EXPIRES_IN_SECONDS);
        } catch (JSONException e) {
            // not reached with these values
        }
        token.setOpenId(openid);
        deliver(listener, Answer.COMPLETE, result, null);
    }

    /** Answers {"ret":0} when the bundle has "title" and "targetUrl", otherwise onError. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShare = params == null ? null : new Bundle(params);
        Answer answer = takeAnswer();
        if (answer == Answer.CANCEL) {
            deliver(listener, answer, null, null);
            return;
        }
        if (answer == Answer.ERROR) {
            deliver(listener, answer, null, new UiError(-1, "share failed", null));
            return;
        }
        if (params == null || TextUtils.isEmpty(params.getString("title"))
                || TextUtils.isEmpty(params.getString("targetUrl"))) {
            deliver(listener, Answer.ERROR, null,
                    new UiError(-6, "title and targetUrl are required", null));
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
        } catch (JSONException e) {
            // not reached
        }
        deliver(listener, Answer.COMPLETE, result, null);
    }

    private static synchronized Answer takeAnswer() {
        Answer a = nextAnswer == null ? Answer.COMPLETE : nextAnswer;
        nextAnswer = Answer.COMPLETE;
        return a;
    }

    /** Posts one answer to the listener on the main thread (also used by UserInfo). */
    public static void deliver(final IUiListener listener, final Answer answer,
            final Object response, final UiError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (answer == Answer.COMPLETE) {
                    listener.onComplete(response);
                } else if (answer == Answer.ERROR) {
                    listener.onError(error);
                } else {
                    listener.onCancel();
                }
            }
        });
    }
}

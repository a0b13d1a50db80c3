// Stand-in for the QQ SDK's UserInfo, which can't be had here; written from the app's calls
// (LoginActivity). Answers the signed-in LocalQQAccount's nickname and picture on the main thread.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.LocalQQAccount;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        String openid = token == null ? null : token.getOpenId();
        if (openid == null || !openid.equals(LocalQQAccount.openid)) {
            Tencent.deliver(listener, Tencent.Answer.ERROR, null,
                    new UiError(100030, "not signed in", null));
            return;
        }
        JSONObject info = new JSONObject();
        try {
            info.put("ret", 0);
            info.put("nickname", LocalQQAccount.nickname);
            info.put("figureurl_2", LocalQQAccount.figureurl_2);
        } catch (JSONException e) {
            // not reached with these values
        }
        Tencent.deliver(listener, Tencent.Answer.COMPLETE, info, null);
    }
}

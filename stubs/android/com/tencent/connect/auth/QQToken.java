// Stand-in for the QQ SDK's QQToken, which can't be had here; written from the app's calls
// (LoginActivity). Holds the app id and, after sign-in, the openid.
package com.tencent.connect.auth;

public class QQToken {

    private final String appId;
    private String openId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}

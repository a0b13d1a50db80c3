// Stand-in for the Weibo SDK's WeiboAuth (only its AuthInfo is used), which can't be had here;
// written from the app's calls (LoginActivity).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    public static class AuthInfo {
        private final Context context;
        private final String appKey;
        private final String redirectUrl;
        private final String scope;

        public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
            this.context = context;
            this.appKey = appKey;
            this.redirectUrl = redirectUrl;
            this.scope = scope;
        }
    }
}

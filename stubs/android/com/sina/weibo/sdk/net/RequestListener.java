// Stand-in for the Weibo SDK's RequestListener, which can't be had here; written from the app's
// calls (LoginActivity).
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}

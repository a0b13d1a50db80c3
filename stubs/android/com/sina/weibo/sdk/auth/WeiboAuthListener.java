// Stand-in for the Weibo SDK's WeiboAuthListener, which can't be had here; written from the
// app's calls (LoginActivity).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}

// Stand-in for the Weibo SDK's LoginButton, which can't be had here; written from the app's calls
// (LoginActivity). A click signs in LocalAccount (no browser, no network) and answers the auth
// listener on the main thread.
package com.sina.weibo.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.LocalAccount;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class LoginButton extends Button {

    private static final String EXPIRES_IN_SECONDS = "2592000"; // 30 days

    private WeiboAuth.AuthInfo authInfo;
    private WeiboAuthListener authListener;
    private View.OnClickListener externalListener;

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalListener != null) {
                    externalListener.onClick(LoginButton.this);
                }
                signIn();
            }
        });
    }

    public void setWeiboAuthInfo(WeiboAuth.AuthInfo authInfo, WeiboAuthListener listener) {
        this.authInfo = authInfo;
        this.authListener = listener;
    }

    public void setExternalOnClickListener(View.OnClickListener listener) {
        this.externalListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in never leaves the app here, so there is nothing to pick up.
    }

    private void signIn() {
        final WeiboAuthListener listener = authListener;
        if (listener == null) {
            return;
        }
        final String uid = LocalAccount.uid;
        final Bundle values = new Bundle();
        if (uid != null) {
            values.putString("access_token", "local-weibo-token-" + uid);
            values.putString("expires_in", EXPIRES_IN_SECONDS);
            values.putString("uid", uid);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    listener.onCancel();
                } else {
                    listener.onComplete(values);
                }
            }
        });
    }
}

// Stand-in for the Weibo SDK's LoginoutButton, which can't be had here; written from the app's
// calls (LoginActivity only forwards onActivityResult to it).
package com.sina.weibo.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

public class LoginoutButton extends Button {

    public LoginoutButton(Context context) {
        super(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // nothing to pick up
    }
}

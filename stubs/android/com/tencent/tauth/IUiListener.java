// Stand-in for the QQ SDK's IUiListener, which can't be had here; written from the app's calls
// (LoginActivity, BrowseAdapter).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

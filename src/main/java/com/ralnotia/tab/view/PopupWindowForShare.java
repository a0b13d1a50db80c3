package com.ralnotia.tab.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralnotia.tab.R;

/**
 * 分享方式选择弹窗：微博、QQ空间两个按钮，点击交给传入的监听器处理。
 */
public class PopupWindowForShare extends PopupWindow {

	public PopupWindowForShare(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View menuView = context.getLayoutInflater().inflate(R.layout.popup_share, null);
		menuView.findViewById(R.id.btn_share_by_weibo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_share_by_qzone).setOnClickListener(itemsOnClick);
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// 有背景时点击弹窗外部才会关闭弹窗
		setBackgroundDrawable(new ColorDrawable(0x80000000));
	}
}

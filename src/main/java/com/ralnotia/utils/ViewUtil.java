package com.ralnotia.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Helpers for placing child views.
 */
public class ViewUtil {

	/**
	 * Adds view to parent (a FrameLayout) centred on (x, y), with the given id. The view's size is
	 * measured first, as it has not been laid out yet.
	 */
	public static void addChildViewInCenter(ViewGroup parent, View view, float x, float y, int id) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Margins place the child only with TOP|LEFT gravity in a FrameLayout.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// Puts the measured centre on (x, y): a width of 100 at x = 300 gives leftMargin 250.
		params.leftMargin = (int) (x - DisplayUtil.getCtrlWidth(view) / 2);
		params.topMargin = (int) (y - DisplayUtil.getCtrlHeight(view) / 2);
		view.setLayoutParams(params);

		view.setId(id);
		parent.addView(view);
		view.requestLayout();
	}

}

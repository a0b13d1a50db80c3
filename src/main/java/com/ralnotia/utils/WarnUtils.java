/*
 * Shows a short toast with the text of a string resource.
 */
package com.ralnotia.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class WarnUtils {

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

}

/*
 * Application subclass that publishes itself in a static field on creation and holds user fields
 * as process-wide statics.
 */
package com.ralnotia.tab.app;

import android.app.Application;

public class ApplicationData extends Application{
	/**
	 * Null until onCreate runs.
	 */
	public static ApplicationData instance;
	public static String user_id = null;
	public static int platform_type = 0;
	public static String third_platform_id = null;
	public static String nick_name = null;
	
	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}

}

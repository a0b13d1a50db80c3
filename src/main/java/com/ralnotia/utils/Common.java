package com.ralnotia.utils;

import android.os.Environment;

/**
 * Paths, profile keys and display settings shared by the whole app.
 */
public class Common {

	/** The app's folder on external storage. */
	public static String filePath = Environment.getExternalStorageDirectory() + "/Tab";
	/** The picture taken or picked, before the editor works on it. */
	public static String picToHandle = filePath + "/Cache.jpg";
	/** The edited picture that tags are added to and that is uploaded. */
	public static String picToAddTag = filePath + "/Tab.jpg";
	/** Where the system camera writes its full-size picture. */
	public static String picFromCamera = filePath + "/Camera.jpg";
	/** The name, under filePath, of the picture saved for sharing. */
	public static String pictToShareName = "Share.jpg";
	/** Downloaded voice tags. */
	public static String downPath = filePath + "/voice";
	/** The folder of the profile file. */
	public static String configFilePath = filePath + "/config";
	/** The signed-in user's profile, a properties file. */
	public static String configFileName = configFilePath + "/user.properties";

	// Keys of the profile file
	public static final String uidKey = "uid";
	public static final String thirdPlatformIdKey = "thirdPlatformId";
	public static final String userNickNameKey = "userNickName";
	public static final String userFaceUrlKey = "userFaceUrl";
	public static final String thirdPlatformTypeKey = "thirdPlatformType";

	/** Where the picture being published came from; set by the screens that pick it. */
	public static int fromLibOrCamera = 0;

	/** Alpha (0-255) of the tags' backgrounds. */
	public static final int EDIT_BACK_ALPHA = 175;

	/** Window alpha of the link and author preview popups. */
	public static final float alpha = 0.9f;

}

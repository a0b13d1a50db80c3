package com.ralnotia.tab.entity;

/**
 * The signed-in user as kept in the profile file: the app's user id, the sign-in platform
 * ("1" Weibo, "2" QQ) and the user's id, nickname and face picture on that platform.
 */
public class UserInfo {

	private String uid;
	private String thirdPlatformType;
	private String thirdPlatformId;
	private String userFaceUrl;
	private String userNickName;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getThirdPlatformType() {
		return thirdPlatformType;
	}

	public void setThirdPlatformType(String thirdPlatformType) {
		this.thirdPlatformType = thirdPlatformType;
	}

	public String getThirdPlatformId() {
		return thirdPlatformId;
	}

	public void setThirdPlatformId(String thirdPlatformId) {
		this.thirdPlatformId = thirdPlatformId;
	}

	public String getUserFaceUrl() {
		return userFaceUrl;
	}

	public void setUserFaceUrl(String userFaceUrl) {
		this.userFaceUrl = userFaceUrl;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

}

package com.ralnotia.tab.entity;

import java.util.ArrayList;

/**
 * One post of the feed: the picture, its author, the reaction and comment counts and its tags.
 */
public class DataItem {

	private int imgId;
	/** The picture's name under the server's image/ folder. */
	private String imgUrl;
	private String userName;
	private String userId;
	private String userFaceUrl;
	private int happyEmotionCount;
	private int angryEmotionCount;
	private int surprisedEmotionCount;
	private int commentCount;
	private ArrayList<Tag> tagList;

	public int getImgId() {
		return imgId;
	}

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserFaceUrl() {
		return userFaceUrl;
	}

	public void setUserFaceUrl(String userFaceUrl) {
		this.userFaceUrl = userFaceUrl;
	}

	public int getHappyEmotionCount() {
		return happyEmotionCount;
	}

	public void setHappyEmotionCount(int happyEmotionCount) {
		this.happyEmotionCount = happyEmotionCount;
	}

	public int getAngryEmotionCount() {
		return angryEmotionCount;
	}

	public void setAngryEmotionCount(int angryEmotionCount) {
		this.angryEmotionCount = angryEmotionCount;
	}

	public int getSurprisedEmotionCount() {
		return surprisedEmotionCount;
	}

	public void setSurprisedEmotionCount(int surprisedEmotionCount) {
		this.surprisedEmotionCount = surprisedEmotionCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public ArrayList<Tag> getTagList() {
		return tagList;
	}

	public void setTagList(ArrayList<Tag> tagList) {
		this.tagList = tagList;
	}

}

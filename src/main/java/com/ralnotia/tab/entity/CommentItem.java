package com.ralnotia.tab.entity;

/**
 * One comment under a picture: who wrote it, when, the text and the writer's face picture.
 */
public class CommentItem {

	/** The comment's own id; the server's comment list does not send one, so it stays 0. */
	private int id;
	private String nickName;
	private String commentTime;
	private String commentInfo;
	private String faceUrl;

	public int getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public String getCommentInfo() {
		return commentInfo;
	}

	public void setCommentInfo(String commentInfo) {
		this.commentInfo = commentInfo;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

}

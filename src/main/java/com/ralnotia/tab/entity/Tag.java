package com.ralnotia.tab.entity;

import java.io.Serializable;

/**
 * One tag on a picture. type: 1 text, 2 voice, 3 link; side: 1 or 2, the side of the dot the
 * text hangs on. x and y are pixels while a tag is being placed and fractions of the picture's
 * size once sent to or read from the server. Serializable because a list of tags travels as an
 * intent extra.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int type;
	private int side;
	private float x;
	private float y;
	/** The text of a text or link tag. */
	private String tagText;
	/** The voice file of a voice tag, or the address of a link tag. */
	private String path;
	/** The preview picture of a link tag. */
	private String imgPreUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public String getTagText() {
		return tagText;
	}

	public void setTagText(String tagText) {
		this.tagText = tagText;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getImgPreUrl() {
		return imgPreUrl;
	}

	public void setImgPreUrl(String imgPreUrl) {
		this.imgPreUrl = imgPreUrl;
	}

}

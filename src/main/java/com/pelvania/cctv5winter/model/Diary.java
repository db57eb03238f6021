/*
 * Extends News with an array of picture URLs and a love count, and maps comment-count calls onto
 * News' comment field. setValue fills both the inherited fields and its own from one JSON object.
 * setDate(long) and getLongDateString convert through the shared YMD_HMS format.
 */
package com.pelvania.cctv5winter.model;

import com.pelvania.cctv5winter.helper.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A columnist's diary entry: a News with pictures, a comment count and a love count.
 */
public class Diary extends News {
	private String[] images;
	private int loveNum;

	/**
	 * Formats the millis as "yyyy-MM-dd HH:mm:ss" text and passes it to the String overload.
	 */
	public void setDate(long date) {
		setDate(Utils.YMD_HMS.format(new Date(date)));
	}

	public String getLongDateString() {
		return Utils.YMD_HMS.format(new Date(getDate()));
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	/**
	 * Null when there is no picture i.
	 */
	public String getImage(int i) {
		// i must not be negative, because only the upper bound is checked.
		if (images == null || i >= images.length) {
			return null;
		}
		return images[i];
	}

	public void setCommentNum(int num) {
		setComments(num);
	}

	/**
	 * Turns the count into text, for example 12 becomes "12".
	 */
	public String getCommentString() {
		return "" + getComments();
	}

	public void setLoveNum(int num) {
		this.loveNum = num;
	}

	public void setValue(JSONObject obj) {
		setId(obj.optString("id"));
		setTitle(obj.optString("title"));
		setDesc(obj.optString("desc"));
		setContent(obj.optString("content"));
		setDate(obj.optString("time"));
		setComments(obj.optInt("comments"));
		this.loveNum = obj.optInt("loves");
		JSONArray array = obj.optJSONArray("images");
		// Without an "images" array, the images already set stay.
		if (array != null) {
			images = new String[array.length()];
			for (int i = 0; i < images.length; i++) {
				images[i] = array.optString(i);
			}
		}
	}
}

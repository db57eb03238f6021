/*
 * Holds a Games venue, filled from JSON by setValue, and is Serializable so it can be passed to
 * the detail screen. The content field carries the venue's HTML body.
 */
package com.pelvania.cctv5winter.model;

import org.json.JSONObject;

/**
 * A venue of the Games; the HTML content comes with the detail request.
 */
public class Stadium implements java.io.Serializable {
	private String id;
	private String namecn;
	private String nameen;
	private String image;
	private String content;
	/**
	 * Starts as "" so the date text is never null before setValue.
	 */
	private String dateString = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNamecn() {
		return namecn;
	}

	public void setNamecn(String namecn) {
		this.namecn = namecn;
	}

	public String getNameen() {
		return nameen;
	}

	public void setNameen(String nameen) {
		this.nameen = nameen;
	}

	public String getImage() {
		return image;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDateString() {
		return dateString;
	}

	public void setValue(JSONObject obj) {
		this.id = obj.optString("id");
		this.namecn = obj.optString("namecn");
		this.nameen = obj.optString("nameen");
		this.image = obj.optString("img");
		// A list item without "content" leaves this as "", not null.
		this.content = obj.optString("content");
		// Kept as raw text, because no date parsing is done here.
		this.dateString = obj.optString("time");
	}
}

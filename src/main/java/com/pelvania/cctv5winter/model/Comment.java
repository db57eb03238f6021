/*
 * Holds one comment from a diary's comment list, either set field by field or filled from JSON by
 * setValue. The date is kept as epoch milliseconds, parsed from the server's "yyyy-MM-dd HH:mm:ss"
 * text.
 */
package com.pelvania.cctv5winter.model;

import com.pelvania.cctv5winter.helper.Utils;

import org.json.JSONObject;

/**
 * A reader's comment on a diary, numbered by floor.
 */
public class Comment {
	private String id;
	private String name;
	private String content;
	private long date;
	private int floor;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	/**
	 * An unparsable "time" leaves the date at 0.
	 */
	public void setValue(JSONObject obj) {
		// obj must not be null; unlike Author.setValue, there is no guard.
		this.id = obj.optString("id");
		this.name = obj.optString("name");
		this.content = obj.optString("content");
		// A missing floor reads as 0.
		this.floor = obj.optInt("floor");
		try {
			// For example, "2014-02-08 20:14:00" is parsed in the default time zone. A missing
			// "time" becomes "", fails to parse and ends in the catch, which keeps the earlier
			// date.
			this.date = Utils.YMD_HMS.parse(obj.optString("time")).getTime();
		} catch (Exception e) {
		}
	}
}

package com.pelvania.cctv5winter.model;

import org.json.JSONObject;

/**
 * One day of the Games calendar with its count of gold-medal events.
 */
public class MedalDay {
	/**
	 * Empty rather than null until a value is set.
	 */
	private String date = "";
	private String gold = "";

	/**
	 * yyyy-MM-dd
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getGold() {
		return gold;
	}

	public void setGold(String gold) {
		this.gold = gold;
	}

	public void setValue(JSONObject obj) {
		// Missing keys become empty strings. gold is kept as the server's text.
		this.date = obj.optString("date");
		this.gold = obj.optString("gold");
	}
}

/*
 * User holds the signed-in account: an id whose non-empty value means logged in, display fields,
 * an unread count, and a timestamp that setDate stamps with the current time. setValue fills it
 * from a JSON object.
 */
package com.pelvania.cctv5winter.model;

import java.util.Calendar;

import org.fenvedor.library.db.Annotation;
import org.json.JSONException;
import org.json.JSONObject;

@Annotation.Table(name = "user")
public class User {
	public static final int MOBILE_LEN = 11;
	@Annotation.Column
	@Annotation.Primary
	private String userid = "";
	@Annotation.Column
	private long date;
	@Annotation.Column
	private String username="";
	@Annotation.Column
	private String name;
	@Annotation.Column
	private String image;

	private int unread;

	public int getUnreadNum() {
		return unread;
	}

	/**
	 * Negative counts are clamped to 0, so -3 is stored as 0.
	 */
	public void setUnreadNum(int u) {
		unread = u;
		if (unread < 0)
			unread = 0;
	}

	public String getId() {
		return userid;
	}
	public void setUserName(String username){
		this.username=username;
	}
	public String getUserName(){
		return username;
	}

	public void setId(String id) {
		userid = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getDate() {
		return date;
	}

	public void setDate() {
		this.date = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * getString throws JSONException when "userid" is missing, before any other field changes. The
	 * unread count set here is not clamped.
	 */
	public void setValue(JSONObject obj) throws JSONException {
		this.userid = obj.getString("userid");
		this.name = obj.optString("name");
		this.image = obj.optString("img");
		this.unread = obj.optInt("unreadnum");
		this.username=obj.optString("username");
	}
	public boolean isLogined(){
		return (userid != null && !userid.equals(""));
	}
	/**
	 * Checks only that the number is non-null and has 11 characters, not what the characters are.
	 */
	public static boolean isValidMobile(String phone) {
		return (phone != null && phone.length() == MOBILE_LEN);
	}
}

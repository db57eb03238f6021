/*
 * Holds a columnist and the latest diary entry, filled from one JSON object of the author list.
 * Instances are Serializable so they can be passed between screens. The nested Diary is created up
 * front and setValue fills it in place, so diary getters work even before any data arrives.
 */
package com.pelvania.cctv5winter.model;

import org.json.JSONObject;

/**
 * A columnist with the latest diary entry and its date.
 */
public class Author implements java.io.Serializable {
	private String id;
	private String name;
	private String desc;
	private String image;
	private String imageBg;
	/**
	 * Starts as "" so the date text is never null before setValue.
	 */
	private String latestDate = "";
	/**
	 * Created eagerly so getDiary and getDiaryThumb never meet a null diary unless setDiary(null)
	 * is called.
	 */
	private Diary diary = new Diary();

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImage() {
		return image;
	}

	public String getImageBg() {
		return imageBg;
	}

	public void setImageBg(String imageBg) {
		this.imageBg = imageBg;
	}

	public Diary getDiary() {
		return diary;
	}

	public void setDiary(Diary diary) {
		this.diary = diary;
	}

	public String getDiaryThumb(int i) {
		return diary.getImage(i);
	}

	public String getLatestDate() {
		return latestDate;
	}

	/**
	 * A null object (not a JSON object in the list) leaves the author empty.
	 */
	public void setValue(JSONObject obj) {
		if (obj == null) {
			return;
		}
		// optString gives "" for a missing key, so these fields become "" rather than null.
		this.id = obj.optString("id");
		this.name = obj.optString("name");
		this.desc = obj.optString("desc");
		this.image = obj.optString("img");
		this.imageBg = obj.optString("bgimg");
		this.latestDate = obj.optString("time");
		JSONObject d = obj.optJSONObject("diary");
		// With no "diary" object, the existing Diary keeps whatever it held before.
		if (d != null) {
			diary.setValue(d);
		}
	}
}

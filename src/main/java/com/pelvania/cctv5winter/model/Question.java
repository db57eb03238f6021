/*
 * Question models a multiple-choice quiz item with parallel option-text and option-id arrays, an
 * answer id and a time window, all filled from JSON by setValue. isValid checks the content and
 * option count, and getAnswerIndex maps the answer id to a position in the arrays. getExpired
 * places the current time relative to the window.
 */
package com.pelvania.cctv5winter.model;

import com.pelvania.cctv5winter.helper.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements java.io.Serializable {
	public static final int MAX_OPTION = 4;
	private String id = "";
	private String content;
	private String[] options;
	private String[] optionids;
	private String answer;
	private long starttime;
	private long endtime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		if (id != null) {
			this.id = id;
		} else {
			this.id = "";
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String[] getOptions() {
		return options;
	}
	public String[] getIds(){
		return optionids;
	}

	public void setOptions(String[] options, String[] ids) {
		this.options = options;
		this.optionids = ids;
	}

	/**
	 * Accepts 1 to 4 options (the limit equals MAX_OPTION), although setValue fills options only
	 * when at least two are given.
	 */
	public boolean isValid() {
		if (content == null || content.length() == 0 || options == null
				|| options.length == 0 || options.length > 4)
			return false;
		return true;
	}

	/**
	 * With fewer than two options, any earlier option arrays stay in place. A non-object entry
	 * leaves null at its index in both arrays. Times that fail to parse keep their previous
	 * values.
	 */
	public void setValue(JSONObject o) {
		this.content = o.optString("title");
		this.id = o.optString("id");
		this.setAnswer(o.optString("answer"));
		this.setStartTime(o.optString("start"));
		this.setEndTime(o.optString("end"));
		JSONArray array = o.optJSONArray("options");
		if (array == null || array.length() <= 1)
			return;
		int len = array.length();
		options = new String[len];
		optionids = new String[len];
		for (int j = 0; j < len; j++) {
			JSONObject obj = array.optJSONObject(j);
			if (obj != null) {
				options[j] = obj.optString("opt");
				optionids[j] = obj.optString("id");
			}
		}
	}

	private void setEndTime(String time) {
		try {
			this.setEndtime(Utils.YMD_HMS.parse(time).getTime());
		} catch (Exception e) {
		}
	}

	private void setStartTime(String time) {
		try {
			this.starttime = Utils.YMD_HMS.parse(time).getTime();
		} catch (Exception e) {
		}
	}

	public long getStarttime() {
		return starttime;
	}

	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}

	public long getEndtime() {
		return endtime;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
	/**
	 * Returns -1 before starttime, 0 until endtime, and 1 afterwards.
	 */
	public int getExpired(){
		long time=System.currentTimeMillis();
		if(time<starttime)
			return -1;
		else if(time<endtime)
			return 0;
		else
			return 1;
	}
	/**
	 * Finds the answer id's position in optionids; for example, ids ["a","b","c"] with answer "b"
	 * give 1. Returns -1 when there are no ids or no match.
	 */
	public int getAnswerIndex(){
		if(optionids!=null){
			for(int i=0;i<optionids.length;i++){
				if(optionids[i].equals(answer))
					return i;
			}
		}
		return -1;
	}
}

/*
 * Match models one scheduled broadcast event stored as a table row, keeping its start and end both
 * as epoch milliseconds and as display strings. setValue fills it from a JSON object. It calls
 * setStartDate before setDuration because the end is computed from the start, and a non-empty end
 * string then replaces that computed end. parseResult and clearResult attach or drop an optional
 * score and ranking list, which hasResult reports. getExpired compares the current time with the
 * stored start and end.
 */
package com.pelvania.cctv5winter.model;

import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.fenvedor.library.db.Annotation;
import org.fenvedor.library.debug.DEBUG;
import org.json.JSONArray;
import org.json.JSONObject;

@Annotation.Table(name = "match")
public class Match implements java.io.Serializable {
	private static final String TAG = "Match";
	public static final String CCTV5 = "CCTV5";
	public static final String CCTV5plus = "CCTV5+";
	public static final String CCTV1 = "CCTV1";
	@Annotation.Column
	@Annotation.Primary
	private String id;
	@Annotation.Column
	private String cateId;
	@Annotation.Column
	private String cateImage = "";
	@Annotation.Column
	private String cateImage2 = "";
	@Annotation.Column
	private boolean arranged;
	@Annotation.Column
	private String desc = "";
	/**
	 * Display strings filled by setStartDate; unlike startdate and enddate, they carry no column
	 * annotation.
	 */
	private String startDateString;

	private String seepoint = "";
	private int gold;
	@Annotation.Column
	private long startdate;
	@Annotation.Column
	private long enddate;
	private String duration;

	private String startTimeString;
	private String endTime;
	private String enddatestring;
	private String startdatestring;

	@Annotation.Column
	private String picurl;
	@Annotation.Column
	private String videourl;
	@Annotation.Column
	private String name = "";
	@Annotation.Column
	private String channel;
	// 比分
	private MatchResult matchResult;
	// 排名
	private ArrayList<MatchRank> matchRankList;
	@Annotation.Column
	private String name_sub = "";
	public String getStartTime(){
		return startTimeString;
	}
	public String getStartDate(){
		return startDateString;
	}
	public String getEndTime(){
		return endTime;
	}
	public void setEndTime(String endTime){
		this.endTime=endTime;
	}
	public long getStartdate() {
		return startdate;
	}
	/**
	 * Parses with Utils.YMD_HMS and derives the millisecond start plus the time and day display
	 * strings from it. If parsing fails, the exception is swallowed and every one of these fields
	 * keeps its previous value.
	 */
	public void setStartDate(String e) {
		try {
			Date d = Utils.YMD_HMS.parse(e);
			startdate = d.getTime();
			startTimeString = Utils.HM.format(d);
			startDateString = Utils.MD.format(d);
			startdatestring = e;
		} catch (Exception ex) {
		}
	}
	/**
	 * Unlike the string overload, this leaves startdatestring unchanged.
	 */
	public void setStartDate(long sTime) {

		try {
			Date d = new Date(sTime);
			startTimeString = Utils.HM.format(d);
			startdate = sTime;
			startDateString = Utils.MD.format(d);
		} catch (Exception ex) {
		}
	}

	public long getEnddate() {
		return enddate;
	}
	public String getDuration(){
		return duration;
	}

	public void setEndDate(long e) {
		enddate = e;
	}

	/**
	 * Adds the parsed length to startdate, so the start must already be set. For example,
	 * "01:30:00" gives 3600 + 1800 = 5400 s, so enddate becomes startdate + 5,400,000 ms, while
	 * "45:30" gives 45 × 60 + 30 = 2730 s. Any other number of parts sets enddate to startdate and
	 * logs a warning.
	 */
	public void setDuration(String duration) {
		try {
			// duration is mm:ss or hh:mm:ss
			String[] parts = duration.split(":");
			if (parts.length == 2) {
				int min = Integer.parseInt(parts[0]);
				int sec = Integer.parseInt(parts[1]);
				long dur = min * 60 + sec;
				this.enddate = startdate + dur * 1000;
			} else if (parts.length == 3) {
				int hour = Integer.parseInt(parts[0]);
				int min = Integer.parseInt(parts[1]);
				int sec = Integer.parseInt(parts[2]);
				long dur = hour * 3600 + min * 60 + sec;
				this.enddate = startdate + dur * 1000;
			}else{
				this.enddate=startdate;
				DEBUG.w(TAG, "no duration for "+this.getDesc());
			}
			enddatestring=Utils.YMD_HMS.format(new Date(enddate));
			// Keeps the first five characters, so "01:30:00" is stored as "01:30". A string
			// shorter than five characters throws here, and the catch leaves duration unchanged
			// even though enddate was already updated.
			this.duration=duration.substring(0, 5);
		} catch (Exception ex) {
		}
	}

	/**
	 * Unlike the other date setters, a parse failure prints the stack trace; enddate then keeps
	 * its previous value.
	 */
	public void setEndDate(String e) {
		try {
			Date d = Utils.YMD_HMS.parse(e);
			enddate = d.getTime();
			enddatestring=Utils.YMD_HMS.format(new Date(enddate));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategoryId() {
		return cateId;
	}

	public void setCategoryId(String id) {
		this.cateId = id;
	}

	public String getCategoryName() {
		return name;
	}

	public void setCategoryName(String name) {
		this.name = name;
	}

	public String getVideourl() {
		return videourl;
	}

	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getCateImage() {
		return cateImage;
	}

	public void setCateImage(String cateImage) {
		this.cateImage = cateImage;
	}
	
	public String getCateImage2() {
		return cateImage2;
	}

	public void setCateImage2(String cateImage) {
		this.cateImage2 = cateImage;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isArranged() {
		return arranged;
	}

	public void setArranged(boolean arranged) {
		this.arranged = arranged;
	}

	/**
	 * optString returns an empty string for a missing key and optInt returns 0. An empty "start"
	 * fails to parse and leaves the start unchanged. setDuration reads startdate, so it must come
	 * after setStartDate, and a non-empty "end" then replaces the end it computed.
	 */
	public void setValue(JSONObject m) {
		setCategoryName(m.optString("cate"));
		setId(m.optString("id"));
		setNameSub(m.optString("match"));
		setDesc(m.optString("desc"));
		setPicurl(m.optString("img"));
		setChannel(m.optString("channel"));
		setStartDate(m.optString("start"));
		setDuration(m.optString("duration"));
		String end = m.optString("end");
		if (!end.equals("")) {
			setEndDate(end);
		}

		setSeepoint(m.optString("seepoint"));
		setShowlivepage(m.optInt("showLivePage"));
		setGold(m.optInt("gold"));
		setGuessType(m.optInt("guessType"));
	}

	/**
	 * A score is attached only when the object is present and non-empty. A ranklist that parses to
	 * no entries is reset to null, so hasResult stays false. Absent keys keep whatever was
	 * attached before, so call clearResult first to drop old data.
	 */
	public void parseResult(JSONObject m) {
		JSONObject result = m.optJSONObject("score");
		if (result != null && result.length() > 0) {
			matchResult = new MatchResult();
			matchResult.setValue(result);
		}
		JSONArray ranklist = m.optJSONArray("ranklist");
		if (ranklist != null) {
			matchRankList = new ArrayList<MatchRank>();
			Parser.parseRankList(ranklist, matchRankList);
			if (matchRankList.size() == 0) {
				matchRankList = null;
			}
		}
	}

	/**
	 * Drops both parts, so hasResult returns false until the next parseResult or setResult.
	 */
	public void clearResult() {
		matchResult = null;
		matchRankList = null;
	}

	public MatchResult getResult() {
		return matchResult;
	}

	public ArrayList<MatchRank> getRankList() {
		return matchRankList;
	}

	public String getNameSub() {
		return this.name_sub;
	}

	public void setNameSub(String name) {
		this.name_sub = name;
	}

	public boolean hasResult() {
		return (matchRankList != null || matchResult != null);
	}

	public String getSeepoint() {
		return seepoint;
	}

	public void setSeepoint(String seepoint) {
		this.seepoint = seepoint;
	}

	/**
	 * Substring checks on the channel text, which must be non-null. Because "CCTV5+" contains
	 * "CCTV5", a channel of "CCTV5+" also makes hasCCTV5 true.
	 */
	public boolean hasCCTV1() {
		return (channel.contains(CCTV1));
	}

	public boolean hasCCTV5() {
		return channel.contains(CCTV5);
	}

	public boolean hasCCTV5plus() {
		return channel.contains(CCTV5plus);
	}

	public void setResult(MatchResult mr) {
		this.matchResult = mr;
	}

	/**
	 * Equal only when both ids are non-null, this id is non-empty, and the two ids match.
	 */
	@Override
	public boolean equals(Object o) {
		Match m = (Match) o;
		String id = this.getId();
		if (id != null && m.getId() != null && !id.equals("")
				&& id.equals(m.getId()))
			return true;
		return false;
	}

	/**
	 * Returns -1 once the current time is past enddate, 0 between start and end, and 1 before the
	 * start. Question.getExpired uses the opposite sign order.
	 */
	public int getExpired() {
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();
		if (time > this.getEnddate())
			return -1;
		else if (time > this.getStartdate())
			return 0;
		else
			return 1;
	}

	private int showlivepage;

	public int getShowlivepage() {
		return showlivepage;
	}

	public void setShowlivepage(int showlivepage) {
		this.showlivepage = showlivepage;
	}

	public void setGold(int gold) {
		this.gold=gold;
	}
	/**
	 * Any positive count counts as gold; the 0 that optInt returns for a missing key means none.
	 */
	public boolean hasGold(){
		return gold>0;
	}

	private int guesstype;
	public void setGuessType(int guesstype){
		this.guesstype=guesstype;
	}
	public int getGuessType(){
		return this.guesstype;
	}
	/**
	 * 是否显示全部排名列表
	 */
	private boolean showFullRankList;
	/**
	 * View-state flag, not a column; each call flips it, while showFullRankList(boolean) sets it
	 * directly.
	 */
	public void toggleFullRankList(){
		showFullRankList=!showFullRankList;
	}
	public void showFullRankList(boolean show){
		this.showFullRankList=show;
	}
	public boolean isShowFullRankList(){
		return showFullRankList;
	}
}

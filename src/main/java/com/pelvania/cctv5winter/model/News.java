/*
 * News is one feed item of a kind given by the TYPE_ constants. It is stored as a table row and
 * passed between Android components as a Parcel. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, and CREATOR uses that constructor. It also carries
 * display-only state: date labels from showDay or showSochiDay, a second picture URL, a source
 * string, and album image and title arrays from parseAlbumThumbs.
 */
package com.pelvania.cctv5winter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvania.cctv5winter.helper.Utils;

import java.text.ParseException;
import java.util.Date;

import org.fenvedor.library.db.Annotation;
import org.json.JSONArray;
import org.json.JSONObject;

@Annotation.Table(name = "news")
public class News implements Parcelable, java.io.Serializable {
	/**
	 * Codes kept in the type field; the values are not contiguous (12, 20, 21, 30 and 99 sit
	 * beside 0 to 4).
	 */
	public final static int TYPE_VIDEO = 0; // 视频
	public final static int TYPE_CONTENT = 1; // 新闻
	public final static int TYPE_ALBUM = 2; // 图集
	public final static int TYPE_AUDIO = 3; // 音频
	public final static int TYPE_AD = 4; // 广告
	public final static int TYPE_GUESS = 20; // 竞猜
	public final static int TYPE_AD_VIDEO = 21; // 视频 广告
	public final static int TYPE_LIVE = 99; // 直播
	public final static int TYPE_SHORT_TEXT = 12; // 短新闻

	public final static int TYPE_EPG = 30; // EPG

	@Annotation.Primary
	@Annotation.Column
	private String id;
	@Annotation.Column
	private String title;
	@Annotation.Column
	private String videourl;
	@Annotation.Column
	private String picurl;
	@Annotation.Column
	private String desc;
	@Annotation.Column
	private int type;
	@Annotation.Column
	private String cateid;
	@Annotation.Column
	private String content;
	@Annotation.Column
	private String vid;
	@Annotation.Column
	private int comments;
	@Annotation.Column
	private int comment;
	@Annotation.Column
	private long pub_date;
	/**
	 * Raw date text kept by setDate; unlike pub_date, it carries no column annotation.
	 */
	private String pub_dateString = "";
	@Annotation.Column
	private int readed;
	@Annotation.Column
	private String url;
	private String from="";
	public News() {
	};

	/**
	 * Must read the same fields, in the same order and with the same types, as writeToParcel
	 * writes them. Adding a field to only one of the two shifts every later value.
	 */
	public News(Parcel in) {
		id = in.readString();
		title = in.readString();
		videourl = in.readString();
		picurl = in.readString();
		desc = in.readString();
		type = in.readInt();
		cateid = in.readString();
		content = in.readString();
		vid = in.readString();
		comments = in.readInt();
		comment=in.readInt();
		pub_date = in.readLong();
		readed = in.readInt();
		url = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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
	private String picurl2;
	public String getPicurl2() {
		return picurl2;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
	public void setPicurl2(String picurl){
		picurl2=picurl;
	}
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCateid() {
		return cateid;
	}

	public void setCateid(String cateid) {
		this.cateid = cateid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	public int getReaded() {
		return readed;
	}

	public void setReaded(int readed) {
		this.readed = readed;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The string is stored before parsing, so after a ParseException pub_dateString holds the
	 * input while pub_date keeps its old value.
	 */
	public void setDate(String d) {
		try {
			this.pub_dateString = d;
			Date date = Utils.YMD_HMS.parse(d);
			this.pub_date = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public long getDate() {
		return this.pub_date;
	}

	public String getDateString() {
		return this.pub_dateString;
	}
	public String getFrom(){
		return this.from;
	}
	public void setFrom(String from){
		this.from=from;
	}
	
	/**
	 * Equality is by id alone, and the argument's id must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==null||!(o instanceof News))
			return false;
		News n = (News) o;
		return n.getId().equals(this.getId());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(videourl);
		dest.writeString(picurl);
		dest.writeString(desc);
		dest.writeInt(type);
		dest.writeString(cateid);
		dest.writeString(content);
		dest.writeString(vid);
		dest.writeInt(comments);
		dest.writeInt(comment);
		dest.writeLong(pub_date);
		dest.writeInt(readed);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
		public News createFromParcel(Parcel in) {
			return new News(in);
		}

		public News[] newArray(int size) {
			return new News[size];
		}
	};

	private String day="";
	private String month="";

	/**
	 * Builds labels from the numbers: m=3 and d=5 give a day label of "3月5日", and the month label
	 * is the year followed by "年".
	 */
	public void showDay(int y,int m, int d) {
		day=m+"月"+d+"日";
		month=y+"年";
	}
	/**
	 * Counts days from the 7th of the month, so d=10 gives "Day 3" and d=7 gives "Day 0". The
	 * month label gets a fixed prefix followed by m and d.
	 */
	public void showSochiDay(int m,int d){
		int winter_day=d-7;
		day="Day "+winter_day;
		month="索契"+m+"月"+d+"日";
	}

	/**
	 * Resets both labels to the empty strings they start with.
	 */
	public void clearShowDay() {
		day="";
		month="";
	}
	public String getDay(){
		return day;
	}
	public String getMonth(){
		return month;
	}
	// 图集
	private String[] albumImgs;
	private String[] albumTitles;
	/**
	 * Builds parallel arrays from each "album" entry's "img" and "title", so index i in both
	 * arrays describes the same picture. Each entry must be a JSON object. When the array is
	 * missing or empty, the earlier arrays are kept.
	 */
	public void parseAlbumThumbs(JSONObject obj){
		JSONArray albumArray = obj.optJSONArray("album");
		if (albumArray != null && albumArray.length() > 0) {
			int len = albumArray.length();
			String[] albumImgs = new String[len];
			String[] titles = new String[len];
			for (int i = 0; i < len; i++) {
				JSONObject album = albumArray.optJSONObject(i);
				titles[i]=album.optString("title");
				albumImgs[i]=album.optString("img");
			}
			setAlbumImgs(albumImgs);
			setAlbumTitles(titles);
		}
		
	}
	public String[] getAlbumImgs() {
		return albumImgs;
	}

	public void setAlbumImgs(String[] albumImgs) {
		this.albumImgs = albumImgs;
	}

	public String[] getAlbumTitles() {
		return albumTitles;
	}

	public void setAlbumTitles(String[] albumTitles) {
		this.albumTitles = albumTitles;
	}
	
}

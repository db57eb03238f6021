/*
 * Schedule is a tournament row stored in a table, holding names, an organization code and label,
 * surface, champion, start and end dates as epoch milliseconds, and view and focus values. setType
 * maps the numeric organization to a label. The date-string getters format the stored milliseconds
 * with the shared SDF formatter. Equality is by id, which setId keeps non-null.
 */
package com.pelvania.cctv5winter.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.fenvedor.library.db.Annotation;

@Annotation.Table(name = "schedule")
public class Schedule {
	/**
	 * One formatter, shared by every instance, for the year.month.day strings.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy.MM.dd", Locale.CHINA);
	public static final String ATP = "ATP";
	public static final String WTA = "WTA";
	public static final String ATPWTA = "ATP/WTA";
	@Annotation.Primary
	@Annotation.Column
	private String id = "";
	@Annotation.Column
	private String cnname;
	@Annotation.Column
	private String enname;
	@Annotation.Column
	private int organization;
	@Annotation.Column
	private String type;
	@Annotation.Column
	private String img;
	@Annotation.Column
	private String desc;
	@Annotation.Column
	private String ChamCNAlias;
	@Annotation.Column
	private String ChamCNName;
	
	@Annotation.Column
	private String surface;
	
	@Annotation.Column
	private long startdate;
	@Annotation.Column
	private long enddate;
	
	@Annotation.Column
	private String cnsname;
	@Annotation.Column
	private String ensname;
	
	@Annotation.Column
	private int organizationid;
	@Annotation.Column
	private int view = 0;
	@Annotation.Column
	private int hasfocus;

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

	public String getName() {
		return cnname;

	}

	public void setName(String name) {
		this.cnname = name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Stores orgid and derives the label from it: 1 gives "ATP", 2 gives "WTA", and any other
	 * value, including 0, gives "ATP/WTA".
	 */
	public void setType(int orgid) {
		this.organization = orgid;
		if (orgid == 1) {
			this.type = ATP;
		} else if (orgid == 2) {
			this.type = WTA;
		} else {
			this.type = ATPWTA;
		}
	}

	public int getOrganization() {
		return this.organization;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	/**
	 * Any non-zero value counts as focused.
	 */
	public boolean hasfocus() {
		if (hasfocus == 0)
			return false;
		return true;
	}

	public void setHasfocus(int hasfocus) {
		this.hasfocus = hasfocus;
	}

	public int getView() {
		return view;
	}

	public void setView(int view) {
		this.view = view;
	}

	public String getChampion() {
		return this.ChamCNName;
	}

	public void setChampion(String cham) {
		this.ChamCNName = cham;
	}
	
	public void setStartDate(long date){
		this.startdate=date;
	}
	/**
	 * Formats on each call, so the text always follows the latest setStartDate.
	 */
	public String getStartDateString(){
		return SDF.format(new Date(this.startdate));
	}
	public void setEndDate(long date){
		this.enddate=date;
	}
	public String getEndDateString(){
		return SDF.format(new Date(this.enddate));
	}
	public long getStartDate(){
		return this.startdate;
	}
	public long getEndDate(){
		return this.enddate;
	}
	/**
	 * Compares ids only; setId maps null to an empty string, and the field starts as one.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==null||!(o instanceof Schedule))
			return false;
		Schedule n = (Schedule) o;
		return n.id.equals(this.id);
	}
}

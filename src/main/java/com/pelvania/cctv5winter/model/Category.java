/*
 * Describes a sport category. Its @Column fields become columns of the "category" table through
 * DBHelper, which names each column after its field, and id is the key. It is also Parcelable so
 * it can travel in Intents: the Parcel constructor and writeToParcel must handle the ten fields in
 * the same order.
 */
package com.pelvania.cctv5winter.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.fenvedor.library.db.Annotation;

/**
 * A sport category of the side menu; rows map to the "category" table.
 */
@Annotation.Table(name = "category")
public class Category implements Parcelable {
	/**
	 * Primary key of the table, so two rows cannot share an id.
	 */
	@Annotation.Column
	@Annotation.Primary
	private String id;
	@Annotation.Column
	private String name;
	@Annotation.Column
	private String desc;
	@Annotation.Column
	private String img;
	@Annotation.Column
	private String img2;
	@Annotation.Column
	private String adUrl;
	@Annotation.Column
	private String adUrl2;
	/**
	 * The int fields are stored as INTEGER columns and all the String fields as TEXT.
	 */
	@Annotation.Column
	private int type;
	@Annotation.Column
	private int hasfocus;
	@Annotation.Column
	private int view;

	/**
	 * DBHelper.cursor2Bean builds rows through this constructor by reflection, so it must stay.
	 */
	public Category() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public Category(Parcel in) {
		id = in.readString();
		name = in.readString();
		desc = in.readString();
		img = in.readString();
		img2 = in.readString();
		adUrl = in.readString();
		adUrl2 = in.readString();
		type = in.readInt();
		hasfocus = in.readInt();
		view = in.readInt();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getImg2() {
		return img2;
	}

	public void setImg2(String img2) {
		this.img2 = img2;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getAdUrl2() {
		return adUrl2;
	}

	public void setAdUrl2(String adUrl2) {
		this.adUrl2 = adUrl2;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setHasfocus(int hasfocus) {
		this.hasfocus = hasfocus;
	}

	public void setView(int view) {
		this.view = view;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(desc);
		dest.writeString(img);
		dest.writeString(img2);
		dest.writeString(adUrl);
		dest.writeString(adUrl2);
		dest.writeInt(type);
		dest.writeInt(hasfocus);
		dest.writeInt(view);
	}

	/**
	 * Android finds this field by the exact name CREATOR when it rebuilds a Category from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}

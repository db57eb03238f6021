/*
 * Holds a lottery prize, filled from JSON by setValue. It is Parcelable so it can be passed to
 * other screens: the Parcel constructor reads id, name and image in the same order writeToParcel
 * writes them.
 */
package com.pelvania.cctv5winter.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A prize of the lottery wheel.
 */
public class Prize implements Parcelable {
	/**
	 * Starts as "" so getId is not null before any data is set.
	 */
	private String id = "";
	private String name;
	private String image;

	public Prize() {
	}

	/**
	 * readString gives back a null that writeString wrote, so a null name stays null.
	 */
	public Prize(Parcel in) {
		id = in.readString();
		name = in.readString();
		image = in.readString();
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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setValue(JSONObject obj) {
		// optString replaces the "" default with "" again when "id" is missing, never with null.
		this.id = obj.optString("id");
		this.name = obj.optString("name");
		this.image = obj.optString("img");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any new field must be added here and in the Parcel constructor at the same position.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(image);
	}

	public static final Parcelable.Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {
		public Prize createFromParcel(Parcel in) {
			return new Prize(in);
		}

		public Prize[] newArray(int size) {
			return new Prize[size];
		}
	};
}

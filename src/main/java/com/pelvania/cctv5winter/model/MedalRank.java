/*
 * Holds one country's row of the medal table, set field by field.
 */
package com.pelvania.cctv5winter.model;

/**
 * One country's row of the medal table.
 */
public class MedalRank {
	private int rank;
	private String country;
	private String image;
	private int gold;
	private int silver;
	private int bronze;
	/**
	 * Set separately, so nothing here keeps it equal to gold + silver + bronze.
	 */
	private int total;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getGold() {
		return gold;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public int getSilver() {
		return silver;
	}

	public void setSilver(int silver) {
		this.silver = silver;
	}

	public int getBronze() {
		return bronze;
	}

	public void setBronze(int bronze) {
		this.bronze = bronze;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}

/*
 * Plain serializable holder for one ranking row, collected by Match.parseResult.
 */
package com.pelvania.cctv5winter.model;

public class MatchRank implements java.io.Serializable {
	public String player;
	public String image;
	public String score;
	public String country;
	public int rank;
}

/*
 * Holds a two-sided score, with a player, image and score for each side. setValue reads them from
 * JSON; missing keys become empty strings, and id is left untouched.
 */
package com.pelvania.cctv5winter.model;

import org.json.JSONObject;

public class MatchResult implements java.io.Serializable {
	public String id="";
	public String player1;
	public String image1;
	public String score1;
	public String player2;
	public String image2;
	public String score2;
	
	public void setValue(JSONObject m){
		player1=m.optString("player1");
		image1=m.optString("img1");
		score1=m.optString("score1");
		
		player2=m.optString("player2");
		image2=m.optString("img2");
		score2=m.optString("score2");
	}
}

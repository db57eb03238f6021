/*
 * Keeps one interval in milliseconds in a static field, read from and written to default shared
 * preferences under KEY_ARRANGED. Its fallback is 600000 ms, which is 10 minutes.
 */
package com.pelvania.cctv5winter.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {
 
	private static final long D_notifyArranged = 1000 * 60 * 10; // 10分钟
	
	private static final String KEY_ARRANGED = "s_arranged_noti";
	
	/**
	 * Stays 0 until loadSettings, reset2Default or setArranged runs.
	 */
	private static long notifyArranged;

	
	public static void loadSettings(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// getLong throws if the key holds a value that is not a long, and the catch then falls
			// back to the default.
			notifyArranged = sp.getLong(KEY_ARRANGED, D_notifyArranged);
 			
		} catch (Exception e) {
			reset2Default();
		}
	}
	
	public static long getArrangedNotify() {
		return notifyArranged;
	}
	
	public static void reset2Default() {
		notifyArranged = D_notifyArranged;
	}
	
	public static long getArrangedNotify(Context context) {
		return D_notifyArranged;
	}
	
	public static void setArranged(Context context, long arrange) {
		notifyArranged = arrange;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong(KEY_ARRANGED, arrange).commit();
	}
	
}

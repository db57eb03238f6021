package com.ut;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an analytics SDK that cannot be had here: it logs each call and sends nothing.
 */
public class UT {
	private static final String TAG = "UT";

	public static void setEnvironment(Context context) {
		Log.d(TAG, "setEnvironment");
	}

	public static void setKey(String appKey, String appSecret) {
		Log.d(TAG, "setKey");
	}

	public static void setChannel(String channel) {
		Log.d(TAG, "channel " + channel);
	}

	public static void init() {
		Log.d(TAG, "init");
	}

	public static void uninit() {
		Log.d(TAG, "uninit");
	}

	public static void updateUserAccount(String account, String state) {
		Log.d(TAG, "account " + account + " " + state);
	}

	public static void userRegister(String account, String state) {
		Log.d(TAG, "register " + account + " " + state);
	}

	public static class Page {
		public static void enter(Activity activity, String page) {
			Log.d(TAG, "enter " + page);
		}

		public static void leave(Activity activity, String page) {
			Log.d(TAG, "leave " + page);
		}
	}

	public static class Ext {
		public static void commitEvent(int eventId, Object arg) {
			Log.d(TAG, "event " + eventId + " " + arg);
		}
	}
}

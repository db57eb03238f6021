package com.ut;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an analytics SDK that cannot be had here: it logs each call and sends nothing.
 */
public class UT {
	private static final String TAG = "UT";
	private static String sChannel;
	private static boolean sInited;

	public static void setEnvironment(Context context) {
		Log.d(TAG, "setEnvironment " + context.getPackageName());
	}

	public static void setKey(String appKey, String appSecret) {
		Log.d(TAG, "setKey " + appKey);
	}

	public static void setChannel(String channel) {
		sChannel = channel;
	}

	public static void init() {
		sInited = true;
		Log.d(TAG, "init channel=" + sChannel);
	}

	public static void uninit() {
		sInited = false;
		Log.d(TAG, "uninit");
	}

	public static void updateUserAccount(String account, String state) {
		log("account " + account + " " + state);
	}

	public static void userRegister(String account, String state) {
		log("register " + account + " " + state);
	}

	private static void log(String msg) {
		if (sInited) {
			Log.d(TAG, msg);
		}
	}

	public static class Page {
		public static void enter(Activity activity, String page) {
			log("enter " + page);
		}

		public static void leave(Activity activity, String page) {
			log("leave " + page);
		}
	}

	public static class Ext {
		public static void commitEvent(int eventId, Object arg) {
			log("event " + eventId + " " + arg);
		}
	}
}

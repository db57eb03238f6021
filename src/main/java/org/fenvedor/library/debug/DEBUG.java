/*
 * Sends each message to two independent outputs: Android logcat when verbose is on, and the LOG
 * file writer when the configured level allows that message. Both switches are static and shared
 * across the process.
 */
package org.fenvedor.library.debug;

import android.util.Log;

public class DEBUG {
	private static boolean isVERBOSE = true;
	/**
	 * 当日志输出开启的情况下，哪些级别可以输出
	 */
	public final static int LOG_I = 0;
	public final static int LOG_W = 1;
	public final static int LOG_E = 2;
	public final static int LOG_NONE = -1;
	/**
	 * Each method writes to the file when LOG_LEVEL is at least its own constant, so the default
	 * of 2 lets info, warn and error all through, while LOG_NONE blocks them all.
	 */
	private static int LOG_LEVEL = LOG_E;// 默认允许输出错误日志
	/**
	 * 设置是否打开日志输出
	 * @param enable
	 */
	public static void setVerbose(boolean enable){
		isVERBOSE = enable;
	}
	
	public static boolean isVerbose(){
		return isVERBOSE;
	}
	/**
	 * 设置允许日志输出的级别
	 * @param level
	 */
	public static void setLogLevel(int level){
		LOG_LEVEL = level;
	}

	public static void i(String TAG, String msg) {
		if (isVERBOSE) {
			Log.i(TAG, msg);
		}
		if(LOG_LEVEL >= LOG_I){
			LOG.i(TAG, msg);
		}
	}

	public static void e(String TAG, String msg) {
		if (isVERBOSE) {
			Log.e(TAG, msg);
		}
		if(LOG_LEVEL >= LOG_E){
			LOG.e(TAG, msg);
		}
	}

	public static void w(String TAG, String msg) {
		if (isVERBOSE) {
			Log.w(TAG, msg);
		}
		if(LOG_LEVEL >= LOG_W){
			LOG.w(TAG, msg);
		}
	}

	public static void e(String tag, Exception e) {
		String str = CrashHandler.getExceptionString(e);
		if(isVERBOSE){
			Log.e(tag, str);
		}
		if(LOG_LEVEL >= LOG_E){
			LOG.e(tag, str);
		}
	}
}

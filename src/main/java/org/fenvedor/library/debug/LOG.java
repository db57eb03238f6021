/*
 * Appends timestamped lines to hourly log files in a folder on external storage, through one
 * shared instance whose synchronized log method keeps writes from overlapping. init sets the
 * folder and deletes files older than ninety days. When storage is not mounted, both writing and
 * cleanup do nothing.
 */
package org.fenvedor.library.debug;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 输出日志到外部存储
 *
 */
public class LOG {
	private static LOG gLog = new LOG();
	private static String LOG_PATH = "/log/";	//日志存放路径
	
	/**
	 * One day is 86,400,000 ms. Ninety days is 7,776,000,000 ms, which exceeds the int range, so
	 * these constants are long.
	 */
	private static final long DAY_MILLISECONDS = 3600 * 1000 * 24;
	private static final long MONTH_MILLISECONDS = DAY_MILLISECONDS * 30;
	private static final long SEASON_MILLISECONDS = MONTH_MILLISECONDS * 3;
	
	/**
	 * 初始化log路径
	 * 清理陈旧日志文件
	 */
	public static void init(String logFolder){
		setLogDir(logFolder);
		gLog.clearOldLogFiles();
	}
	/**
	 * 删除最后修改时间超过一季度的文件
	 */
	public void clearOldLogFiles(){
		String dirPath = getLogDir();
		if(dirPath != null){
			long keep_time = SEASON_MILLISECONDS;
			long current_time = System.currentTimeMillis();
			File file = new File(dirPath);
			File[] subFile = file.listFiles();
			// listFiles returns null when the folder does not exist yet, and then cleanup is
			// skipped.
			if(subFile != null){
				for (int i = 0; i < subFile.length; i++) {
					// 只处理文件，跳过文件夹
					if (subFile[i].isFile()) {
						File logFile = subFile[i];
						long age = current_time - logFile.lastModified();
						if(age > keep_time){
							logFile.delete();
							DEBUG.i("LOG.java", "delete " + logFile.getName());
						}
					}
				}
			}
		}
	}
	
	public static String getLogDir() {
		String path = null;
		String status = Environment.getExternalStorageState();
		// Returns null when external storage is not mounted, and callers treat that as having no
		// place to write.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getPath()
					+ LOG_PATH;
		}
		return path;
	}

	public static void setLogDir(String path) {
		if (path == null) {
			LOG_PATH = "/log/";
		} else {
			// Gives the folder a leading and a trailing slash, e.g. myapp/logs becomes
			// /myapp/logs/, so it joins directly to the storage root and to file names.
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (!path.endsWith("/")) {
				path += "/";
			}
			LOG_PATH = path;
		}
	}

	public static void i(String TAG, String message) {
		gLog.log(TAG, message, "info:");
	}

	public static void w(String TAG, String message) {
		gLog.log(TAG, message, "warn:");
	}

	public static void e(String TAG, String message) {
		gLog.log(TAG, message, "err:");
	}

	@SuppressLint("SimpleDateFormat")
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public synchronized void log(String TAG, String message, String type) {
		StringBuffer logString = new StringBuffer();
		String timeString = formatter.format(new Date());
		// The first 13 characters of yyyy-MM-dd HH:mm:ss are the date and the hour, so all entries
		// within one hour go to the same file.
		String fileName = "log-"+ timeString.substring(0, 13) + ".log";// 以小时为储存文件的间隔，减小每个文件的大小
		Writer sw = null;
		// Any failure while formatting or writing is swallowed, so logging never throws into the
		// caller.
		try {
			sw = new StringWriter();
			sw.write(timeString);
			sw.write(" ");
			sw.write(TAG);
			sw.write(" ");
			sw.write(type);
			sw.write(" ");
			sw.write(message);
			sw.write("\n");
			String logContent = sw.toString();
			logString.append(logContent);
			String dirPath = getLogDir();
			if (dirPath != null) {
				// 以当前时间作为日志文件的名称，存放在外部存储的日志目录下
				File file = new File(dirPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				// The stream opens in append mode, so entries already written for that hour are
				// kept.
				FileOutputStream fos = new FileOutputStream(dirPath + fileName,
						true);
				try {
					fos.write(logString.toString().getBytes());
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
		}
	}

}

/*
 * Static helpers for an Android app. They check whether a package owns the foreground task, open a
 * map at a coordinate through any app that handles geo URIs, test the default locale, and turn a
 * coordinate into an address through the Google geocoding web service. The address lookup reuses
 * the shared HTTP client from FlashHttpClient and logs through DEBUG. No method keeps state
 * between calls.
 */
package org.fenvedor.library;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.fenvedor.library.debug.DEBUG;
import org.fenvedor.library.net.FlashHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tools {
	private static final String TAG = "Tools";

	/**
	 * 当前栈是否在前台
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isTopActivity(Context context, String packageName) {
		boolean isTop = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most two tasks are fetched. The first is the top one; the second is checked only when
		// the top task's package is com.android.mms.ui, so a package sitting just under that
		// screen still counts as on top. With no tasks the result stays false.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(2);
		if (taskInfo.size() > 0) {
			String topActivity = taskInfo.get(0).topActivity.getPackageName();
			if (packageName.equals(topActivity)) {
				isTop = true;
			} else if (topActivity.equals("com.android.mms.ui")) {
				if (taskInfo.size() > 1) {
					if (taskInfo.get(1).topActivity.getPackageName().equals(
							packageName)) {
						isTop = true;
					}
				}
			}
		}
		return isTop;
	}

	public static int viewMapThirdparty(Context context, double lat, double lon) {
		DEBUG.i(TAG, "try viewMapThirdparty");
		// The coordinate goes into both the geo path and the q parameter, e.g. lat 1.5 and lon 2.5
		// give geo:1.5,2.5?q=1.5,2.5.
		String data = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		// NEW_TASK is needed so the call works from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return 0;
		} catch (Exception e) {
			// Returns -1 when no app can handle the intent or starting it throws; 0 means the
			// activity was started.
			return -1;
		}
	}

	/**
	 * 获取前台activity
	 * 
	 * @param context
	 */
	public static void printTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(2);
		int i = 0;
		for (RunningTaskInfo ti : taskInfo) {
			DEBUG.i(TAG, "task " + i++ + " " + ti.topActivity.getClassName());
		}
	}

	/**
	 * 判断本地语言是否为中文
	 * @param c
	 * @return
	 */
	public static boolean isLocalZh_cn(Context c) {
		Locale locale = Locale.getDefault();
		// The context argument is unused, and only an exact zh_CN default matches, so zh_TW or
		// plain zh return false.
		return locale.equals(Locale.SIMPLIFIED_CHINESE);
	}
	
	/**
	 * 获取一个指定地理位置的地址字串
	 * @param lat 纬度
	 * @param lon	经度
	 * @param lang 语言(zh-CN,en,...)
	 * @return
	 */
	public static String getLocationInfo(double lat, double lon, String lang) {
		StringBuilder sb = new StringBuilder();
		try {
			String geocodeUrlPattern = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=%s";
			// %f prints six decimals with a point, so 39.9 becomes 39.900000.
			String geocodeUrl = String.format(Locale.US, geocodeUrlPattern, lat, lon, lang);
			DEBUG.i(TAG, "get from " + geocodeUrl);
			HttpGet httpRequest = new HttpGet(geocodeUrl);
			HttpClient httpclient = FlashHttpClient.getHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			// 7.拿到反馈回来的服务器传回的值，原封不动的转换为String型，
			// 首先把返回的结果转换成字符流，
			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			br.close();
			// 解析json字串，取第一个结果的 formatted_address
			JSONObject jsonAddress = new JSONObject(sb.toString());
			JSONArray results = jsonAddress.getJSONArray("results");
			// An empty results array makes getJSONObject(0) throw, which lands in the catch below
			// and yields an empty string.
			JSONObject result = results.getJSONObject(0);
			String address = result.getString("formatted_address");
			if (address == null) {
				address = "";
			}
			return address;
		} catch (Exception e) {
			// Any failure in the request, the read or the parsing returns an empty string, never
			// null, and the body read so far is logged.
			e.printStackTrace();
			DEBUG.e(TAG, e.toString() + "\n" + sb.toString());
			return "";
		}
	}
	/**
	 * 根据输入的错误代码返回显示字串
	 * @param code
	 * @return
	 */
	public static String getGeocodeError(int code){
		String err = "Generic error";
		// Codes that are not listed keep the default text, e.g. 404 yields Generic error while 620
		// yields Too many queries.
		switch (code) {
		case 400:
			err = "Bad request";
			break;
		case 500:
			err = "Server error";
			break;
		case 601:
			err = "Missing query";
			break;
		case 602:
			err = "Unknown address";
			break;
		case 603:
			err = "Unavailable address";
			break;
		case 604:
			err = "Unknown directions";
			break;
		case 610:
			err = "Bad API key";
			break;
		case 620:
			err = "Too many queries";
			break;
		}
		return err;
	}
}

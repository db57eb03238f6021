/*
 * Gathers stateless helpers used across the screens: shared date formats, simple preference
 * storage, and small view and intent actions. getHtml builds a complete styled HTML page from
 * article parts. The find methods search a list of matches for a scroll target, one by start hour
 * and one by end time. The preference methods all use the default SharedPreferences of the context
 * they are given.
 */
package com.pelvania.cctv5winter.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.News;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.fenvedor.library.debug.DEBUG;

/**
 * Shared date formats, preference access and small view helpers.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances must be used by one thread at
	 * a time. Locale.US keeps the digits ASCII on any device.
	 */
	public static final SimpleDateFormat YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat YMD_HMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public static final SimpleDateFormat HMS = new SimpleDateFormat("HH:mm:ss", Locale.US);
	public static final SimpleDateFormat HM = new SimpleDateFormat("HH:mm", Locale.US);
	public static final SimpleDateFormat MS = new SimpleDateFormat("mm:ss", Locale.US);
	public static final SimpleDateFormat MD = new SimpleDateFormat("MM-dd", Locale.US);

	public static void notifyNoNetwork(Context context) {
		Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Debug hook: outside release mode, logs which screen class built the view.
	 */
	public static void testView(View root, Class<?> clazz) {
		// App.RELEASE turns this logging off in release builds.
		if (!App.RELEASE) {
			DEBUG.i(TAG, "view " + root.getClass().getSimpleName() + " of " + clazz.getSimpleName());
		}
	}

	/**
	 * Shows msg under the pull labels of the mode's header/footer; null hides it again.
	 */
	public static void setRefreshViewMessage(PullToRefreshListView view, PullToRefreshBase.Mode mode, String msg) {
		// The mode picks which layouts change. A mode that shows both header and footer sets the
		// label on both.
		view.getLoadingLayoutProxy(mode.showHeaderLoadingLayout(), mode.showFooterLoadingLayout())
				.setLastUpdatedLabel(msg);
	}

	public static void openBrowser(Context context, String url) {
		// startActivity throws ActivityNotFoundException when no installed app can view the URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * A whole page: optional title, a line with source and date when either is given, then the
	 * HTML content.
	 */
	public static String getHtml(String title, String from, String date, String content, int fontSize) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/><style>");
		sb.append("body{font-size:").append(fontSize).append("px;line-height:1.6;margin:10px;word-wrap:break-word;}");
		sb.append("h1{font-size:").append(fontSize + 4).append("px;margin:0 0 6px 0;}");
		sb.append(".info{color:#888888;font-size:").append(fontSize - 4).append("px;margin:0 0 10px 0;}");
		sb.append("img{max-width:100%;height:auto;}</style></head><body>");
		if (!TextUtils.isEmpty(title)) {
			// The title and the info line are HTML-escaped, but content is added as raw HTML.
			sb.append("<h1>").append(TextUtils.htmlEncode(title)).append("</h1>");
		}
		String info = "";
		if (!TextUtils.isEmpty(from)) {
			info = from;
		}
		if (!TextUtils.isEmpty(date)) {
			// With from "A" and date "B" the line reads "A  B", with two spaces. If only one of
			// them is given, that one is shown alone.
			info = info.length() > 0 ? info + "  " + date : date;
		}
		if (info.length() > 0) {
			sb.append("<p class=\"info\">").append(TextUtils.htmlEncode(info)).append("</p>");
		}
		if (content != null) {
			sb.append(content);
		}
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * List position of the first match starting at or after hourOfDay, or -1. The position counts
	 * the pull-to-refresh header row, so it is the list index plus one.
	 */
	public static int find(ArrayList<Match> list, int hourOfDay) {
		// Start hours are read in the device's default time zone.
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < list.size(); i++) {
			cal.setTimeInMillis(list.get(i).getStartdate());
			// The search returns the first match in list order. For example, with starts at 09:00
			// and 14:30 and hourOfDay 12, it stops at i = 1 and returns 2.
			if (cal.get(Calendar.HOUR_OF_DAY) >= hourOfDay) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Index of the first match not yet ended at time (running or next), or -1.
	 */
	public static int findByTime(ArrayList<Match> list, long time) {
		for (int i = 0; i < list.size(); i++) {
			// A match that ends exactly at time still counts as not ended.
			if (list.get(i).getEnddate() >= time) {
				return i;
			}
		}
		return -1;
	}

	public static void setNewsTypeImage(ImageView image, News news) {
		int res;
		// Any type other than these three, unknown ones included, gets the agenda icon.
		switch (news.getType()) {
		case News.TYPE_VIDEO:
			res = android.R.drawable.ic_media_play;
			break;
		case News.TYPE_AUDIO:
			res = android.R.drawable.ic_lock_silent_mode_off;
			break;
		case News.TYPE_ALBUM:
			res = android.R.drawable.ic_menu_gallery;
			break;
		default:
			res = android.R.drawable.ic_menu_agenda;
			break;
		}
		image.setImageResource(res);
	}

	public static void hideSoftKeyboard(Context context, View view) {
		// A null view does nothing, because there is no window token to hide the keyboard from.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static long getPrefLong(Context context, String key) {
		// A missing key reads as 0 here and as null in getPrefString.
		return getPrefs(context).getLong(key, 0);
	}

	public static String getPrefString(Context context, String key) {
		return getPrefs(context).getString(key, null);
	}

	public static void savePref(Context context, String key, long value) {
		// commit writes to disk before it returns, on the calling thread.
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static void savePref(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}
}

/*
 * Application subclass that owns the app's database and its in-memory copies of categories, the
 * current user and the arranged matches. It publishes itself through instance() once onCreate
 * runs. At startup it opens a DBHelper over the Match, Category and User tables, then fills its
 * lists and user from it. Setters update the in-memory value first and then persist it, either on
 * the calling thread or through DBTask, which deletes matching rows and re-inserts on a background
 * thread. Channel schedules are read back asynchronously by ScheduleLoader. A map of refresh
 * timestamps decides when a list is stale, after 10 minutes.
 */
package com.pelvania.cctv5winter;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.pelvania.cctv5winter.fragments.ScheduleListFragment;
import com.pelvania.cctv5winter.helper.AppSettings;
import com.pelvania.cctv5winter.model.Category;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.Schedule;
import com.pelvania.cctv5winter.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ut.UT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.fenvedor.library.db.DBHelper;
import org.fenvedor.library.debug.DEBUG;
import org.fenvedor.library.debug.LOG;

public class App extends Application {

	/**
	 * Assigned in onCreate, so instance() returns null before the Application has been created.
	 */
	private static App mInst;

	/**
	 * Maps a refresh key to its last refresh time in epoch millis; schedule keys are KEY_SCHEDULE
	 * plus the channel id, e.g. "schedule" + "5" gives "schedule5".
	 */
	private HashMap<String, Long> mRefreshMap = new HashMap<String, Long>();
	private HashMap<String, ArrayList<Match>> mMatchMap = new HashMap<String, ArrayList<Match>>();

	private DBHelper mDB;
	/**
	 * The tables registered with DBHelper and the set that clearDB() empties.
	 */
	private ArrayList<Class<?>> mTables;
	private static final int DB_VERSION = 11;

	public static boolean RELEASE = true;

	private ScheduleLoader mScheduleLoader;

	public static final String KEY_SCHEDULE = "schedule";

	private ArrayList<Category> mCategoryList;
	/**
	 * Kept in ascending start-date order: it is loaded ordered by startdate, and addArrange
	 * inserts at the sorted position.
	 */
	private ArrayList<Match> mMatchArrangedList;

	private User mUser;

	private static final String TAG = "App";

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else so instance() already works inside the calls below.
		mInst = this;

		DEBUG.setLogLevel(DEBUG.LOG_E);
		LOG.init("/cntvwinter/");

		AppSettings.loadSettings(this);

		// Must run before the load methods, which all use mDB; if DBHelper creation failed, mDB
		// stays null and each loader's exception is caught and logged, leaving empty lists and a
		// null user.
		initDB();

		loadCategories();
		loadUser();

		loadArrangedMatches();
		initImageLoader(this);
		DEBUG.i(TAG, "App oncreate");
	}

	public static void initUT(Context context) {
		UT.setEnvironment(context);
		UT.setKey("YOUR_UT_APP_KEY", "YOUR_UT_APP_SECRET");
		UT.setChannel("cctv5冬奥会安卓版");
		
		UT.init();
	}

	public static void unInitUT() {
		UT.uninit();
	}

	@Override
	public void onTerminate() {
		closeDB();
		unInitUT();
		super.onTerminate();
	}

	/**
	 * 初始化数据库
	 */
	private void initDB() {
		mTables = new ArrayList<Class<?>>();
		mTables.add(Match.class);
		mTables.add(Category.class);
		mTables.add(User.class);
		try {
			mDB = new DBHelper(this, mTables, DB_VERSION);
			mDB.openDBHelper();
		} catch (Exception e) {
			DEBUG.e(TAG, "db failed. " + e.getMessage());
		}
	}

	/**
	 * 清除数据表格
	 */
	public boolean clearDB() {
		return clearDB(mTables);
	}

	/**
	 * 清除数据表格
	 */
	private boolean clearDB(ArrayList<Class<?>> tables) {
		// True only if every table's delete finished; an exception stops the loop, so tables
		// earlier in the list stay emptied and false is returned.
		boolean result = false;
		if (tables != null) {
			try {
				for (Class<?> c : tables) {
					mDB.delete(c, "");
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void initImageLoader(Context context) {
		// Universal Image Loader setup: only one size of each image is kept in the memory cache,
		// and the disc cache holds at most 500 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).denyCacheImageMultipleSizesInMemory()

		.discCacheFileCount(500)

		.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 加载category表
	 */
	private void loadCategories() {
		mCategoryList = new ArrayList<Category>();

		// The cursor is closed in finally even when reading fails; errors from close itself are
		// ignored.
		Cursor cur = null;
		try {
			mDB.openDBHelper();
			cur = mDB.query(Category.class);
			if (cur.moveToFirst()) {
				do {
					Category c = DBHelper.cursor2Bean(cur, Category.class);
					mCategoryList.add(c);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			DEBUG.e(TAG, "load data:" + e.getMessage());
		} finally {
			if (cur != null) {
				try {
					cur.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	private void loadUser() {
		Cursor cur = null;
		try {
			mDB.openDBHelper();
			cur = mDB.query(User.class);
			// Only the first row is read; with an empty table mUser keeps its previous value.
			if (cur.moveToFirst()) {
				mUser = DBHelper.cursor2Bean(cur, User.class);
			}
		} catch (Exception e) {
			DEBUG.e(TAG, "load data:" + e.getMessage());
		} finally {
			if (cur != null) {
				try {
					cur.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * 加载已安排比赛
	 */
	private void loadArrangedMatches() {
		mMatchArrangedList = new ArrayList<Match>();
		Cursor cur = null;
		try {
			mDB.openDBHelper();
			// Ordering by startdate gives the list the ascending order that addArrange's insertion
			// search relies on.
			cur = mDB.queryList(Match.class, null, "startdate");
			if (cur.moveToFirst()) {
				do {
					Match obj = DBHelper.cursor2Bean(cur, Match.class);
					obj.setStartDate(obj.getStartdate());
					mMatchArrangedList.add(obj);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			DEBUG.e(TAG, "load data:" + e.getMessage());
		} finally {
			if (cur != null) {
				try {
					cur.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	public ArrayList<Match> getArrangedMatchList() {
		return mMatchArrangedList;
	}

	/**
	 * Returns -1 if an equal match is already arranged, otherwise the index it was inserted at;
	 * e.g. start dates [100, 200, 300] and a new 200 stop the loop at 300, giving index 2, after
	 * the equal entry.
	 */
	public int addArrange(Match match) {

		ArrayList<Match> data = mMatchArrangedList;
		if (data.contains(match)) {
			return -1;
		} else {

			// 按时间顺序排序插入
			int i = 0;
			for (; i < data.size(); i++) {
				Match m = data.get(i);
				if (m.getStartdate() > match.getStartdate()) {
					break;
				}
			}
			// The database insert that follows runs on the calling thread.
			mMatchArrangedList.add(i, match);

			// 保存到记录
			saveRecord(match);

			return i;
		}
	}

	public boolean removeArrange(Match match) {
		boolean result = false;
		// The database row is deleted only when the match was actually in the in-memory list,
		// compared by equals.
		if (mMatchArrangedList.remove(match)) {
			removeMatch(match);
			result = true;
		}
		return result;
	}

	private void removeMatch(Match match) {
		// The id is quoted as an SQL string literal by sqlEscapeString.
		String where = "id=" + DatabaseUtils.sqlEscapeString(String.valueOf(match.getId()));
		remove(Match.class, where);
	}

	private void closeDB() {
		try {
			mDB.close();
		} catch (Exception e) {
		}
	}

	public static App instance() {
		return mInst;
	}

	/**
	 * 获取分类列表
	 */
	public ArrayList<Category> getCategories() {
		return mCategoryList;
	}

	/**
	 * 更新Category 列表
	 */
	public void updateCategory(ArrayList<Category> cates) {
		// The in-memory list is replaced at once; the database then drops all Category rows and
		// inserts these in the background.
		mCategoryList = cates;
		DBTask task = new DBTask(cates, Category.class, null);
		task.execute((Void) null);
	}

	/**
	 * 请求数据
	 * 
	 * @param channelId
	 *            频道ID
	 */
	public void loadLocalScheduleList(String channelId, ScheduleListFragment.ScheduleListener listener) {
		// Replaces any earlier loader reference without cancelling it, so cancelScheduleLoader
		// reaches only the newest one.
		mScheduleLoader = new ScheduleLoader(channelId, listener);
		mScheduleLoader.execute((Void) null);
	}

	/**
	 * 测试数据
	 */
	protected void testData(ArrayList<Category> list) {
		Category cate = new Category();
		cate.setName("高山滑雪");
		list.add(cate);

		cate = new Category();
		cate.setName("冰壶");
		list.add(cate);

		cate = new Category();
		cate.setName("冬季两项");
		list.add(cate);

		cate = new Category();
		cate.setName("速度滑冰");
		list.add(cate);

		cate = new Category();
		cate.setName("冰球");
		list.add(cate);

		cate = new Category();
		cate.setName("花样滑冰");
		list.add(cate);
	}

	public void cancelScheduleLoader() {
		if (mScheduleLoader != null) {
			// A cancelled loader never passes its result to its listener.
			mScheduleLoader.cancel(true);
		}
	}

	/**
	 * 获取节目单数据库内容
	 * 
	 * @return 节目单列表
	 */
	private ArrayList<Schedule> getScheduleList(String channelId) {
		ArrayList<Schedule> list = new ArrayList<Schedule>();
		Cursor cursor = null;
		try {
			mDB.openDBHelper();
			// Matches the type column against the channel id; a null id becomes the text "null"
			// and is quoted like any other value.
			String where = "type == " + DatabaseUtils.sqlEscapeString(String.valueOf(channelId));
			String orderBy = "";
			cursor = mDB.queryList(Schedule.class, where, orderBy);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Schedule s = DBHelper.cursor2Bean(cursor, Schedule.class);
					list.add(s);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			DEBUG.e(TAG, "getContent:" + e.getMessage());
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e2) {
				}
			}
		}

		// Empty, never null, when there are no rows or the query failed.
		return list;
	}

	/**
	 * 更新频道节目表
	 */
	public void updateScheduleList(String channelId, ArrayList<Schedule> data) {
		// Stamped before the background write runs, so needRefreshList reports false for the next
		// 10 minutes even if saving fails.
		updateRefreshTime(KEY_SCHEDULE + channelId);
		String where = "type == " + DatabaseUtils.sqlEscapeString(String.valueOf(channelId));
		DBTask task = new DBTask(data, Schedule.class, where);
		task.execute((Void) null);
	}

	/**
	 * Background rewrite of a table: remove rows matching mWhere, then insert every object in
	 * mList.
	 */
	private class DBTask extends AsyncTask<Void, Void, Void> {

		private List<?> mList;
		private Class<?> mClazz;
		private String mWhere;

		public DBTask(List<?> list, Class<?> clazz, String where) {
			mList = list;
			mClazz = clazz;
			mWhere = where;
		}

		/**
		 * Single-object form: the table comes from the object's runtime class and the where clause
		 * is null.
		 */
		public DBTask(Object o) {
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(o);
			mList = list;
			mClazz = o.getClass();
			mWhere = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			remove(mClazz, mWhere);
			saveList(mList);
			return null;
		}

	}

	/**
	 * 
	 * 通过日期索引获取赛程数据
	 */
	public ArrayList<Match> getDayMatch(String date) {
		// Returns null when no list is stored under that date.
		return mMatchMap.get(date);
	}

	private class ScheduleLoader extends AsyncTask<Void, Void, ArrayList<Schedule>> {

		private String mType;
		private ScheduleListFragment.ScheduleListener mListener;

		public ScheduleLoader(String type, ScheduleListFragment.ScheduleListener listener) {
			mType = type;
			mListener = listener;
		}

		@Override
		protected ArrayList<Schedule> doInBackground(Void... params) {
			return getScheduleList(mType);
		}

		@Override
		protected void onPostExecute(ArrayList<Schedule> result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				// Runs on the main thread; the listener receives an empty list rather than null on
				// failure.
				mListener.onScheduleLoaded(result);
			}
		}

	}

	/**
	 * 判断是否需要刷新列表分类（距上次刷新超过10分钟）
	 */
	public boolean needRefreshList(String cateId) {
		// Example: last refresh at 1,000,000 ms and now at 1,600,000 gives a difference of
		// 600,000, which is not over the limit, so false; one millisecond later it returns true.
		boolean result = true;

		Long last = mRefreshMap.get(cateId);
		if (last != null) {
			long now = System.currentTimeMillis();
			if (now - last <= 600 * 1000) {
				result = false;
			}
		}

		return result;
	}

	public void updateRefreshTime(String name) {
		long now = System.currentTimeMillis();
		mRefreshMap.put(name, now);
	}

	/**
	 * 保存某个对象记录
	 */
	private void saveRecord(Object bean) {
		try {
			mDB.insert(bean);
		} catch (Exception e) {
			e.printStackTrace();
			DEBUG.e(TAG, "error in saveRecord " + e.getMessage());
		}
	}

	/**
	 * 保存列表到数据表
	 */
	private void saveList(List<?> list) {
		try {
			// Stops at the first failing insert; rows inserted before it stay saved.
			for (int i = 0; i < list.size(); i++) {
				Object o = list.get(i);
				mDB.insert(o);
			}
		} catch (Exception e) {
			e.printStackTrace();
			DEBUG.e(TAG, "error in saveList " + e.getMessage());
		}
	}

	/**
	 * 根据where从数据表删除数据
	 */
	private void remove(Class<?> clazz, String where) {
		try {
			mDB.delete(clazz, where);
		} catch (Exception e) {
			e.printStackTrace();
			DEBUG.e(TAG, "remove failed " + e.getMessage());
		}
	}

	public void setUser(User u) {
		mUser = u;
		if (u == null) {
			// Clearing the user deletes the User rows at once on the calling thread; a new user is
			// written by DBTask in the background.
			remove(User.class, null);
		} else {
			DBTask task = new DBTask(u);
			task.execute((Void) null);
		}
	}

	public User getCurrentUser() {
		return mUser;
	}

}

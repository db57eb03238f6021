/*
 * Shows one day's match schedule in a pull-to-refresh list. The day is either fixed by the "keyid"
 * argument or picked relative to today by the "date" argument. A list reply is parsed into Match
 * objects, stored in mMatchList, handed to a new adapter, and used to mark which of the 24 hour
 * labels on a side timeline have matches. Touching or dragging on that timeline shows the touched
 * hour and jumps the list to it. After a list load, the today page asks for a banner, which is
 * limited by mLastLoadBanner to one request a minute. mIsLoading keeps list loads from
 * overlapping, and mListState carries the scroll position across pause and view re-creation.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.EPGListAdapter;
import com.pelvania.cctv5winter.helper.AppSettings;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Category;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MedalDay;
import com.pelvania.cctv5winter.model.News;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.fenvedor.library.debug.DEBUG;
import org.fenvedor.library.net.Connectivity;

public class EPGListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener<ListView>,
		EPGListAdapter.OnEPGClickListener {
	private static final String TAG = "EPGList";
	/**
	 * Day types passed in the "date" argument; getDateString turns them into a day offset from
	 * today.
	 */
	public static final int YESTERDAY = 0;
	public static final int TODAY = 1;
	public static final int TOMORROW = 2;
	private View mViewLoading;
	private View mViewReload;
	private View mTimeLayout;
	private TextView mTimeFocus;
	protected PullToRefreshListView mList;
	private EPGListAdapter mAdapter;
	/**
	 * Matches on show; replaced by mergeList on each successful load and emptied by clearData when
	 * the day changes. While it is non-empty, loadListData rebuilds the list without a request.
	 */
	protected ArrayList<Match> mMatchList = new ArrayList<Match>();
	protected HttpHelper mHttpHelper;
	protected int mDayType;
	private String mDateString;
	/**
	 * True from loadFromServer until the list reply arrives or onDestroyView cancels it; while
	 * set, new list loads, pull-to-refresh and banner requests are skipped.
	 */
	private boolean mIsLoading;
	private TextView[] mTimes;
	/**
	 * Hour index shown in mTimeFocus, or -1 when no hour is focused.
	 */
	private int mCurrTime = -1;
	private Parcelable mListState;
	private static final String LIST_STATE = "listState";
	private News mBanner;
	/**
	 * Time in ms of the last banner request; it starts at 0, so the first check passes.
	 */
	private long mLastLoadBanner;
	private View mLayoutBanner;
	/**
	 * When non-empty, this replaces the relative day and stops onResume from reloading on a day
	 * change.
	 */
	private String mAnyDate;

	/**
	 * Consumes every touch on the timeline: down and move follow the finger, while up and cancel
	 * hide the focus label.
	 */
	private View.OnTouchListener mOnTouchTimeListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				setTimeFocus(event);
				break;
			case MotionEvent.ACTION_MOVE:
				setTimeFocus(event);
				break;
			case MotionEvent.ACTION_UP:
				clearTimeFocus();
				break;
			case MotionEvent.ACTION_CANCEL:
				clearTimeFocus();
				break;
			}
			return true;
		}

		private void setTimeFocus(MotionEvent event) {
			int y = (int) event.getY();
			int idx = getHourIndex(y);
			if (idx >= 0) {
				// Only hours tagged by updateTimeLayout, that is hours with a match, move the
				// label; an untagged hour leaves the previous focus as it was.
				if (mTimes[idx].getTag() != null) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTimeFocus
							.getLayoutParams();
					// The label follows the finger's y within the timeline layout.
					lp.topMargin = y;
					mTimeFocus.setLayoutParams(lp);
					// Text and list scroll change only when the finger enters a new hour, so
					// moving within one hour just shifts the label.
					if (idx != mCurrTime) {
						mCurrTime = idx;
						mTimeFocus.setText(mTimes[idx].getText());
						mTimeFocus.setVisibility(View.VISIBLE);
						scrollEPGTo(idx);
					}
				}
			} else {
				clearTimeFocus();
			}
		}
	};

	private void clearTimeFocus() {
		if (mCurrTime >= 0) {
			mTimeFocus.setVisibility(View.INVISIBLE);
			mCurrTime = -1;
		}
	}

	/**
	 * Treats the labels as 24 equal rows from the top of the first to the bottom of the last.
	 * Example: first=0, last=960 gives 40 px rows, so y=130 maps to hour 3 and y=960 gives 24,
	 * which becomes -1.
	 */
	private int getHourIndex(int y) {
		int first = mTimes[0].getTop();
		int last = mTimes[23].getBottom();
		int lineHeight = (last - first) / 24;
		int idx = (y - first) / lineHeight;
		if (idx < 0 || idx >= 24) {
			idx = -1;
		}
		return idx;
	}

	private void scrollEPGTo(int hour) {
		// A negative result from Utils.find leaves the list where it is.
		int idx = Utils.find(mMatchList, hour);
		if (idx >= 0) {
			mList.getRefreshableView().setSelection(idx);
		}
	}

	/**
	 * Example: TOMORROW (2) adds one day to now before formatting with Utils.YMD; any exception
	 * returns the empty string.
	 */
	private String getDateString() {
		String result = "";
		try {
			Calendar cal = Calendar.getInstance();
			// Offset is mDayType - TODAY, so YESTERDAY/TODAY/TOMORROW become -1/0/+1 days.
			cal.add(Calendar.DAY_OF_MONTH, mDayType - TODAY);
			Date date = cal.getTime();
			result = Utils.YMD.format(date);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		mAnyDate = args.getString("keyid");
		// A non-empty "keyid" selects a fixed date; otherwise "date" holds one of the three day
		// types.
		if (mAnyDate != null && !mAnyDate.equals("")) {
			Log.i(TAG, "onCreateView " + mAnyDate);
		} else {
			// mDayType is set only here, so pages made by newInstance(MedalDay) keep 0.
			mDayType = args.getInt("date");
			String olddate = mDateString;
			mDateString = getDateString();
			Log.i(TAG, "onCreateView " + mDateString + " olddate=" + olddate);
		}

		View root = inflater.inflate(R.layout.fragment_epg_list, null);
		mLayoutBanner = root.findViewById(R.id.banner_layout);
		mLayoutBanner.setVisibility(View.GONE);
		mViewLoading = root.findViewById(R.id.loading);
		mViewReload = root.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Connectivity.isConnected(getActivity())) {
					showReload(false);
					loadListData();
				} else {
					Utils.notifyNoNetwork(getActivity());
				}
			}
		});

		mList = (PullToRefreshListView) root.findViewById(R.id.list);
		mTimeLayout = root.findViewById(R.id.time_layout);
		mTimeLayout.setVisibility(View.INVISIBLE);
		mTimeFocus = (TextView) root.findViewById(R.id.time_focus);
		mTimeFocus.setVisibility(View.INVISIBLE);
		mTimeLayout.setOnTouchListener(mOnTouchTimeListener);
		mTimes = new TextView[24];
		for (int i = 0; i < 24; i++) {
			// This relies on the ids of the 24 hour labels following R.id.time1 consecutively.
			mTimes[i] = (TextView) root.findViewById(R.id.time1 + i);
		}
		return root;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Either reshows kept matches or starts a request before the refresh and click listeners
		// are attached; updateListPos scrolls the today page to the current hour.
		loadListData();
		updateListPos();
		mList.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.snow_progress));
		mList.setOnRefreshListener(this);
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView " + mDateString);
		if (mHttpHelper != null) {
			// Cancels the pending request so onHttpFinished ignores a reply that arrives after the
			// views are gone; a rebuilt view loads again.
			mHttpHelper.cancel(true);
			mIsLoading = false;
		}
		super.onDestroyView();
	}

	private void showReload(boolean show) {
		mViewReload.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void onHttpFinished(String cmd, String result, int status) {
		// Both requests share mHttpHelper, so only the most recently started request is checked
		// here; a list request replaces the helper of an earlier banner request.
		if (!mHttpHelper.isCancelled()) {
			if (cmd == "getepg") {
				// The list reply stops the spinner and clears the loading flag. On success it
				// swaps in the new matches, shows the timeline and asks for the banner; a failed
				// parse shows the reload view instead.
				showLoading(false);
				mIsLoading = false;
				ArrayList<Match> matchlist = new ArrayList<Match>();
				Parser.ParsedResult pr = Parser.parseMatchList(result, status, matchlist, null);
				testdata(pr,matchlist);
				if (pr.isSuccess()) {
					mergeList(matchlist);
					showTimeline(true);
					tryLoadNewBanner();
				} else {
					showReload(true);
				}
				// Runs on success and on failure, so a pull-to-refresh spinner always stops.
				mList.onRefreshComplete();
			} else if (cmd == "getbanner") {
				News n = new News();
				Parser.ParsedResult pr = Parser.parseBanner(result, status, n);
				// Non-release builds replace a failed banner reply with a sample banner.
				if (!App.RELEASE && !pr.isSuccess()) {
					pr.code = HttpURLConnection.HTTP_OK;
					n.setTitle("测试测试测试测试测试测试");
					n.setPicurl("https://www.google.com.hk/images/srpr/logo11w.png");
					n.setType(News.TYPE_VIDEO);
				}
				if (pr.isSuccess()) {
					String picurl = n.getPicurl();
					String picurl2 = n.getPicurl2();
					// A banner is kept only if at least one of its two picture URLs is non-empty.
					if (!picurl.equals("") || !picurl2.equals("")) {
						mBanner = n;
						showBanner();
					}
				}
			}
		}
	}
	/**
	 * Uses picurl, or picurl2 when picurl is empty. The picture goes into image_banner2 with
	 * banner_news hidden, and it is cached on disk but not in memory.
	 */
	private void showBanner() {
		News n = mBanner;
		View root = mLayoutBanner;
		mLayoutBanner.setVisibility(View.VISIBLE);
		String url = n.getPicurl().equals("") ? n.getPicurl2() : n.getPicurl();
		ImageView image = (ImageView)root.findViewById(R.id.image_banner);
		image = (ImageView)root.findViewById(R.id.image_banner2);
		View news = root.findViewById(R.id.banner_news);
		image.setVisibility(View.VISIBLE);
		news.setVisibility(View.GONE);
		
		root.findViewById(R.id.banner_close).setOnClickListener(mBannerListener);
		root.findViewById(R.id.banner_content).setOnClickListener(mBannerListener);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisc(true)
				.build();
		DEBUG.i(TAG,"banner url:"+url);
		ImageLoader.getInstance().displayImage(url, image, options);
	}
	/**
	 * Tapping the banner content opens the stored banner as news; the close button only hides the
	 * banner layout until showBanner runs again.
	 */
	private View.OnClickListener mBannerListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.banner_content:
				NewsListFragment.openNews(getActivity(), mBanner);
				break;
			case R.id.banner_close:
				mLayoutBanner.setVisibility(View.GONE);
				break;
			}
		}
	};

	// Fills in generated sample matches in non-release builds when the server returns nothing usable.
	private void testdata(Parser.ParsedResult pr, ArrayList<Match> list) {
		if (!App.RELEASE) {
			if (!pr.isSuccess() || list.size() <= 0) {
				pr.code = HttpURLConnection.HTTP_OK;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 4);
				for (int i = 0; i < 9; i++) {
					Match m = new Match();
					m.setCategoryName("测试数据");
					m.setChannel("CCTV5/CCTV1");
					m.setNameSub("女子单人");
					m.setDesc("测试数据第2轮1-9");
					m.setSeepoint("测试数据");
					m.setId("xxx" + i);
					// Each sample starts 20 to 109 minutes after the previous one ends and lasts
					// 20 to 79 minutes, counting from 04:00 plus the current minutes.
					c.add(Calendar.MINUTE, (int) (Math.random() * 90) + 20);
					m.setStartDate(c.getTimeInMillis());
					int min = (int) (Math.random() * 60) + 20;
					c.add(Calendar.MINUTE, min);
					m.setDuration(Utils.HMS.format(new Date(min)));
					list.add(m);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Relative-day pages reload when the formatted day differs from mDateString, for example a
		// page left open past midnight. Otherwise they only rescroll and may refresh the banner.
		if (!isSpecialDay()) {
			String date = getDateString();
			if (date.equals(mDateString)) {
				updateListPos();
				tryLoadNewBanner();
			} else {
				mDateString = date;
				clearData();
				loadListData();
			}
		}
		UT.Ext.commitEvent(0x7b, TAG);
		super.onResume();
	}

	private boolean isSpecialDay() {
		return mAnyDate != null && !mAnyDate.equals("");
	}
	private void clearData() {
		mMatchList.clear();
	}

	/**
	 * Each call builds a fresh helper and replaces the previous one in mHttpHelper. The date is
	 * mAnyDate if set, otherwise the relative day.
	 */
	private void loadFromServer() {
		mIsLoading = true;
		showLoading(true);
		showReload(false);
		String cmd = "getepg";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String d = mAnyDate;
		if (d == null || d.equals("")) {
			d = getDateString();
		}
		String url = Protocol.genGetEPG(d);
		mHttpHelper.request(url);
	}

	protected void loadListData() {
		if (!isLoading()) {
			// Matches kept from an earlier view are shown again without a request, and the saved
			// scroll position is restored.
			if (mMatchList.size() > 0) {
				setListData(mMatchList);
				if (mListState != null) {
					mList.getRefreshableView().onRestoreInstanceState(mListState);
				}
				showLoading(false);
				showReload(false);
				showTimeline(true);
				tryLoadNewBanner();
			} else {
				loadFromServer();
			}
		}
	}

	private void tryLoadNewBanner() {
		long now = System.currentTimeMillis();
		// Banner requests are throttled to at most one per minute; while the list loads, its reply
		// asks for the banner.
		if (!isLoading() && now - mLastLoadBanner > DateUtils.MINUTE_IN_MILLIS) {
			mLastLoadBanner = now;
			loadBanner();
		}
	}

	private void loadBanner() {
		// Only the TODAY page requests a banner, so fixed-date pages, whose mDayType stays 0,
		// never do.
		if (mDayType == TODAY) {
			String cmd = "getbanner";
			mHttpHelper = new HttpHelper(cmd, this, null, null);
			String url = Protocol.genGetApiUrl(cmd, null, null);
			mHttpHelper.request(url);
		}
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	private void showLoading(boolean show) {
		mViewLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	private void showTimeline(boolean show) {
		mTimeLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	protected void setListData(ArrayList<Match> list) {
		FragmentActivity ac = getActivity();
		// Nothing is built while the fragment is detached from its activity.
		if (ac != null) {
			LayoutInflater inflater = (LayoutInflater)ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			mAdapter = new EPGListAdapter(inflater, list, this);
			mList.setAdapter(mAdapter);
			// updateTimeLayout reads mMatchList rather than the list argument, so callers store
			// the list there first.
			updateTimeLayout();
			updateListPos();
		}
	}

	private void updateListPos() {
		if (mDayType == TODAY) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			scrollEPGTo(hour);
		}
	}

	private void updateTimeLayout() {
		// Marks every hour from each match's start hour to its end hour as active. A match ending
		// after midnight marks the hours up to the day's last.
		ArrayList<Match> list = mMatchList;
		Calendar cal = Calendar.getInstance();
		int colorEnabled = getResources().getColor(R.color.color_time_enabled);
		for (int i = 0; i < list.size(); i++) {
			Match m = list.get(i);
			cal.setTimeInMillis(m.getStartdate());
			int first = cal.get(Calendar.HOUR_OF_DAY);
			cal.setTimeInMillis(m.getEnddate());
			int last = cal.get(Calendar.HOUR_OF_DAY);
			// Example: a match from 22:30 to 01:10 gives first 22 and last 1, so hours 22 and 23
			// are marked.
			if (last < first) last = 23;
			for (int j = first; j <= last; j++) {
				mTimes[j].setTextColor(colorEnabled);
				mTimes[j].setTag(1);
			}
		}
	}

	protected void mergeList(ArrayList<Match> list) {
		boolean refreshUI = true;
		if (refreshUI) {
			// The new reply replaces the stored matches outright and the adapter is rebuilt around
			// them.
			mMatchList = list;
			setListData(mMatchList);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads through the list view's own adapter, so the position matches the one the click
		// reports.
		Match m = (Match)mList.getRefreshableView().getAdapter().getItem(position);
		showMatch(m);
	}

	@Override
	public void onPause() {
		// Kept so that loadListData can restore the scroll position when the view is rebuilt.
		mListState = mList.getRefreshableView().onSaveInstanceState();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mListState = mList.getRefreshableView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, mListState);
	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the position saved in onSaveInstanceState after re-creation.
			mListState = savedInstanceState.getParcelable(LIST_STATE);
		}
	}
	private void showMatch(Match m) {

		// Only matches with showlivepage == 1 open a detail page; others are only logged.
		if (m.getShowlivepage() == 1) {
			EPGDetailFragment f = EPGDetailFragment.newInstance(m);
			MainActivity.addFragment(f);
		} else {
			DEBUG.i(TAG, "no content for this EPG " + m.getId());
		}
	}

	public static EPGListFragment newInstance(MedalDay item) {
		EPGListFragment f = new EPGListFragment();
		Bundle args = new Bundle();
		// Fixed-date pages carry the medal day's date under "keyid" and no "date" argument.
		args.putString("keyid", item.getDate());
		f.setArguments(args);
		return f;
	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (!isLoading()) {
			loadFromServer();
		}
	}
	
	@Override
	public void onEPGClick(Match match) {
		// Only matches flagged expired == 1 react. One starting sooner than the AppSettings lead
		// time gets a toast instead of a booking; for example, with a 600000 ms lead, a match 5
		// minutes away cannot be booked.
		if (match.getExpired() == 1) {
			long now = System.currentTimeMillis();
			if (match.getStartdate() - now < AppSettings.getArrangedNotify()) {
				Toast.makeText(getActivity(), R.string.epg_live_future, Toast.LENGTH_SHORT).show();
			} else {
				notifyArrange(match);
			}
		}
	}

	/**
	 * A match already booked only gets a toast; otherwise a confirm dialog is shown. Its OK
	 * handler checks the booked list again, then copies the category image, stores the booking and
	 * refreshes the activity's count and alarm.
	 */
	private void notifyArrange(final Match match) {
		ArrayList<Match> arrangelist = App.instance().getArrangedMatchList();
		if (arrangelist.contains(match)) {
			Toast.makeText(getActivity(), R.string.match_arranged, Toast.LENGTH_SHORT).show();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final DialogInterface.OnClickListener lOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<Match> arrangelist = App.instance().getArrangedMatchList();
				if (!arrangelist.contains(match)) {
					mergeMatchInfo(match);
					App.instance().addArrange(match);
					final MainActivity inst = MainActivity.instance();
					inst.updateArrangedNum();
					inst.updateAlarm();
				}
				Toast.makeText(getActivity(), R.string.match_arranged, Toast.LENGTH_SHORT).show();
			}
		};
		builder.setPositiveButton(R.string.btn_ok, lOk);
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.setMessage("您要预约 \""+ match.getDesc() + "\" 吗?");
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Copies img2 from the first category whose name equals the match's category; a null or empty
	 * name, or no matching category, leaves the match unchanged.
	 */
	protected void mergeMatchInfo(Match match) {
		ArrayList<Category> all = App.instance().getCategories();
		String cate= match.getCategoryName();
		if (cate != null && !cate.equals("")) {
			for (int i = 0; i < all.size(); i++) {
				Category category = all.get(i);
				if (category.getName().equals(cate)) {
					match.setCateImage2(category.getImg2());
					return;
				}
			}
		}
	}
}

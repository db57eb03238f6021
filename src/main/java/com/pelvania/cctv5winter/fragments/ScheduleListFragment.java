/*
 * Shows a per-day medal calendar fetched with the "getcalendar" command and scrolls it to today's
 * entry, with pull-from-start refresh and a reload panel. mListData lives on the fragment instance
 * and survives view recreation. When it already holds rows, loadListData rebuilds the list from it
 * and restores the saved scroll position instead of requesting again. onHttpFinished parses the
 * reply into MedalDay items, replaces mListData through mergeList and rebuilds the adapter. mState
 * is saved on save-instance and before a tapped day opens an EPGListFragment. It is restored in
 * onResume or loadListData and then cleared.
 */
package com.pelvania.cctv5winter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.ScheduleListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.MedalDay;
import com.pelvania.cctv5winter.model.Schedule;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.fenvedor.library.net.Connectivity;

public class ScheduleListFragment extends BaseFragment implements HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener<ListView> , AdapterView.OnItemClickListener{
	public static final String TAG = "ScheduleList";
	/**
	 * Bundle key for the list's saved scroll state.
	 */
	private static final String LIST_STATE = "listState";

	protected PullToRefreshListView mList;
	private View mViewLoading;
	private View mViewReload;
	private boolean mIsLoading;

	private ScheduleListAdapter mAdapter;

	protected HttpHelper mHttpHelper;
	/**
	 * Pending list scroll state. It is applied once by onResume or loadListData and then set to
	 * null.
	 */
	private Parcelable mState;
	
	/**
	 * Being an instance field, it keeps the last loaded days across onDestroyView and
	 * onCreateView.
	 */
	protected ArrayList<MedalDay> mListData = new ArrayList<MedalDay>();

	public static ScheduleListFragment newInstance(String title) {
		final ScheduleListFragment f = new ScheduleListFragment();
		final Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int layout = R.layout.fragment_news_list;
		View rootView = inflater.inflate(layout, null);
		mList = (PullToRefreshListView) rootView.findViewById(R.id.list);
		// The empty view appears when the adapter has no rows. The list itself stays hidden until
		// setListData first runs.
		View newEmptyView = inflater.inflate(R.layout.empty_layout, null);
		mList.setEmptyView(newEmptyView);
		mList.setVisibility(View.INVISIBLE);
		mViewLoading = rootView.findViewById(R.id.loading);
		mViewReload = rootView.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Connectivity.isConnected(getActivity())) {
					showReload(false);
					setLoading(true);
					loadFromServer();
				}else {
					Utils.notifyNoNetwork(getActivity());
				}
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		UT.Ext.commitEvent(123, TAG);
		// Refresh can only be pulled from the top of the list.
		mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mList.setOnRefreshListener(this);
		mList.setOnItemClickListener(this);
		mList.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.snow_progress));
		
		getActivity().setTitle(getText(R.string.action_schedule));
		// The spinner is shown up front. When cached data exists, loadListData turns it off again
		// through setLoading(false).
		showLoading(true);
		showReload(false);
		loadListData();
	}

	public void showLoading(boolean loading) {
		mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	private void showReload(boolean reload) {
		mViewReload.setVisibility(reload ? View.VISIBLE : View.INVISIBLE);
	}

	
	protected void loadListData() {
		if(mListData.size() > 0) {
			setListData(mListData);
			if(mState != null) {
				// Restoring the saved position here overrides the scroll-to-today done in
				// setListData.
				mList.getRefreshableView().onRestoreInstanceState(mState);
				mState = null;
			}
			setLoading(false);
		}else {
			// Set directly, so MainActivity's loading indicator is not switched for this first
			// request.
			mIsLoading = true;
			loadFromServer();
		}
	}

	protected void loadFromServer() {
		final String cmd = "getcalendar";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		final String url = Protocol.genGetApiUrl(cmd, null, null);
		mHttpHelper.request(url);
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	protected void setLoading(boolean loading) {
		mIsLoading = loading;
		// Finishing drops the helper reference and closes the pull-to-refresh header. The activity
		// indicator changes only while the fragment is attached.
		if(!mIsLoading) {
			mHttpHelper = null;
			mList.onRefreshComplete();
		}
		showLoading(loading);
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			activity.showLoading(loading);
		}
	}

	protected void setListData(ArrayList<MedalDay> listData) {
		FragmentActivity activity = getActivity();
		if(activity != null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mAdapter = new ScheduleListAdapter(inflater, listData);
			mList.setAdapter(mAdapter);
			mList.setVisibility(View.VISIBLE);
			// Each rebuild scrolls to today's entry.
			updateListPos();
		}
	}

	/**
	 * Compares each day's date string with today formatted by Utils.YMD and stops at the first
	 * match. The selection is i + 1 to step past the leading row the pull-to-refresh ListView
	 * places before the data, so today as the third entry (i = 2) selects row 3. Without a match,
	 * the position is unchanged.
	 */
	private void updateListPos() {
		Calendar calendar = Calendar.getInstance();
		String today = Utils.YMD.format(calendar.getTime());
		ArrayList<MedalDay> list = mListData;
		for (int i = 0;i < list.size(); i++) {
			MedalDay medalday = list.get(i);
			if(medalday.getDate().equals(today)) {
				mList.getRefreshableView().setSelection(i + 1);
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		App.instance().cancelScheduleLoader();
		if(mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onHttpFinished(String cmd, String json, int errCode) {
		// A response that arrives after cancellation is ignored, and the loading state is left as
		// it is.
		if(!mHttpHelper.isCancelled()) {
			final ArrayList<MedalDay> result = new ArrayList<MedalDay>();
			final Parser.ParsedResult value = Parser.parseMedalDayList(json, errCode, result);
			testData(value, result);
			if(value.isSuccess()) {
				mergeList(result);
				// Success clears any earlier error text from the refresh header.
				Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, null);
			} else {
				String message = value.getErrorMessage();
				Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, message);
				showReload(true);
			}
			setLoading(false);
		}
	}
	
	/**
	 * Applies only when App.RELEASE is false and the parse failed. It appends 15 days with day
	 * numbers 10 to 24 and a random gold count from 0 to 9 stored as text, then forces the code to
	 * HTTP_OK.
	 */
	private void testData(Parser.ParsedResult value, ArrayList<MedalDay> result) {
		if(!App.RELEASE) {
			if (!value.isSuccess()) {
				MedalDay item;
				int n = 15;
				for (int i = 0; i < n; i++) {
					item = new MedalDay();
					item.setGold("" + (int)(Math.random() * 10));
					item.setDate("2014-02-" + (10 + i));
					result.add(item);
				}
				value.code = HttpURLConnection.HTTP_OK;
			}
		}
	}
	
	protected void mergeList(ArrayList<MedalDay> result) {
		final boolean refreshUI = true;
		if(refreshUI) {
			// The new result replaces the old list outright; rows are not merged.
			mListData = result;
			setListData(mListData);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull made while a request is running is not closed here. The running request's
		// setLoading(false) closes the header when it finishes.
		if(!isLoading()) {
			setLoading(true);
			loadFromServer();
		}
	}
	

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Only keeps the state. It is applied later in onResume or loadListData, once the list has
		// data.
		if (savedInstanceState != null) {
			mState = savedInstanceState.getParcelable(LIST_STATE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state is also kept in mState, so a view rebuilt on the same instance can restore it.
		mState = mList.getRefreshableView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, mState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Applied at most once, since mState is cleared right after.
		if(mState != null) {
			mList.getRefreshableView().onRestoreInstanceState(mState);
		}
		mState = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView list = mList.getRefreshableView();
		// Reads the item through the ListView's own adapter, so the position lines up with the
		// header row the list adds.
		MedalDay item = (MedalDay) list.getAdapter().getItem(position);
		// Saving the scroll position before opening the day's programme list lets the calendar
		// return to the same place.
		mState = list.onSaveInstanceState();
		getActivity().setTitle(item.getDate());
		EPGListFragment fragment = EPGListFragment.newInstance(item);
		MainActivity.addFragment(fragment);
		
	}


	public interface ScheduleListener {
		void onScheduleClick(Schedule schedule);
		void onScheduleLoaded(ArrayList<Schedule> list);
	}
}

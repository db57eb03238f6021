/*
 * Shows a category's match schedule in an expandable list and fetches a match's result when its
 * row is expanded without one. loadSchedule sends "getschedule" for the category taken from
 * ProjectMainFragment's static field, and loadMatchResult sends "getresult" for one match. Both
 * requests share mHttpHelper, and onHttpFinished tells the replies apart by command, using
 * mLoadingGroup to find the match a result belongs to. The adapter's arrange callback, mListener,
 * adds or removes a match reminder in App and refreshes the activity's count and alarm.
 */
package com.pelvania.cctv5winter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.ProjectResultAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Category;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MatchRank;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.fenvedor.library.net.Connectivity;

public class ProjectResultFragment extends Fragment implements HttpHelper.HttpListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	private static final String TAG = "ProjectResult";
	
	private Category mCategory;
	private boolean mIsLoading;
	private View mViewLoading;
	private View mViewReload;
	
	protected HttpHelper mHttpHelper;
	protected ExpandableListView mList;
	protected ArrayList<Match> mMatchList = new ArrayList<Match>();
	private ProjectResultAdapter mAdapter;
	/**
	 * This is the index of the group whose result request is pending, or -1 when none is pending;
	 * onGroupExpand keeps at most one result loading.
	 */
	private int mLoadingGroup = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The category comes from the static field that ProjectMainFragment sets, because this
		// fragment's arguments carry none.
		mCategory = ProjectMainFragment.mCategory;
		View view = inflater.inflate(R.layout.fragment_project_result, null);
        
		mViewLoading = view.findViewById(R.id.loading);
		mViewReload = view.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Connectivity.isConnected(getActivity())) {
					showReload(false);
					loadSchedule();
				} else {
					Utils.notifyNoNetwork(getActivity());
				}
			}
		});

		mList = (ExpandableListView) view.findViewById(R.id.list);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		UT.Ext.commitEvent(123, TAG);
		// setLoading(false) hides both indicators and clears the helper before the schedule
		// request begins, so that request runs with the indicators hidden.
		setLoading(false);
		showReload(false);
		loadSchedule();
		mList.setOnGroupExpandListener(this);
		mList.setOnGroupCollapseListener(this);
		mList.setOnChildClickListener(this);
		mList.setOnGroupClickListener(this);
	}
	
	@Override
	public void onDestroyView() {
		App.instance().cancelScheduleLoader();
		cancelLoading();
		super.onDestroyView();
	}
	
	private void showReload(boolean flag) {
		mViewReload.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onHttpFinished(String cmd, String content, int code) {
		if (!mHttpHelper.isCancelled()) {
			// Reference comparison against the literals used in loadSchedule and loadMatchResult.
			if (cmd == "getschedule") {
				ArrayList<Match> list = new ArrayList<Match>();
				Parser.ParsedResult value = Parser.parseMatchList(content, code, list, mCategory);
				// This runs before the success check so that, outside release builds, the
				// generated matches it adds are already in the list when that check is made.
				testData(value, list);
				if (value.isSuccess()) {
					mergeList(list);
				} else {
					showReload(true);
				}
			} else if (cmd == "getresult") {
				// mLoadingGroup indexes mMatchList, so it must still point at the group that
				// started this request.
				Match match = mMatchList.get(mLoadingGroup);
				Parser.ParsedResult value = Parser.parseMatchResult(content, code, match);
				if (value.isSuccess()) {
					if (match.hasResult()) {
						// The parser filled this Match, so redrawing the adapter shows the result
						// under the expanded group.
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getActivity(), R.string.no_result, Toast.LENGTH_SHORT).show();
						// Collapsing the group undoes the expansion that started the request.
						mList.collapseGroup(mLoadingGroup);
					}
				} else {
					Toast.makeText(getActivity(), R.string.load_failed, Toast.LENGTH_SHORT).show();
					mList.collapseGroup(mLoadingGroup);
				}
				mLoadingGroup = -1;
			}
			// Both commands end here, which hides the indicators and drops the helper reference.
			setLoading(false);
		}
	}

	private void testData(Parser.ParsedResult value, ArrayList<Match> list) {
		// This touches only non-release builds with a failed parse. The code is set to HTTP_OK and
		// ten matches for the current category are appended, with ids "1000" through "1009" built
		// as "100" + i.
		if (!App.RELEASE && !value.isSuccess()) {
			value.code = HttpURLConnection.HTTP_OK;
			String id = mCategory.getId();
			for (int i = 0; i < 10; i ++) {
				Match m = new Match();
				m.setCategoryId(id);
				m.setCategoryName(mCategory.getName());
				m.setNameSub("男子个人");
				m.setDesc("半决赛");
				m.setStartDate("2014-02-13 06:20:00");
				m.setId("100" + i);
				list.add(m);
			}
		}
	}

	protected void loadSchedule() {
		String cmd = "getschedule";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String url = Protocol.genGetApiUrl(cmd, mCategory.getId(), null);
		mHttpHelper.request(url);
	}
	
	protected boolean isLoading() {
		return mIsLoading;
	}
	
	protected void setLoading(boolean loading) {
		mIsLoading = loading;
		if (!mIsLoading) {
			mHttpHelper = null;
		}
		mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			ma.showLoading(loading);
		}
	}
	
	protected void setMatchList(ArrayList<Match> list) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The adapter receives mListener, so arrange taps in rows call onArrange below.
			mAdapter = new ProjectResultAdapter(inflater, list, mListener, getActivity());
			mList.setAdapter(mAdapter);
		}
	}
	
	protected void mergeList(ArrayList<Match> list) {
		boolean changed = true;
		if (mMatchList.size() > 0 && !list.isEmpty() && list.get(0).equals(mMatchList.get(0))) {
			changed = false;
		}
		if (changed) {
			mMatchList = list;
			setMatchList(mMatchList);
			// Only a replaced list is repositioned here, while onResume repositions on every
			// resume.
			updateListPos();
		}
	}
	
	private void updateListPos() {
		scrollEPGTo();
	}
	
	private void scrollEPGTo() {
		Calendar now = Calendar.getInstance();
		// Utils.findByTime gives the row for the current time; a negative value leaves the list
		// where it is.
		int position = Utils.findByTime(mMatchList, now.getTimeInMillis());
		if (position >= 0) {
			mList.setSelection(position);
		}
	}
	
	@Override
	public void onResume() {
		updateListPos();
		super.onResume();
	}
	
	@Override
	public void onGroupCollapse(int groupPosition) {
		// Collapsing the group whose result is still loading cancels that request and frees the
		// slot.
		if (mLoadingGroup == groupPosition) {
			cancelLoading();
			mLoadingGroup = -1;
		}
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {
		Match match = mMatchList.get(groupPosition);
		// A fetch starts only when the match has neither a rank list nor a result, and
		// re-expanding the group already loading starts nothing new.
		if (match.getRankList() == null && match.getResult() == null) {
			if (mLoadingGroup != groupPosition) {
				if (mLoadingGroup >= 0) {  // Only one can be loading.
					// The helper field is shared, so the earlier request is cancelled before
					// loadMatchResult overwrites it.
					cancelLoading();
				}
				mLoadingGroup = groupPosition;
				loadMatchResult(match);
			}
		}
	}
	
	private void cancelLoading() {
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
	}
	
	private void loadMatchResult(Match match) {
		String cmd = "getresult";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String url = Protocol.genGetApiUrl(cmd, match.getId(), null);
		mHttpHelper.request(url);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Match match = mMatchList.get(groupPosition);
		ArrayList<MatchRank> result = match.getRankList();
		// Tapping a child of a match that has ranks collapses its group, and returning false
		// leaves the click unconsumed.
		if (result != null && result.size() > 0) {
			mList.collapseGroup(groupPosition);
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		Match m = mMatchList.get(groupPosition);
		int expired = m.getExpired();
		boolean handled = false;
		// expired == 1 marks a future match: returning true consumes the click, so the group does
		// not expand and no result request is made.
		if (expired == 1) {
			Toast.makeText(getActivity(), R.string.match_future, Toast.LENGTH_SHORT).show();
			handled = true;
		}
		return handled;
	}
	
	private ProjectResultAdapter.ItemClickListener mListener = new ProjectResultAdapter.ItemClickListener() {
		@Override
		public void onArrange(Match m) {
			boolean changed = true;
			// Inside this branch isArranged() is true, so the toggle sets it to false.
			if (m.isArranged()) {
				m.setArranged(m.isArranged() ? false : true);
				App.instance().removeArrange(m);
				Toast.makeText(getActivity(), R.string.match_arrange_canceled, Toast.LENGTH_SHORT).show();
			} else {
				int expired = m.getExpired();
				// Only a match whose expired value is neither -1 nor 0 can be arranged; -1 and 0
				// show a toast and leave changed false, so the activity is not refreshed.
				if (expired == -1) {
					Toast.makeText(getActivity(), R.string.match_expired, Toast.LENGTH_SHORT).show();
					changed = false;
				} else if (expired == 0) {
					Toast.makeText(getActivity(), R.string.match_live, Toast.LENGTH_SHORT).show();
					changed = false;
				} else {
					m.setArranged(m.isArranged() ? false : true);
					App.instance().addArrange(m);
					Toast.makeText(getActivity(), R.string.match_arranged, Toast.LENGTH_SHORT).show();
				}
			}
			// Adding and removing a reminder both update the activity's arranged count and alarm.
			if (changed) {
				MainActivity a = MainActivity.instance();
				a.updateArrangedNum();
				a.updateAlarm();
			}
		}
	};
}

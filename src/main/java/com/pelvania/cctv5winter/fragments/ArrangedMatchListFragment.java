/*
 * Shows the arranged match list held by App in an ExpandableListView and fetches a match's result
 * on demand. onActivityCreated reads the list once through loadEPG, attaches a new adapter and
 * then registers the group and child listeners. Expanding a group whose match has neither a rank
 * list nor a result starts a "getresult" HTTP request and records that group in mLoadingGroup; at
 * most one request runs, since starting another cancels the previous. onHttpFinished parses the
 * reply into that match and refreshes the list, or shows a toast and collapses the group;
 * collapsing the loading group or destroying the view cancels the request.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.ArrangedMatchListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MatchRank;
import com.ut.UT;

import java.util.ArrayList;
import java.util.Calendar;

public class ArrangedMatchListFragment extends BaseFragment implements
		HttpHelper.HttpListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {
	private static final String TAG = "ArrangedMatchListFragment";

	/**
	 * Non-null only between loadMatchResult and the end of onHttpFinished, where setLoading(false)
	 * clears it.
	 */
	protected HttpHelper mHttpHelper;

	private ArrangedMatchListAdapter mAdapter;
	protected ExpandableListView mList;
	protected ArrayList<Match> mMatchList = new ArrayList<Match>();
	/**
	 * Index into mMatchList of the group awaiting a result, or -1 when none.
	 */
	private int mLoadingGroup = -1;

	private boolean mIsLoading;

	public static Fragment newInstance() {
		Fragment fragment = new ArrangedMatchListFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_arranged_match_list, null);
		mList = (ExpandableListView) view.findViewById(R.id.list);
		// The empty view shows whenever the adapter has no rows.
		mList.setEmptyView(view.findViewById(android.R.id.empty));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		UT.Ext.commitEvent(123, TAG);

		loadEPG();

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

	@Override
	public void onHttpFinished(String cmd, String json, int errorCode) {
		// A reply from a cancelled request is dropped, so a late answer cannot change a group the
		// user already collapsed.
		if (!mHttpHelper.isCancelled()) {

			if (cmd == "getresult") {

				// mLoadingGroup indexes the same list the adapter shows; hasResult is read from
				// this Match after parsing.
				Match match = mMatchList.get(mLoadingGroup);
				Parser.ParsedResult value = Parser.parseMatchResult(json,
						errorCode, match);
				if (value.isSuccess()) {
					if (match.hasResult()) {
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getActivity(), R.string.no_result,
								Toast.LENGTH_SHORT).show();
						// collapseGroup fires onGroupCollapse, which sees this group as loading
						// and resets mLoadingGroup; the line below resets it on every path anyway.
						mList.collapseGroup(mLoadingGroup);
					}
				} else {
					Toast.makeText(getActivity(), R.string.load_failed,
							Toast.LENGTH_SHORT).show();
					mList.collapseGroup(mLoadingGroup);
				}
				mLoadingGroup = -1;

			}

			// Runs for any finished command, clearing the helper reference.
			setLoading(false);
		}
	}

	protected void loadEPG() {
		ArrayList<Match> listData = App.instance().getArrangedMatchList();
		// The fragment keeps App's list itself, so the click handlers and the adapter index the
		// same entries.
		mMatchList = listData;
		setMatchList(listData);
		updateListPos();
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	protected void setLoading(boolean loading) {
		mIsLoading = loading;
		if (!loading) {
			mHttpHelper = null;
		}
	}

	protected void setMatchList(ArrayList<Match> list) {
		FragmentActivity activity = getActivity();
		// With no activity attached no adapter is built, and the list keeps its previous adapter.
		if (activity != null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			mAdapter = new ArrangedMatchListAdapter(inflater, list,
					getActivity());
			mList.setAdapter(mAdapter);
		}
	}

	private void updateListPos() {
		// Uses the device's local hour in 0–23, such as 14 at 2:30 pm.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		scrollEPGTo(hour);
	}

	private void scrollEPGTo(int hour) {
	}

	@Override
	public void onResume() {
		updateListPos();
		super.onResume();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Collapsing any other group leaves a running request alone.
		if (mLoadingGroup == groupPosition) {
			cancelLoading();
			mLoadingGroup = -1;
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		Match match = mMatchList.get(groupPosition);
		// Expanding group 3 while group 1 loads cancels group 1 and loads 3; re-expanding the
		// loading group or a match that already has data starts nothing.
		if (match.getRankList() == null && match.getResult() == null
				&& mLoadingGroup != groupPosition) {// no official result
			if (mLoadingGroup >= 0) {
				cancelLoading();
			}
			mLoadingGroup = groupPosition;
			loadMatchResult(match);
		}
	}

	private void cancelLoading() {
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
	}

	private void loadMatchResult(Match match) {
		final String cmd = "getresult";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String id = match.getId();
		// The URL is built from the command name and the match id.
		String url = Protocol.genGetApiUrl(cmd, id, null);
		mHttpHelper.request(url);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Match match = mMatchList.get(groupPosition);
		ArrayList<MatchRank> list = match.getRankList();
		// Tapping a row of a match with ranks collapses its group; returning false leaves the
		// click unconsumed.
		if (list != null && list.size() > 0) {
			mList.collapseGroup(groupPosition);
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// A match that has not started (expired 1) consumes the click, so only finished and live
		// matches expand.
		return mMatchList.get(groupPosition).getExpired() == 1;
	}
}

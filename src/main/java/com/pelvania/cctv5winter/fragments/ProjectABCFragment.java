/*
 * Fetches the match list for one date with the "getepg" command and shows it in a pull-to-refresh
 * list through ABCListAdapter. onActivityCreated turns the loading indicators on and calls
 * loadEPG. The reply reaches onHttpFinished, which parses it into a new list, passes that to
 * mergeList and then turns loading off. mergeList swaps the adapter only when the first match
 * differs from the one already shown. The single mHttpHelper field holds the current request so
 * that onDestroyView can cancel it.
 */
package com.pelvania.cctv5winter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.ABCListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Match;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

/**
 * Lists matches for the "date" argument as loaded by the "getepg" command, on
 * creation and again on each tap of the reload view.
 */
public class ProjectABCFragment extends Fragment implements AdapterView.OnItemClickListener, HttpHelper.HttpListener {
	private static final String TAG = "ProjectABC";
	
	protected String mDate;
	private boolean mIsLoading;
	private View mViewLoading;
	private View mViewReload;
	
	protected PullToRefreshListView mList;
	protected ArrayList<Match> mMatchList = new ArrayList<Match>();
	private ABCListAdapter mAdapter;
	
	protected HttpHelper mHttpHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The date is read before inflation, and loadEPG later passes it to Protocol.genGetEPG.
		mDate = getArguments().getString("date");
		View view = inflater.inflate(R.layout.fragment_project_abc, null);
        
		mViewLoading = view.findViewById(R.id.loading);
		mViewReload = view.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Connectivity.isConnected(getActivity())) {
					showReload(false);
					loadEPG();
				} else {
					Utils.notifyNoNetwork(getActivity());
				}
			}
		});

		mList = (PullToRefreshListView) view.findViewById(R.id.list);

		Utils.testView(view, ProjectABCDetailFragment.class);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		UT.Ext.commitEvent(123, TAG);
		// setLoading(true) shows both this fragment's and the activity's loading indicators while
		// the first list loads.
		setLoading(true);
		showReload(false);
		loadEPG();
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onDestroyView() {
		App.instance().cancelScheduleLoader();
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
		super.onDestroyView();
	}
	
	private void showReload(boolean flag) {
		mViewReload.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onHttpFinished(String cmd, String content, int code) {
		if (!mHttpHelper.isCancelled()) {
			// cmd is matched by identity with the "getepg" literal from loadEPG.
			if (cmd == "getepg") {
				ArrayList<Match> list = new ArrayList<Match>();
				// No category is passed to the parser for this list.
				Parser.ParsedResult value = Parser.parseMatchList(content, code, list, null);
				if (value.isSuccess()) {
					mergeList(list);
				} else {
					// On a parse failure the current list stays on screen and the reload view is
					// offered.
					showReload(true);
				}
			}
			setLoading(false);
		}
	}

	protected void loadEPG() {
		String cmd = "getepg";
		// There is no isLoading guard here: each call creates a new helper and overwrites
		// mHttpHelper, so onHttpFinished and onDestroyView act on the latest request.
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String url = Protocol.genGetEPG(mDate);
		mHttpHelper.request(url);
	}
	
	protected boolean isLoading() {
		return mIsLoading;
	}
	
	protected void setLoading(boolean loading) {
		mIsLoading = loading;
		if (!mIsLoading) {
			// Releasing the helper after a reply leaves a later onDestroyView with nothing to
			// cancel.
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
		// With no activity attached the list is left as it is, since no inflater can be obtained.
		if (activity != null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A new adapter is built for every accepted list instead of updating the old one.
			mAdapter = new ABCListAdapter(inflater, list);
			mList.setAdapter(mAdapter);
		}
	}

	protected void mergeList(ArrayList<Match> list) {
		boolean changed = true;
		// The list counts as unchanged only when both lists are non-empty and their first matches
		// are equal. For example, old [A, B] and new [A, C] keeps the old list, while an empty old
		// list or an empty new list always causes a replacement.
		if (mMatchList.size() > 0 && !list.isEmpty() && list.get(0).equals(mMatchList.get(0))) {
			changed = false;
		}
		if (changed) {
			mMatchList = list;
			setMatchList(mMatchList);
		}
	}
	
	public interface MatchLoaderListener {
		void onMatchListLoaded(ArrayList<Match> list);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items are read through the inner ListView's adapter, whose positions are the ones this
		// listener receives.
		Adapter adapter = mList.getRefreshableView().getAdapter();
		Match m = (Match) adapter.getItem(position);
		showMatch(m);
	}
	
	private void showMatch(Match m) {
	}

}

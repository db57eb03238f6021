/*
 * Shows a medal ranking list fetched with the "getmedals" API command, with pull-to-refresh and a
 * tap-to-reload panel. onActivityCreated wires the listeners and starts a request through
 * loadListData. HttpHelper then calls onHttpFinished, which parses the JSON into MedalRank rows,
 * rebuilds the adapter through mergeList and setRankList, and loads a background image from the
 * parse result. mIsLoading and mHttpHelper are shared state. setLoading(false) drops the helper
 * and ends the refresh animation, and onRefresh starts a new request only when none is in flight.
 * onDestroyView cancels the pending request.
 */
package com.pelvania.cctv5winter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.RankListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.MedalRank;
import com.pelvania.cctv5winter.model.Schedule;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

public class RankListFragment extends BaseFragment implements HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener<ListView> , AdapterView.OnItemClickListener {
	/**
	 * Tag sent with the analytics event when the fragment's activity is created.
	 */
	private static final String TAG = "RankList";

	/**
	 * onRefresh passes DEFAULT_PAGE and PAGE_SIZE, but loadFromServer does not read its arguments,
	 * so every request fetches the same unpaged list.
	 */
	protected static final int DEFAULT_PAGE = 1;
	protected static final int PAGE_SIZE = 20;

	protected PullToRefreshListView mList;
	private View mViewLoading;
	private View mViewReload;
	private boolean mIsLoading;
	private ImageView mImageBg;

	private RankListAdapter mAdapter;

	protected HttpHelper mHttpHelper;

	protected int mPage = DEFAULT_PAGE;
	protected int mTotal = 0;
	protected ArrayList<Schedule> mAllScheduleList = new ArrayList<Schedule>();
	protected ArrayList<Schedule> mScheduleList = new ArrayList<Schedule>();

	protected boolean mPullingDown = true;

	public static RankListFragment newInstance() {
		RankListFragment fragment = new RankListFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int layout = R.layout.fragment_rank_list;
		View rootView = inflater.inflate(layout, null);
		mImageBg = (ImageView) rootView.findViewById(R.id.image);
		mList = (PullToRefreshListView) rootView.findViewById(R.id.list);
		// Replaces the pull-to-refresh header's spinner with the app's snow progress drawable.
		mList.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.snow_progress));
		mViewLoading = rootView.findViewById(R.id.loading);
		mViewReload = rootView.findViewById(R.id.reload_layout);
		// A tap retries only when a network is connected: it hides the panel, marks loading and
		// re-requests. Without a network the panel stays visible and the user is told there is no
		// network.
		mViewReload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Connectivity.isConnected(getActivity())) {
					showReload(false);
					setLoading(true);
					loadFromServer(0, 0);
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
		mList.setOnRefreshListener(this);
		mList.setOnItemClickListener(this);
		// The first fetch runs without this fragment's loading view, because loadListData sets the
		// flag directly instead of calling setLoading.
		showLoading(false);
		showReload(false);
		loadListData();
	}
	
	private void showBg(String url) {
	    // The background image is cached on disk only, not in memory.
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheInMemory(false)
	        .cacheOnDisc(true)
	        .build();
		ImageLoader.getInstance().displayImage(url, mImageBg, options);
	}
	
	public void showLoading(boolean loading) {
		mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	private void showReload(boolean reload) {
		mViewReload.setVisibility(reload ? View.VISIBLE : View.INVISIBLE);
	}


	protected void loadListData() {
		// Setting the field directly blocks pull-to-refresh during the first fetch without showing
		// any loading indicator. onHttpFinished clears it through setLoading(false).
		mIsLoading = true;
		loadFromServer(0, 0);
	}

	protected void loadFromServer(int page, int pageSize) {
		final String cmd = "getmedals";
		// A new helper replaces the old one on each call, so the cancel check in onHttpFinished
		// and the cancel in onDestroyView apply only to the latest request.
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		final String url = Protocol.genGetApiUrl(cmd, null, null);
		mHttpHelper.request(url);
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * Turning loading off also drops the helper reference and stops the pull-to-refresh animation.
	 * Both this fragment's indicator and MainActivity's are switched, but only while the fragment
	 * is attached to an activity.
	 */
	protected void setLoading(boolean loading) {
		mIsLoading = loading;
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
	
	/**
	 * Builds a fresh adapter over the given rows on every call rather than updating the old one.
	 * Nothing happens when the fragment is detached.
	 */
	protected void setRankList(ArrayList<MedalRank> result) {
		FragmentActivity activity = getActivity();
		if(activity != null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mAdapter = new RankListAdapter(inflater, result);
			mList.setAdapter(mAdapter);
			mList.setVisibility(View.VISIBLE);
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
		// A response that arrives after cancellation is ignored entirely, including the
		// setLoading(false) below.
		if(!mHttpHelper.isCancelled()) {
		    if(cmd == "getmedals") {
    			final ArrayList<MedalRank> result = new ArrayList<MedalRank>();
    			final Parser.ParsedResult value = Parser.parseMedalRankList(json, errCode, result);
    			// In non-release builds this may fill result and change value.code before the
    			// success check.
    			testData(value, result);
    			if(value.isSuccess()) {
    				mergeList(result);
    				// The parse result's value string is used as the background image URL.
    				showBg(value.value);
    			} else {
    				String message = value.getErrorMessage();
    				// On failure the error text goes into the list's refresh header and the reload
    				// panel is shown.
    				Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, message);
    				showReload(true);
    			}
		    }
			setLoading(false);
		}
	}
	
	/**
	 * Applies only when App.RELEASE is false and the parse failed or returned no rows. It sets the
	 * code to HTTP_OK and appends ten ranks numbered 1 to 10. Each has random gold, silver and
	 * bronze counts from 0 to 99, and the total is their sum, e.g. 12 + 40 + 7 gives 59.
	 */
	private void testData(Parser.ParsedResult value, ArrayList<MedalRank> result) {
		if(!App.RELEASE) {
			if (!value.isSuccess() || result.size() == 0) {
				value.code = HttpURLConnection.HTTP_OK;
				for (int i = 0; i < 10; i++) {
					MedalRank m = new MedalRank();
					m.setRank(i + 1);
					m.setCountry("国家");
					m.setGold((int)(Math.random() * 100));
					m.setSilver((int)(Math.random() * 100));
					m.setBronze((int)(Math.random() * 100));
					m.setTotal(m.getGold() + m.getSilver() + m.getBronze());
					result.add(m);
				}
			}
		}
	}
	
	protected void mergeList(ArrayList<MedalRank> result) {
		// The flag is constant true, so each successful response replaces the shown list.
		final boolean refreshUI = true;
		if(refreshUI) {
			setRankList(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// If a request is already running, the pull gesture is closed by posting onRefreshComplete
		// to the list. It then runs after this callback returns instead of inside it.
		if(!isLoading()) {
			setLoading(true);
			loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
		} else {
			mList.post(new Runnable() {
				@Override
				public void run() {
					mList.onRefreshComplete();
				}
			});
		}
	}


	public interface ScheduleListener {
		void onScheduleClick(Schedule schedule);
		void onScheduleLoaded(ArrayList<Schedule> list);
	}
	

}

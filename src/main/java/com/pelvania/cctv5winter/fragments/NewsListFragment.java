/*
 * Shows a paged news list in a pull-to-refresh ListView, either as a plain list or grouped by day,
 * with a date header marked on the first item of each day. Pulling down or tapping reload requests
 * page 1 and replaces the list; pulling up requests the next page, which onHttpFinished appends
 * through mergeList, while mPage and mTotal from the response decide whether more pages exist.
 * mIsLoading stops requests from overlapping, and setLoading also passes the loading state to the
 * activity. The scroll position is kept in mState across item clicks, state saves and resumes.
 * openNews sends a tapped item, according to its type, to a player, a detail fragment, an album,
 * the browser or a menu action.
 */
package com.pelvania.cctv5winter.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvania.cctv5winter.AlbumActivity;
import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.NewsListAdapter;
import com.pelvania.cctv5winter.adapter.NewsListDayAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.User;
import com.pelvania.cctv5winter.player.PlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.fenvedor.library.debug.DEBUG;
import org.fenvedor.library.net.Connectivity;

public class NewsListFragment extends BaseFragment implements HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener2<ListView>,
    AdapterView.OnItemClickListener {
	private static final String TAG = "NewsList";
	private static final String LIST_STATE = "listState";
    protected static final int DEFAULT_PAGE = 1;
    protected static final int PAGE_SIZE = 20;

    protected PullToRefreshListView mList;
	/**
	 * The next page to request; after each successful response it becomes the response's page plus
	 * one.
	 */
	protected int mPage = DEFAULT_PAGE;
	/**
	 * Compared with mPage before a pull-up. For example, after page 2 of total 3, mPage is 3, and
	 * 3 <= 3 allows another request. After page 3, mPage is 4, and 4 > 3 stops paging.
	 */
	protected int mTotal = 0;
	protected ArrayList<News> mNewsList = new ArrayList<News>(); 
	protected HttpHelper mHttpHelper;
	/**
	 * True when the pending response should replace the list, false when it should be appended.
	 */
	protected boolean mPullingDown = true;

	private String mCmd;
	private NewsListAdapter mAdapter;
	private NewsListDayAdapter mDayAdapter;
    /**
     * Saved scroll state of the inner ListView, waiting to be applied by loadListData or onResume.
     */
    private Parcelable mState;
	private boolean mIsLoading;
	private View mViewLoading, mViewReload;

	public static final int VIEW_LIST = 0;
	public static final int VIEW_BY_DAY = 1;
	private int mViewType = VIEW_BY_DAY;
	
	public static NewsListFragment newInstance(String cmd) {
		NewsListFragment f = new NewsListFragment();
		// Only the speakers command gets the plain list; every other command is grouped by day.
		if (cmd == "getspeakers") {
			f.mViewType = VIEW_LIST;
		}
		f.mCmd = cmd;
		// Both are kept in the arguments too, so a fragment the system recreates gets them back.
		Bundle args = new Bundle();
		args.putString("cmd", cmd);
		args.putInt("view", f.mViewType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values are read back from the arguments, so a fragment the system recreates behaves
		// the same as the original.
		mCmd = getArguments().getString("cmd");
		mViewType = getArguments().getInt("view");
	}
	
	private boolean isViewByDay() {
		return mViewType == VIEW_BY_DAY;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_news_list;
		View v = inflater.inflate(layout, null);
		mList = (PullToRefreshListView) v.findViewById(R.id.list);
		if (isViewByDay()) {
			// 隐藏列表的分割线
			mList.getRefreshableView().setDividerHeight(0);
			// A fully transparent selector removes the tap highlight in the grouped layout.
			mList.getRefreshableView().setSelector(new ColorDrawable(0x00000000));
		}
		mViewLoading = v.findViewById(R.id.loading);
		mViewReload = v.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Connectivity.isConnected(getActivity())) {
					showReload(false);
					// Marking the load as a pull-down makes the response replace the list rather
					// than append to it.
					mPullingDown = true;
					setLoading(true);
					loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
				} else {
					Utils.notifyNoNetwork(getActivity());
				}
            }
		});

		Utils.testView(v, NewsDetailFragment.class);
		return v;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		UT.Ext.commitEvent(123, TAG);
		
        // BOTH allows pull-down (refresh) and pull-up (next page) on the same list.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
    
        mList.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.snow_progress));
        
        showLoading(true);
        showReload(false);
        loadListData();
    }
    
	public void showLoading(boolean show) {
		mViewLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void showReload(boolean show) {
		mViewReload.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	protected void loadListData() {
		// mNewsList lives on the fragment, so when only the view is recreated the items are bound
		// again without a request, and any saved scroll state is applied once.
		if (mNewsList.size() > 0) {
			setListData(mNewsList);
            if(mState != null) {
                mList.getRefreshableView().onRestoreInstanceState(mState);
                mState = null;
            }
			setLoading(false);
		} else {
			// The flag is set directly because onActivityCreated has already shown the loading
			// panel; mPullingDown still holds its value, true by default, so the first page
			// replaces the list.
			mIsLoading = true;
			loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
		}
	}

	protected void loadFromServer(int page, int pageSize) {
		String cmd = mCmd;
		// The newest helper is the one onDestroyView cancels and onHttpFinished checks.
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String url = Protocol.genPageUrl(cmd, page, pageSize);
		mHttpHelper.request(url);
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	protected void setLoading(boolean isLoading) {
		mIsLoading = isLoading;
		if (isLoading == false) {
			mHttpHelper = null;
			// Ending a load also stops the pull-to-refresh animation.
			mList.onRefreshComplete();
		}
		showLoading(isLoading);
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.showLoading(isLoading);
		}
	}

	protected void setListData(ArrayList<News> list) {
		final FragmentActivity activity = getActivity();
		// Skipped when the fragment is detached. The adapter is built over the list object it is
		// given, which is why mergeList can append to mNewsList in place and then notify the
		// adapter.
		if (activity != null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			if (isViewByDay()) {
				mDayAdapter = new NewsListDayAdapter(inflater, list, mCmd);
				mList.setAdapter(mDayAdapter);
			} else {
				mAdapter = new NewsListAdapter(inflater, list, mCmd);
				mList.setAdapter(mAdapter);
			}
			mList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		App.instance().cancelScheduleLoader();
		// Cancels a pending request.
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
		super.onDestroyView();
	}

    @Override
	public void onHttpFinished(String cmd, String json, int httpCode) {
		// The response of a cancelled request is dropped and the loading state is left as it is.
		if (mHttpHelper.isCancelled()) {
			return;
		}
		ArrayList<News> result = new ArrayList<News>();
		Parser.ParsedResult value = Parser.parseNewsList(json, httpCode, result);
		// Runs before the success check so that test items can be added and the result's code set
		// to HTTP OK outside release builds.
		testData(value, result);
		if (value.isSuccess()) {
			mPage = value.page + 1;
			mTotal = value.total;
			DEBUG.i(TAG, "page: " + value.page + " total:" + value.total);
			mergeList(result);
			// Passing null clears any message left in the refresh views; a failure instead shows
			// the error there and brings up the reload panel.
			Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, null);
		} else {
			String message = value.getErrorMessage();
			Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, message);
			showReload(true);
		}
		setLoading(false);
	}

	/**
	 * 加入测试数据
	 * @param result
	 */
	protected void testData(Parser.ParsedResult value, ArrayList<News> result) {
		if (App.RELEASE) {
			return;
		}
		// Only for the news-list command: three items with ids and types 0, 1 and 2, all dated
		// now, are each inserted at index 0, so they end up first in reverse order, type 2 at the
		// top.
		if (mCmd.equals("getnewslist")) {
			String[] testMsg = {"测试视频类型", "测试图文类型", "测试图集类型"};
			Calendar calendar = Calendar.getInstance();
			String date = Utils.YMD_HMS.format(calendar.getTime());
			for (int i = 0; i < testMsg.length; i++) {
				News news = new News();
				news.setId("" + i);
				news.setDate(date);
				news.setType(i);
				news.setTitle(testMsg[i]);
				result.add(0, news);
			}
			value.code = HttpURLConnection.HTTP_OK;
		}
	}

    protected void mergeList(ArrayList<News> result) {
        // A pull-down replaces the whole list with the new page.
        if (mPullingDown) {
            mNewsList = filterList(result);
        	setListData(mNewsList);
        } else {
        	// The append path changes mNewsList in place. The old day marks are cleared first
        	// because filterList marks the combined list again from its start, so a day split
        	// across two pages keeps a single header.
        	ArrayList<News> list = mNewsList;
        	list = clearShowDay(list);
        	list.addAll(result);
        	list = filterList(list);

        	// Whichever adapter exists is told to refresh; in by-day mode only mDayAdapter is ever
        	// created.
        	if (mDayAdapter != null) {
        		mDayAdapter.notifyDataSetChanged();
        	} else if (mAdapter != null) {
	            mAdapter.notifyDataSetChanged();
	        }
        }
    }
    
    /** 去除天标记 */
	private ArrayList<News> clearShowDay(ArrayList<News> list) {
		// The plain list carries no day marks.
		if (!isViewByDay()) {
			return list;
		}
		for (int i = 0; i < list.size(); i++) {
			News item = list.get(i);
			item.clearShowDay();
		}
		
		return list;
	}
	
	private ArrayList<News> filterList(ArrayList<News> list) {
		if (!isViewByDay()) {
			return list;
		}
		// Starting from zeros makes the first item differ from the previous date, so it always
		// gets a header.
		int year = 0, month = 0, day = 0;
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < list.size(); i++) {
			News item = list.get(i);
			calendar.setTimeInMillis(item.getDate());
			int nday = calendar.get(Calendar.DATE);
			int nmonth = calendar.get(Calendar.MONTH);
			int nyear = calendar.get(Calendar.YEAR);
			
			// Only a change of date from the previous item marks a header, so items must arrive
			// grouped by date. For example, dates 5, 5, 4 put headers on the first and third
			// items. Calendar months count from 0, hence month + 1.
			if (year != nyear || month != nmonth || nday != day) {
				year = nyear;
	    		month = nmonth;
	    		day = nday;
	    		item.showDay(year, month + 1, day);
	    	}
		}
		
		return list;
	}
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    	// While a request is pending the pull waits for it, so a pending pull-up still appends.
    	if(!isLoading()) {
    	    mPullingDown = true;
    	    setLoading(true);
            loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
    	}
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    	// While a request is pending the pull waits for it, as a pull-down does.
    	if (mPage <= mTotal) {
    		if (!isLoading()) {
    			mPullingDown = false;
    			setLoading(true);
    			loadFromServer(mPage, PAGE_SIZE);
    		}
    	} else {
    		// When no pages remain, the refresh is ended from a posted task, which runs after this
    		// callback returns.
    		mList.post(new Runnable() {
    			@Override
    			public void run() {
    				mList.onRefreshComplete();
    			}
    		});
    	}
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    	super.onViewStateRestored(savedInstanceState);
    	if (savedInstanceState != null) {
    		// Applied later by loadListData or onResume, after the list has been refilled.
    		mState = savedInstanceState.getParcelable(LIST_STATE);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is also kept in mState so it is available inside this instance as well as in
        // the bundle.
        mState = mList.getRefreshableView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, mState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore the list position
        if (mState!=null) {
            mList.getRefreshableView().onRestoreInstanceState(mState);
        }
        // Cleared after use so that a later resume does not jump back to an old position.
        mState = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	ListView lv = mList.getRefreshableView();
    	// The position is the inner ListView's own, so the item is looked up through that list's
    	// adapter rather than through mDayAdapter or mAdapter.
    	News news = (News)lv.getAdapter().getItem(position);
        // Saves the scroll position before leaving, so it is restored when the list is shown
        // again.
        mState = lv.onSaveInstanceState();
    	openNews(getActivity(), news);
    }

	public static void openNews(Context context, News news) {
		if (news == null) {
			return;
		}
		// The item is marked as read before dispatch, whatever its type, including types that have
		// no case here.
		news.setReaded(1); // mark as readed
		// Types 0 and 3 both open the player. Any type without a case is only marked as read.
		switch (news.getType()) {
		case 0:
			PlayerActivity.action(context, news); // 视频
			break;
		case 1:
			NewsDetailFragment f = NewsDetailFragment.newInstance(news); // 图文
			MainActivity.addFragment(f);
			break;
		case 2:
			AlbumActivity.action(context, news); // 图集
			break;
		case 3:
			PlayerActivity.action(context, news);
			break;
		case 4:
			Utils.openBrowser(context, news.getUrl()); // 外链
			break;
		case 20: // 每日精彩
			// Type 20 opens the daily-event menu only for a logged-in user; otherwise the login
			// dialog is shown.
			User user = App.instance().getCurrentUser();
			if (user != null && user.isLogined()) {
				MainActivity.onUserMenu(R.id.action_dayevent);
			} else {
				MainActivity.instance().showLoginDialog();
			}
			break;
		case 30: // EPG节目快速访问入口 弹节目单详情
			MainActivity.instance().showEPGDetail(news);
			break;
		}
	}
	
	/**
	 * Callbacks for a click on a news item and for a loaded news list.
	 */
	public static interface NewsLoaderListener {
		public void onNewsClick(News item);
		public void onNewsLoaded(ArrayList<News> list);
	}
}

/*
 * Shows a pull-to-refresh list of authors fetched from the server, with one diary attached to each
 * author. onActivityCreated starts the flow. loadListData either reuses authors this instance
 * already holds or calls loadFromServer, whose HttpHelper reports back through onHttpFinished. A
 * successful parse replaces the list and rebuilds the adapter, while a failure shows the reload
 * panel. setLoading switches the spinner, the refresh indicator and the activity's loading state
 * together, and mState carries the list scroll position between save, restore, item clicks and
 * onResume.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.AuthorListAdapter;
import com.pelvania.cctv5winter.adapter.DiaryListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Author;
import com.pelvania.cctv5winter.model.Diary;
import com.pelvania.cctv5winter.model.Schedule;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.fenvedor.library.net.Connectivity;

/**
 * Acts as its own HTTP callback, pull-to-refresh listener, row click listener and diary-button
 * listener, so each of those events lands in a method below.
 */
public class AuthorListFragment extends BaseFragment implements
        HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener, DiaryListAdapter.DiaryListener {
    private static final String TAG = "AuthorListFragment";
    
    /**
     * Bundle key under which the ListView's saved state is stored and read back.
     */
    private static final String LIST_STATE = "listState";
    
    protected PullToRefreshListView mList;

    /**
     * Set by loadFromServer and cleared to null by setLoading(false), so a non-null value means a
     * request was started and not yet finished.
     */
    protected HttpHelper mHttpHelper;

    /**
     * Survives onDestroyView, since only the view is torn down; a non-empty list lets loadListData
     * redraw without a new request.
     */
    protected ArrayList<Author> mListData = new ArrayList<Author>();

    private AuthorListAdapter mAdapter;
    
    /**
     * True from the start of a request until setLoading(false); onRefresh checks it so a second
     * pull does not start an overlapping request.
     */
    private boolean mIsLoading;

    private View mViewLoading;

    private View mViewReload;
    
    /**
     * Pending ListView state, filled when saving instance state or opening an author; it is
     * applied once, in loadListData or onResume, and then cleared.
     */
    private Parcelable mState;
    
    public static AuthorListFragment newInstance() {
        AuthorListFragment fragment = new AuthorListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_author_list, null);
        mList = (PullToRefreshListView) view.findViewById(R.id.list);
        View emptyView = inflater.inflate(R.layout.empty_layout, null);
        mList.setEmptyView(emptyView);
        // Hidden until setListData attaches an adapter, so the empty view does not show while the
        // first load runs.
        mList.setVisibility(View.INVISIBLE);
        
        mViewLoading = view.findViewById(R.id.loading);
        
        mViewReload = view.findViewById(R.id.reload_layout);
        mViewReload.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Retries only when a connection exists; otherwise the user is told there is no
                // network and the reload panel stays visible.
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    setLoading(true);
                    loadFromServer();
                } else {
                    Utils.notifyNoNetwork(getActivity());
                }
            }
        });
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the pull-down gesture is enabled; the author list has no paging.
        mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        mList.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.snow_progress));
        
        // Starts in the loading state. loadListData clears it at once when authors are cached;
        // otherwise onHttpFinished clears it after the response.
        showLoading(true);
        showReload(false);
        loadListData();
        
        MainActivity.instance().setTitle(R.string.action_authors);
    }

    
    public void showLoading(boolean loading) {
        mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }
    
    private void showReload(boolean reload) {
        mViewReload.setVisibility(reload ? View.VISIBLE : View.INVISIBLE);
    }
    
    protected void loadListData() {
        // Cached path: rebuilds the adapter, reapplies the saved scroll position once, then ends
        // the loading state without touching the network.
        if (mListData.size() > 0) {
            setListData(mListData);
            if (mState != null) {
                mList.getRefreshableView().onRestoreInstanceState(mState);
                mState = null;
            }
            setLoading(false);
        } else {
            // The spinner is already visible from onActivityCreated, so only the flag is raised
            // here.
            mIsLoading = true;
            loadFromServer();
        }
    }
    
    protected void loadFromServer() {
        final String cmd = "getauthorlist";
        // The command string given to the helper comes back as cmd in onHttpFinished, which
        // branches on it; this list needs neither id nor type, so both URL parameters are null.
        mHttpHelper = new HttpHelper(cmd, this, null, null);
        String type = null, id = null;
        String url = Protocol.genGetApiUrl(cmd, id, type);
        mHttpHelper.request(url);
    }

    protected boolean isLoading() {
        return mIsLoading;
    }
    
    protected void setLoading(boolean loading) {
        mIsLoading = loading;
        // Finishing a load drops the helper reference and closes the pull-to-refresh indicator;
        // starting one leaves both as they are.
        if (!mIsLoading) {
            mHttpHelper = null;
            mList.onRefreshComplete();
        }
        
        showLoading(loading);
        // The activity can be gone if a response arrives after detach, hence the null check.
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            mainActivity.showLoading(loading);
        }
    }
    
    protected void setListData(ArrayList<Author> listData) {
        // Skipped when detached, because the adapter is built with the activity.
        if (getActivity() != null) {
            mAdapter = new AuthorListAdapter(getActivity(), listData, this);
            mList.setAdapter(mAdapter);
            mList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the app-wide schedule loader and any request still in flight, so a late response
        // fails the isCancelled check in onHttpFinished.
        App.instance().cancelScheduleLoader();
        if (mHttpHelper != null) {
            mHttpHelper.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onHttpFinished(String cmd, String jsonString, int httpCode) {
        // A cancelled request's response is dropped entirely, including the final
        // setLoading(false).
        if (!mHttpHelper.isCancelled()) {
            if (cmd == "getauthorlist") {
                ArrayList<Author> result= new ArrayList<Author>();
                Parser.ParsedResult parsedResult = Parser.parseAuthorList(jsonString, httpCode, result);
                // May fill a failed result with sample data before the success check; see
                // testData.
                testData(parsedResult, result);
                if (parsedResult.isSuccess()) {
                    // On success the new list replaces the old one, and passing null clears the
                    // refresh header message.
                    mergeList(result);
                    Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, null);
                } else {
                    String message = parsedResult.getErrorMessage();
                    Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, message);
                    // On failure the error text goes into the refresh header and the reload panel
                    // appears; the current list is left unchanged.
                    showReload(true);
                }
                
            } else if (cmd == "postlove") {
                Parser.ParsedResult parsedResult = Parser.parseCode(jsonString, httpCode);
                parsedResult.isSuccess();
            }
            // Reached for either command, so the spinner and refresh indicator close after both
            // success and failure.
            setLoading(false);
        }
    }
    
    private void testData(Parser.ParsedResult parsedResult, ArrayList<Author> result) {
    	// Only non-release builds with a failed parse get sample data; release builds and
    	// successful parses return untouched.
    	if (App.RELEASE || parsedResult.isSuccess()) {
    		return;
    	}
    	
        Calendar c = Calendar.getInstance();
        // Adds eight authors. Each diary date steps forward from now by a random 0 to 119 minutes,
        // so dates rise down the list, and the comment and love counts are random too.
        for (int i = 0; i < 8; i++) {
        	Author author = new Author();
        	author.setName("\u5f20\u4e09\u6893");
        	author.setDesc("特约评论员");
        	Diary diary = new Diary();
        	diary.setContent("宣传片拍了一天，腿走丢了");
        	c.add(Calendar.MINUTE, (int)(Math.random() * 120));
        	diary.setDate(c.getTimeInMillis());
        	diary.setImages(new String[] {""});
            
            diary.setCommentNum((int)(Math.random() * 100000));
            diary.setLoveNum((int)(Math.random() * 1000000));
            author.setDiary(diary);
            result.add(author);
        }
        // Overwrites the parsed status code with HTTP 200 for the sample list.
        parsedResult.code = HttpURLConnection.HTTP_OK;
    }

    protected void mergeList(ArrayList<Author> result) {
        // The whole list is replaced rather than merged; the flag is always true here.
        boolean refreshUI = true;
        if (refreshUI) {
            mListData = result;
            setListData(mListData);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignores pulls while a load runs; the indicator then stays open until that load's
        // setLoading(false) closes it.
        if (!isLoading()) {
            setLoading(true);
            loadFromServer();
        }
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored state is applied later, in loadListData or onResume.
        if (savedInstanceState != null) {
            mState = savedInstanceState.getParcelable(LIST_STATE);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also kept in mState, so a state saved while the fragment stays alive is reapplied on the
        // next onResume.
        mState = mList.getRefreshableView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, mState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies any pending scroll position, then clears it so it is used at most once.
        if (mState != null) {
            mList.getRefreshableView().onRestoreInstanceState(mState);
        }
        mState = null;
        // Records an event under this fragment's TAG on every resume.
        UT.Ext.commitEvent(123, TAG);
    }

    public interface ScheduleListener {
        void onScheduleLoaded(ArrayList<Schedule> schedule);

        void onScheduleClick(Schedule schedule);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        ListView list = mList.getRefreshableView();
        // Reads the row from the inner ListView's adapter, matching the position that list
        // reports.
        Author item = (Author)list.getAdapter().getItem(position);
        // Saves the scroll position before opening the author's diary list, so coming back can
        // restore where the user was.
        mState = list.onSaveInstanceState();
        DiaryListFragment fragment = DiaryListFragment.newInstance(item);
        MainActivity.addFragment(fragment);
    }

    @Override
    public void onDiaryClick(View view, Diary diary) {
        // Dispatches on which button inside a diary row was tapped: love shows a short toast,
        // comment opens that diary's comment list, and other view ids are ignored.
        switch (view.getId()) {
        case R.id.btn_love:
        	Toast.makeText(getActivity(), R.string.great, Toast.LENGTH_SHORT).show();
            break;
            
        case R.id.btn_comment:
        	CommentListFragment fragment = CommentListFragment.newInstance(diary);
        	MainActivity.addFragment(fragment);
            break;
        }
    }

}

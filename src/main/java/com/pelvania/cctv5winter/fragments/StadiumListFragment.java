/*
 * Shows the stadium list in a pull-to-refresh list view and opens a StadiumDetailFragment for the
 * tapped row. Data is fetched once and cached in mListData, which outlives the view. When the view
 * is recreated, for example on coming back from a detail screen, the cache is rebound without
 * going to the network. The list's scroll position is held in mState, which is captured on save or
 * on item click and applied once, either in loadListData or in onResume, then cleared. Requests go
 * through HttpHelper, and onHttpFinished parses the reply, can add placeholder rows in debug mode,
 * replaces the list and ends the loading state. The loading state consists of mIsLoading,
 * mHttpHelper and the loading views.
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
import com.pelvania.cctv5winter.adapter.StadiumListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Stadium;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

public class StadiumListFragment extends BaseFragment
        implements HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener {
    private static final String TAG = "StadiumList";

    /**
     * Bundle key for the inner ListView's saved scroll state.
     */
    private static final String LIST_STATE = "listState";

    /**
     * Fragment field, so it survives onDestroyView and onCreateView. A non-empty list means the
     * view can be rebuilt from memory.
     */
    protected ArrayList<Stadium> mListData = new ArrayList<Stadium>();
    protected PullToRefreshListView mList;
    private StadiumListAdapter mAdapter;

    private View mViewLoading;
    private View mViewReload;
    /**
     * Pending scroll state, to be applied once. Each path that applies it sets it back to null, so
     * it cannot be applied a second time.
     */
    private Parcelable mState;

    private boolean mIsLoading;

    public static StadiumListFragment newInstance() {
        StadiumListFragment fragment = new StadiumListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_news_list;
        View view = inflater.inflate(layout, null);

        mList = (PullToRefreshListView)view.findViewById(R.id.list);
        // The empty-layout view is shown when the adapter has no rows. The list itself stays
        // invisible until setListData binds an adapter.
        View newEmptyView = inflater.inflate(R.layout.empty_layout, null);
        mList.setEmptyView(newEmptyView);
        mList.setVisibility(View.INVISIBLE);

        mViewLoading = view.findViewById(R.id.loading);
        mViewReload = view.findViewById(R.id.reload_layout);
        mViewReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    // Marks loading before fetching so that pull-to-refresh is locked out until
                    // onHttpFinished.
                    setLoading(true);
                    loadFromServer();
                    return;
                }

                Utils.notifyNoNetwork(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ut
        UT.Ext.commitEvent(123, TAG);

        mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        // Replaces the default pull-to-refresh spinner with the snow progress drawable.
        mList.getLoadingLayoutProxy().setLoadingDrawable(
                getResources().getDrawable(R.drawable.snow_progress));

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
        // A cached list is rebound at once and the saved scroll position is reapplied. Then
        // setLoading(false) hides the spinner that onActivityCreated turned on.
        if (mListData.size() > 0) {
            setListData(mListData);
            if (mState != null) {
                mList.getRefreshableView().onRestoreInstanceState(mState);
                mState = null;
            }
            setLoading(false);
        } else {
            // Sets only the flag, not setLoading(true): the loading view is already showing, and
            // the flag keeps onRefresh from sending a duplicate request.
            mIsLoading = true;
            loadFromServer();
        }
    }

    protected void loadFromServer() {
        String act = "getstadiumlist";
        mHttpHelper = new HttpHelper(act, this, null, null);

        String channelId = null;
        String resourceId = null;
        // A list request carries neither a resource id nor a channel id.
        String url = Protocol.genGetApiUrl(act, resourceId, channelId);
        mHttpHelper.request(url);
    }

    protected HttpHelper mHttpHelper;

    protected boolean isLoading() {
        return mIsLoading;
    }

    protected void setLoading(boolean loading) {
        mIsLoading = loading;
        if (!loading) {
            mHttpHelper = null;
            // Ends the pull-to-refresh animation whether the load was a pull, a first load or a
            // reload.
            mList.onRefreshComplete();
        }

        showLoading(loading);

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.showLoading(loading);
        }
    }

    /**
     * Builds a new adapter on each call. When the fragment is detached nothing is bound, and the
     * list stays as it was.
     */
    protected void setListData(ArrayList<Stadium> listData) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater)activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAdapter = new StadiumListAdapter(inflater, listData);
            mList.setAdapter(mAdapter);
            mList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        App.instance().cancelScheduleLoader();
        if (mHttpHelper != null)
            mHttpHelper.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onHttpFinished(String function, String content, int statusCode) {
        // A cancelled request returns without clearing the loading state.
        if (mHttpHelper.isCancelled()) {
        } else {
            {
                ArrayList<Stadium> listData = new ArrayList<Stadium>();
                Parser.ParsedResult result = Parser.parseStadiumList(content, statusCode, listData);
                // Runs before the success check, so in debug mode placeholders can turn a failed
                // or empty reply into a success.
                testData(result, listData);

                if (result.isSuccess()) {
                    mergeList(listData);
                    // Mode.BOTH gets a null message on success and the parser's error text on
                    // failure. A failure also shows the reload panel, while the old list stays
                    // bound.
                    Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, null);
                } else {
                    String error = result.getErrorMessage();
                    Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, error);

                    showReload(true);
                }
            }

            setLoading(false);
        }
    }

    // in debug mode, fills the list with placeholder stadiums when loading fails or is empty
    private void testData(Parser.ParsedResult result, ArrayList<Stadium> listData) {
        // Runs only while App.RELEASE is false, and only when parsing failed or produced no rows.
        // It sets the result code to HTTP_OK and appends eight stadiums with ids "0" through "7"
        // and fixed names.
        if (!App.RELEASE && (!result.isSuccess() || listData.size() == 0)) {
            result.code = HttpURLConnection.HTTP_OK;

            for (int i = 0; i < 8; i++) {
                Stadium stadium = new Stadium();
                stadium.setId("" + i);
                stadium.setNamecn("名字中文");
                stadium.setNameen("English Name");
                listData.add(stadium);
            }
        }
    }

    protected void mergeList(ArrayList<Stadium> listData) {
        boolean refreshUI = true;
        if (refreshUI)
        {
            // The whole cached list is replaced by the new one rather than merged, and a new
            // adapter is bound to it.
            mListData = listData;
            setListData(mListData);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Guards against a second request while the first load is still running.
        if (!isLoading()) {
            setLoading(true);
            loadFromServer();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Holds the restored scroll state until the list is bound. That happens in
            // loadListData when the data is cached, or in onResume otherwise.
            mState = savedInstanceState.getParcelable(LIST_STATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also stored in mState, so if the view is kept, the next onResume restores this same
        // position.
        mState = mList.getRefreshableView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, mState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mState != null) {
            // If the adapter is not bound yet, for example while waiting for the network,
            // restoring here has no rows to act on.
            mList.getRefreshableView().onRestoreInstanceState(mState);
        }
        // make sure only one time
        mState = null;
    }

    public interface StadiumLoaderListener {
        void onNewsLoaded(ArrayList<News> listData);

        void onNewsClick(News item);
    }

    private StadiumLoaderListener mListener;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = mList.getRefreshableView();
        // The item comes from the inner ListView's own adapter, so the position uses the same
        // indexing as the row that was clicked.
        Stadium item = (Stadium)listView.getAdapter().getItem(position);

        // keep the scrollY
        mState = listView.onSaveInstanceState();

        StadiumDetailFragment fragment = StadiumDetailFragment.newInstance(item);

        MainActivity.addFragment(fragment);
    }
}

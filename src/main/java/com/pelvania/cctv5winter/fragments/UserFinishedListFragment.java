/*
 * Lists the user's completed records in a pull-to-refresh list, loaded page by page through the
 * getcompletion command. The first page loads when the activity is created. Pulling down reloads
 * page 1 and replaces the list; pulling up requests the next page and appends it. Each request
 * goes through HttpHelper with this fragment as the listener. onHttpFinished parses the reply,
 * stores the page and total, merges the records and rebuilds the adapter. mIsLoading keeps
 * requests from overlapping, and setLoading(false) ends each cycle. Tapping a record marks it read
 * on the server and opens either its gift page or the bonus menu.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;
import org.json.JSONObject;

public class UserFinishedListFragment extends BaseFragment implements
        HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    /**
     * One entry of the list, filled from a JSON object. It is Serializable so that it can be put
     * into a Bundle.
     */
    public static class FinishedRecord implements java.io.Serializable {
        public static final int TYPE_GIFT = 1;
        public static final int TYPE_BONUS2 = 2;
        public static final int TYPE_BONUS3 = 3;
        
        String id;
        String content;
        String url;
        String time;
        int type;
        int readed;
        String dcode;
        
        /**
         * optString and optInt give an empty string or 0 for a missing key, so a record still
         * builds when fields are absent.
         */
        public void setValue(JSONObject obj) {
            id = obj.optString("id");
            content = obj.optString("content");
            url = obj.optString("url");
            time = obj.optString("time");
            type = obj.optInt("type");
            readed = obj.optInt("readed");
            dcode = obj.optString("dcode");
        }
        
        public void setReaded() { readed = 1;}
        /**
         * Only exactly 1 counts as read; any other number, including the 0 from a missing key,
         * means unread.
         */
        public boolean isReaded() { return readed == 1; }
        
        public String getDCode() { return dcode; }
    }
    
    private static final String TAG = "UserFinished";

    protected static final int DEFAULT_PAGE = 1;
    /**
     * Page size sent on pulls; the first load and reload taps send 0 instead.
     */
    protected static final int PAGE_SIZE = 20;

    protected PullToRefreshListView mList;

    protected HttpHelper mHttpHelper;
    private ArrayList<FinishedRecord> mListData;

    /**
     * Page number from the latest successful reply, starting at DEFAULT_PAGE; pull-up asks for
     * mPage + 1.
     */
    protected int mPage = DEFAULT_PAGE;
    /**
     * True when the next reply replaces the list, false when it is appended to it.
     */
    protected boolean mPullingDown = true;
    /**
     * Total from the last successful reply, compared with mPage to decide whether pull-up may load
     * more.
     */
    protected int mTotal = 0;
    
    protected ArrayList<FinishedRecord> mScheduleList = new ArrayList<FinishedRecord>();
    
    private FinishedListAdapter mAdapter;
    private LayoutInflater mInflater;
    private View mViewLoading;
    private View mViewReload;
    /**
     * True while a getcompletion request is pending; the pull handlers start no new request while
     * it is set.
     */
    private boolean mIsLoading;


    public static UserFinishedListFragment newInstance() {
        UserFinishedListFragment fragment = new UserFinishedListFragment();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UserFinishedListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_finished_list, null);
        mList = (PullToRefreshListView) view.findViewById(R.id.list);
        mList.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.snow_progress));
        mViewLoading = view.findViewById(R.id.loading);
        mViewReload = view.findViewById(R.id.reload_layout);
        // Retry tap: reloads the current page only when connected. Otherwise it shows the
        // no-network notice and leaves the reload view visible.
        mViewReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    setLoading(true);
                    loadFromServer(mPage, 0);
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

        UT.Ext.commitEvent(123, TAG);
        // BOTH allows pull-down and pull-up, which reach onPullDownToRefresh and
        // onPullUpToRefresh.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        
        showLoading(false);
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
        // Set directly here; pull-down, pull-up and reload taps set it through setLoading.
        mIsLoading = true;
        loadFromServer(mPage, 0);
    }

    protected void loadFromServer(int page, int pageSize) {
        String cmd = "getcompletion";
        mHttpHelper = new HttpHelper(cmd, this, null, null);
        String url = Protocol.genUserFinished(page, pageSize);
        mHttpHelper.request(url);
    }
    protected boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Starts or ends a load cycle. On false it drops the helper reference and stops the list's
     * refresh indicator. In both cases it toggles this view's and MainActivity's loading
     * indicators, skipping the activity when the fragment is detached.
     */
    protected void setLoading(boolean loading) {
        mIsLoading = loading;
        
        if (!loading) {
            mHttpHelper = null;
            mList.onRefreshComplete();
        }
        showLoading(loading);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showLoading(loading);
        }
    }

    /**
     * Builds a new adapter over mListData on every call instead of notifying the old one. It
     * returns early when detached, because the inflater comes from the activity.
     */
    protected void setFinishedList(  ) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        
        mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mAdapter = new FinishedListAdapter();
        mList.setAdapter(mAdapter);
        mList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Only the list request held in mHttpHelper is canceled; setReaded requests use their own
        // helpers and are not reached here.
        App.instance().cancelScheduleLoader();
        if (mHttpHelper != null) {mHttpHelper.cancel(true);}
        super.onDestroyView();
    }


    @Override
    public void onHttpFinished(String cmd, String json, int code) {
        do {
            // The reply to a canceled request is ignored and the loading state is left unchanged.
            if (mHttpHelper != null && mHttpHelper.isCancelled()) {
                break;
            }
            // Compares by reference; it matches because the same literal is passed to HttpHelper
            // and literals are interned. Responses for other commands such as
            // "changecompletionreaded" skip parsing and leave the list's loading state alone.
            if (cmd == "getcompletion") {
                ArrayList<FinishedRecord> result = new ArrayList<FinishedRecord>();
                Parser.ParsedResult value = Parser.parseFinishedList(json, code, result);
                
                // testData may change both value and result, so it runs before isSuccess is
                // checked.
                testData(value, result);
                
                if (value.isSuccess()) {
                    mPage = value.page;
                    mTotal = value.total;
                    
                    mergeList(result);
                } else {
                    String message = value.getErrorMessage();
                    // Code 420 also shows the message as a toast and calls
                    // MainActivity.userExpired. Every failure puts the message on the refresh view
                    // and shows the reload view.
                    if ( value.code == 420) {
                    	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    	MainActivity.instance().userExpired();
                    }
                    
                    Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, message);
                    showReload(true);
                }
                // Runs for success and failure alike, so the next pull is accepted again.
                setLoading(false);
            }
        } while(false);
    }

    /**
     * Returns at once when App.RELEASE is set. Otherwise a failed or empty reply gets its code set
     * to HTTP 200, and ten sample records with ids id0 to id9 are appended. Their type stays 0, so
     * they render and act as non-gift items.
     */
    private void testData(Parser.ParsedResult value, ArrayList<FinishedRecord> result) {
        if (App.RELEASE) {
            return;
        }
        if (!value.isSuccess() || result.size() == 0) {
            value.code = HttpURLConnection.HTTP_OK;
            for (int i = 0; i < 10; i++) {
                FinishedRecord record = new FinishedRecord();
                record.id = "id" + i;
                record.content = "中奖" + i;
                record.url = "http://www.baidu.com";
                record.time = "2014";
                
                result.add(record);
            }
        }
    }

    /**
     * After a pull-down the reply's list becomes mListData; after a pull-up it is appended.
     * Example: page 2's 20 records follow page 1's 20, giving 40 rows.
     */
    protected void mergeList(ArrayList<FinishedRecord> result) {
        if (this.mPullingDown) {
            mListData = result;
        } else {
            this.mListData.addAll(result);
        }

        setFinishedList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        FinishedRecord record = (FinishedRecord) mList.getRefreshableView().getAdapter().getItem(position);
        
        // An unread record is marked read locally and on the server, and MainActivity's finished
        // count drops by one. An already read record skips this step.
        if (!record.isReaded()) {
            setReaded(record);
            MainActivity.instance().decreaseFinished();
        }
        
        Intent it;
        // TYPE_GIFT records open the gift URL built from dcode through an ACTION_VIEW intent, and
        // any exception there is only printed. Every other type switches to the bonus menu.
        if (record.type == FinishedRecord.TYPE_GIFT) {
            try {
                String url = Protocol.genUserGift(record.getDCode());
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MainActivity.onUserMenu(R.id.action_bonus);
        }
    }

    /**
     * Uses its own HttpHelper rather than mHttpHelper, so the list request stays tracked and
     * cancelable. The reply still reaches onHttpFinished.
     */
    private void setReaded(FinishedRecord record) {
        record.setReaded();
        
        // change to server
        String cmd = "changecompletionreaded";
        HttpHelper httpHelper = new HttpHelper(cmd, this, null, null);
        String id = record.id;
        String url = Protocol.genUserApiUrl(cmd, id, null);
        httpHelper.request(url);
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignored while a load is pending. It always requests DEFAULT_PAGE, and mPullingDown makes
        // the reply replace the list.
        if (!isLoading()) {
            mPullingDown = true;
            setLoading(true);
            loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Finishes the refresh without loading when no further page exists or the current page is
        // below 1. onRefreshComplete is posted because calling it synchronously inside the
        // callback may not stop the indicator. Example: mPage 3 with mTotal 3 stops here.
        if ((mPage + 1) > mTotal || mPage < 1) {
            mList.post(new Runnable() {
                @Override
                public void run() {
                    mList.onRefreshComplete();
                }
            });
        } else if (!isLoading()) {
            // Example: mPage 2 with mTotal 5 requests page 3 and appends it.
            mPullingDown = false;
            setLoading(true);
            loadFromServer(mPage + 1, PAGE_SIZE);
        }
    }
    
    /**
     * Keeps a row's three views in the row's tag, so reused rows skip findViewById.
     */
    public class ItemHolder {
        ImageView img;
        TextView title;
        TextView date;

        public ItemHolder(View view) {
            img = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.desc);
        }

        /**
         * Gift records get the gift icon and all others the try icon. Read titles are dark gray
         * and unread ones black.
         */
        public void setText(FinishedRecord record) {
            if (record.type == FinishedRecord.TYPE_GIFT) {
                img.setImageResource(R.drawable.ic_gift_go);
            } else {
                img.setImageResource(R.drawable.ic_gift_try);
            }
            title.setText(record.content);
            date.setText(record.time);
            
            if (record.isReaded()) {
                title.setTextColor(getResources().getColor(R.color.darkgray));
            } else {
                title.setTextColor(getResources().getColor(R.color.black));
            }
        }

        public TextView getTitle() {
            return title;
        }
    }

    /**
     * Reads mListData on every call instead of keeping its own copy, and uses the position as the
     * item id.
     */
    private class FinishedListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_user_finished, null);
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            FinishedRecord record = mListData.get(position);
            holder.setText(record);

            return convertView;
        }
    }

}

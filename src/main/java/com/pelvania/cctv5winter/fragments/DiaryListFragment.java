/*
 * Shows one author's diary entries in a pull-to-refresh list, where pull-down reloads from the
 * start and pull-up asks for the next page. onActivityCreated calls loadListData, which either
 * rebinds entries kept from an earlier load or creates the adapter and calls loadFromServer.
 * onHttpFinished parses the reply, stores the page counters and the author's background image, and
 * calls mergeList, which replaces or extends mListData and flags the first entry of each day
 * through filterList. The refresh callbacks set mPullingDown and the loading state before each
 * request, because the reply handler reads them. The scroll position is kept in mState on item
 * clicks and saved state, then restored once on resume or rebind.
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
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.DiaryListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Author;
import com.pelvania.cctv5winter.model.Diary;
import com.pelvania.cctv5winter.model.News;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.fenvedor.library.net.Connectivity;

public class DiaryListFragment extends BaseFragment implements
        HttpHelper.HttpListener,
        PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener,
        DiaryListAdapter.DiaryListener {

    /**
     * Callback contract for news clicks and loaded news lists; this class does not implement it.
     */
    public interface NewsLoaderListener {
        public void onNewsClick(News news);
        public void onNewsLoaded(ArrayList<News> list);
    }

    protected static final int PAGE_SIZE = 20;
    protected static final int DEFAULT_PAGE = 1;

    private static final String LIST_STATE = "listState";
    private static final String TAG = "DiaryList";

    protected PullToRefreshListView mList;
    private DiaryListAdapter mAdapter;

    private View mViewLoading;
    private View mViewReload;
    
    private Author mAuthor;

    protected HttpHelper mHttpHelper;
    /**
     * Next page to ask for, set to the reply's page plus one; mTotal holds the reply's total, and
     * pull-up loads more only while mPage <= mTotal.
     */
    protected int mPage = DEFAULT_PAGE;
    protected int mTotal = 0;

    /**
     * Pull-down replaces this with a new list and a new adapter, while pull-up appends to it in
     * place and only notifies the adapter.
     */
    protected ArrayList<Diary> mListData = new ArrayList<Diary>();
    /**
     * Read by mergeList when the reply arrives, so it must be set before loadFromServer.
     */
    protected boolean mPullingDown = true; // true: pull down, false: pull up.
    /**
     * Scroll state waiting to be restored; it is cleared after one use so a later rebind does not
     * jump back.
     */
    private Parcelable mState;
    private String mType = "";

    public static DiaryListFragment newInstance(Author author) {
        DiaryListFragment f = new DiaryListFragment();
        f.mAuthor = author;
        Bundle args = new Bundle();
        args.putSerializable("author", author);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-read from the arguments so a fragment rebuilt by the system still has its author.
        mAuthor = (Author) getArguments().getSerializable("author");
    }

    public String getType() {
        return mType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_diary_list, null);
        mList = (PullToRefreshListView) v.findViewById(R.id.list);
        mList.getRefreshableView().setSelector(android.R.color.transparent);
        mList.getRefreshableView().setDividerHeight(0);

        mViewLoading = v.findViewById(R.id.loading);
        mViewReload = v.findViewById(R.id.reload_layout);
        mViewReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    // A reload counts as a pull-down, so its reply replaces the list instead of
                    // appending to it.
                    mPullingDown = true;
                    setLoading(true);
                    loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
                } else {
                    Utils.notifyNoNetwork(getActivity());
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // BOTH enables both gestures: pull-down to refresh and pull-up to load the next page.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        mList.getLoadingLayoutProxy().setLoadingDrawable(
                getResources().getDrawable(R.drawable.snow_progress));

        MainActivity.instance().setTitle(mAuthor.getName());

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
        // A non-empty list means an earlier load survived while the view was recreated, so the
        // list is rebound without a request and the saved scroll position is applied once.
        if (mListData.size() > 0) {
            setListData(mListData);
            if (mState != null) {
                mList.getRefreshableView().onRestoreInstanceState(mState);
                mState = null;
            }
            setLoading(false);
        } else {
            // An adapter over the still-empty list is attached first; the flag is set directly so
            // pull gestures are ignored until the reply arrives.
            mAdapter = new DiaryListAdapter(getActivity(), mAuthor, mListData, this);
            mList.setAdapter(mAdapter);
            mIsLoading = true;
            loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
        }
    }

    protected void loadFromServer(int page, int pageSize) {
        // Each call replaces the stored helper; callers decide on direction and loading state
        // beforehand.
        mHttpHelper = new HttpHelper("getdiarylist", this, null, null);
        String url = Protocol.genGetApiUrl("getdiarylist",
                mAuthor.getId(), null);
        mHttpHelper.request(url);
    }

    // -- loading
    private boolean mIsLoading;
    
    protected boolean isLoading() {
        return mIsLoading;
    }

    // load setting: mark as loading and show/hide animation if any.
    protected void setLoading(boolean loading) {
        mIsLoading = loading;
        // Dropping the helper and ending the refresh header animation both happen only when
        // loading stops.
        if (!loading) {
            mHttpHelper = null;
            mList.onRefreshComplete();
        }
        showLoading(loading);
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            a.showLoading(loading);
        }
    }

    protected void setListData(ArrayList<Diary> list) {
        FragmentActivity a = getActivity();
        // No adapter is built while detached, since it needs the activity as its context.
        if (a != null) {
            mAdapter = new DiaryListAdapter(a, mAuthor, list, this);
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        App.instance().cancelScheduleLoader();
        // Cancelling lets a late reply return at the top of onHttpFinished.
        if (mHttpHelper != null) mHttpHelper.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onHttpFinished(String cmd, String result, int status) {
        if (mHttpHelper.isCancelled()) return;

        ArrayList<Diary> list = new ArrayList<Diary>();
        Parser.ParsedResult r = Parser.parseDiaryList(result, status, list);
        // May fill the list with generated entries and overwrite the result code before isSuccess
        // is checked.
        testData(r, list);

        PullToRefreshBase.Mode mode = PullToRefreshBase.Mode.BOTH;
        if (r.isSuccess()) {
            // Example: a reply with page 2 and total 3 gives mPage 3, so one more pull-up is
            // allowed; after page 3, mPage 4 exceeds 3 and pull-up only ends the animation.
            mPage = r.page + 1;
            mTotal = r.total;
            // The reply's value becomes the author's background image.
            mAuthor.setImageBg(r.value);
            mergeList(list);
            Utils.setRefreshViewMessage(mList, mode, null);
        } else {
            String msg = r.getErrorMessage();
            // On failure the error text goes to the refresh view, and the reload view is offered
            // as well.
            Utils.setRefreshViewMessage(mList, mode, msg);
            showReload(true);
        }
        setLoading(false);
    }

    protected void testData(Parser.ParsedResult r, ArrayList<Diary> list) {
        // Runs only in non-release builds after a failed parse: it adds 15 entries with ids "0" to
        // "14", each dated 0 to 119 minutes after the one before (starting from now), with random
        // counts from 0 to 9999 and a fixed placeholder text as both title and content, then sets
        // the code to HTTP_OK.
        if (App.RELEASE || r.isSuccess()) return;

        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 15; i++) {
            Diary diary = new Diary();
            diary.setId("" + i);
            c.add(Calendar.MINUTE, (int) (Math.random() * 120));
            diary.setDate(c.getTimeInMillis());
            diary.setCommentNum((int) (Math.random() * 10000));
            diary.setLoveNum((int) (Math.random() * 10000));
            String s = "意大利选手意外摔倒倒倒倒倒倒倒倒倒倒倒倒倒倒倒倒倒倒倒";
            diary.setContent(s);
            diary.setTitle(s);
            list.add(diary);
        }
        r.code = HttpURLConnection.HTTP_OK;
    }

    protected void mergeList(ArrayList<Diary> list) {
        // Pull-down discards the old entries and binds the fresh ones.
        if (mPullingDown) {
            mListData = filterList(list);
            setListData(mListData);
        } else {
            // clear "show-day" flag
            // Old headers are cleared first so filterList can place them again across the joined
            // list without duplicates.
            clearShowDay(mListData);
            mListData.addAll(list);
            mListData = filterList(mListData);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void clearShowDay(ArrayList<Diary> list) {
        for (int i = 0; i < list.size(); i++) {
            Diary diary = list.get(i);
            diary.clearShowDay();
        }
    }

    /**
     * Flags an entry whenever its calendar day differs from the entry before it, in list order,
     * and returns the same list it was given. The prev values start at 0, and Calendar.DATE is
     * never 0, so the first entry is always flagged. Example: 10 Feb 09:00, 10 Feb 08:00, 9 Feb
     * 23:00 flags the first and third. MONTH is zero-based, hence month + 1.
     */
    private ArrayList<Diary> filterList(ArrayList<Diary> list) {
        int prevDay = 0;
        int prevMonth = 0;
        int prevYear = 0;
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < list.size(); i++) {
            Diary diary = list.get(i);
            c.setTimeInMillis(diary.getDate());
            int day = c.get(Calendar.DATE);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            if (prevDay != day || prevMonth != month || prevYear != year) {
                prevDay = day ;
                prevMonth = month;
                prevYear = year;
                diary.showDay(year, month + 1, day);
            }
        }
        return list;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignored while a request is pending, so the refresh cannot overlap a pull-up load.
        if (!isLoading()) {
            mPullingDown = true;
            setLoading(true);
            loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // With no pages left, the pull-up indicator is ended in a posted runnable, so it runs
        // after this callback returns.
        if (mPage <= mTotal) {
            if (!isLoading()) {
                mPullingDown = false;
                setLoading(true);
                loadFromServer(mPage, PAGE_SIZE);
            }
        } else {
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
            mState = savedInstanceState.getParcelable(LIST_STATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current scroll state is kept in mState as well, so a view rebuilt without a saved
        // bundle can still restore it.
        mState = mList.getRefreshableView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, mState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the position saved when an entry was opened, then forgets it.
        if (mState != null) {
            mList.getRefreshableView().onRestoreInstanceState(mState);
        }
        mState = null;

        UT.Ext.commitEvent(123, TAG);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = mList.getRefreshableView();
        // The item is taken from the ListView's own adapter, and a null item is skipped.
        Diary diary = (Diary) list.getAdapter().getItem(position);
        if (diary != null) {
            // Saving the position before opening the detail lets onResume put the list back in the
            // same place on return.
            mState = list.onSaveInstanceState();
            openDiary(getActivity(), diary);
        }
    }

    public static void openDiary(Context c, Diary diary) {
        // A null entry opens nothing.
        if (diary != null) {
            DiaryDetailFragment f = DiaryDetailFragment.newInstance(diary);
            MainActivity.addFragment(f);
        }
    }

    @Override
    public void onDiaryClick(View view, Diary diary) {
        // The love button only shows a toast; the comment button opens the comment list for that
        // entry.
        switch (view.getId()) {
        case R.id.btn_love:
            Toast.makeText(getActivity(), R.string.great, Toast.LENGTH_SHORT).show();
            break;
        case R.id.btn_comment:
            CommentListFragment f = CommentListFragment.newInstance(diary);
            MainActivity.addFragment(f);
            break;
        }
    }


}

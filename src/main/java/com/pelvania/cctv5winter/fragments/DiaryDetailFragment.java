/*
 * Shows one diary entry as HTML in a WebView, using content the entry already holds or fetching
 * the detail from the server when it has none. The entry arrives through newInstance and is read
 * back from the arguments in onCreate; onActivityCreated resets the indicators and calls
 * loadDiary, which either renders at once through showDiary or starts loadFromServer. The reply
 * comes back in onHttpFinished, which parses into the same entry and either renders it or offers
 * the reload view. mIsLoading and mHttpHelper are shared by these steps: they block a second
 * request while one is pending, and onDestroyView cancels the pending one.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Diary;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Schedule;
import com.ut.UT;

import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

public class DiaryDetailFragment extends BaseFragment implements HttpHelper.HttpListener {

    /**
     * Callback contract for schedule clicks and loaded schedule lists; this class does not
     * implement it.
     */
    public interface ScheduleListener {
        public void onScheduleClick(Schedule schedule);
        public void onScheduleLoaded(ArrayList<Schedule> list);
    }

    private static final String TAG = "DiaryDetail";

    /**
     * Set by newInstance and again in onCreate; getNews, showDiary and the request all read it,
     * and the parser writes the fetched detail into it.
     */
    private Diary mDiary;
    private TextView mViewTitle;
    private TextView mViewDate;
    private WebView mWebView;
    private View mViewLoading;
    private View mViewReload;

    /**
     * Non-null only while a request is pending; setLoading(false) clears it.
     */
    protected HttpHelper mHttpHelper;

    /**
     * The entry is kept in the arguments too, so a fragment recreated by the system gets it back
     * in onCreate.
     */
    public static DiaryDetailFragment newInstance(Diary diary) {
        DiaryDetailFragment f = new DiaryDetailFragment();
        f.mDiary = diary;
        Bundle args = new Bundle();
        args.putSerializable("diary", diary);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from the arguments covers a fragment the system rebuilt through the no-argument
        // constructor, where the field set in newInstance is gone.
        mDiary = (Diary) getArguments().getSerializable("diary");
    }

    /**
     * Builds the share payload from the entry, taking the picture from the image at index 0.
     */
    public News getNews() {
        News news = new News();
        news.setId(mDiary.getId());
        news.setTitle(mDiary.getTitle());
        news.setDesc(mDiary.getDesc());
        news.setPicurl(mDiary.getImage(0));
        return news;
    }

    @Override
    protected void configureActionbar() {
        MainActivity.instance().showShare(true, getNews());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_detail, null);
        mViewTitle = (TextView) v.findViewById(R.id.title);
        mViewDate = (TextView) v.findViewById(R.id.date);
        mWebView = (WebView) v.findViewById(R.id.web_news);

        // The header views stay hidden because the date is written into the HTML by showDiary.
        mViewTitle.setVisibility(View.GONE);
        mViewDate.setVisibility(View.GONE);
        mWebView.setVerticalScrollBarEnabled(false);
        WebSettings s = mWebView.getSettings();
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        s.setSupportZoom(false);

        mViewLoading = v.findViewById(R.id.loading);
        mViewReload = v.findViewById(R.id.reload_layout);
        mViewReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload view is hidden only when a request will actually start; offline taps
                // just show the notice.
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    loadFromServer();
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

        // Runs after the views exist, so showLoading and showReload can touch them; loadDiary may
        // start a request that updates them too.
        UT.Ext.commitEvent(123, TAG);
        
        // Both indicators start hidden; if loadDiary goes to the server, loadFromServer shows the
        // loading view again.
        showLoading(false);
        showReload(false);
        loadDiary();
    }

    public void showLoading(boolean show) {
        mViewLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showReload(boolean show) {
        mViewReload.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void loadDiary() {
        String content = mDiary.getContent();
        // Null and empty content are treated alike, and either one triggers a fetch.
        if (content == null || content.equals("")) {
            loadFromServer();
        } else {
            showLoading(false);
            showDiary();
        }
    }

    private void showDiary() {
        // Title and source are passed as null, so the date and the content are the only parts
        // taken from the entry.
        String title = null;
        String source = null;
        String date = mDiary.getLongDateString();
        String content = mDiary.getContent();
        String html = Utils.getHtml(title, source, date, content, 18);
        // A null base URL leaves relative links in the content with nothing to resolve against.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void loadFromServer() {
        // Repeated reload taps while a reply is pending do nothing.
        if (!isLoading()) {
            setLoading(true);
            showLoading(true);
            // A fresh helper for each request, so onHttpFinished checks the cancellation state of
            // this request only.
            mHttpHelper = new HttpHelper("getdetail", this, null, null);
            String url = Protocol.genGetApiUrl("getdetail",
                    mDiary.getId(), null);
            mHttpHelper.request(url);
        }
    }

    // -- loading
    private boolean mIsLoading;

    protected boolean isLoading() {
        return mIsLoading;
    }

    // load setting: mark as loading and show/hide animation if any.
    protected void setLoading(boolean loading) {
        mIsLoading = loading;
        // Dropping the finished helper keeps onDestroyView from cancelling a request that has
        // already ended.
        if (!loading) mHttpHelper = null;
        showLoading(loading);
        // getActivity is null once the fragment is detached, so the activity indicator is touched
        // only when attached.
        MainActivity a = (MainActivity) getActivity();
        if (a != null) a.showLoading(loading);
    }

    @Override
    public void onDestroyView() {
        App.instance().cancelScheduleLoader();
        if (mHttpHelper != null) mHttpHelper.cancel(true);
        // Reset here because a cancelled reply returns before setLoading(false); without it a
        // recreated view could never start a request.
        mIsLoading = false;
        super.onDestroyView();
    }

    @Override
    public void onHttpFinished(String cmd, String result, int status) {
        if (mHttpHelper.isCancelled()) return;

        if (cmd == "getdetail") {
            // On success the parser fills the detail into the same entry, which showDiary then
            // renders.
            Parser.ParsedResult r = Parser.parseDiary(result, status, mDiary);
            if (r.isSuccess()) {
                showDiary();
            } else {
                String msg = r.getErrorMessage();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                showReload(true);
            }
        }

        // Runs for every reply that was not cancelled, whatever its command.
        setLoading(false);
    }

}

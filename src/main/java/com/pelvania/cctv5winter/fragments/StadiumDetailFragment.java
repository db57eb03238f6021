/*
 * Shows one stadium's details as an HTML page in a WebView, reusing the news-detail layout with
 * the title and date rows hidden. The stadium comes from the fragment arguments. If it already has
 * content, that content is rendered at once; otherwise a detail request is sent, and
 * onHttpFinished lets the parser fill the same Stadium object before rendering it. Loading state
 * is tracked in mIsLoading and mHttpHelper: while a request is pending the helper is held, so
 * onDestroyView can cancel it, and it is dropped once setLoading(false) runs. A failed fetch shows
 * a reload panel, and tapping that panel retries only when the network is connected.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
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
import com.pelvania.cctv5winter.model.Stadium;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ut.UT;

import org.fenvedor.library.net.Connectivity;

public class StadiumDetailFragment extends Fragment
        implements HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private static final String TAG = "StadiumDetail";

    /**
     * The parser fills in content on this same object after a successful fetch, so later calls to
     * loadData render it without another request.
     */
    private Stadium mStadium;

    private TextView mViewTitle;
    private TextView mViewDate;
    private WebView mWebView;
    private View mViewLoading;
    private View mViewReload;

    private boolean mIsLoading;

    protected HttpHelper mHttpHelper;

    /**
     * The stadium is kept in the arguments too, so a fragment recreated by the system gets it back
     * in onCreate.
     */
    public static StadiumDetailFragment newInstance(Stadium item) {
        StadiumDetailFragment fragment = new StadiumDetailFragment();
        fragment.mStadium = item;
        Bundle args = new Bundle();
        args.putSerializable("stadium", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the stadium back from the arguments, which replaces the field set directly in
        // newInstance. This keeps a fragment recreated by the system working too.
        mStadium = (Stadium) getArguments().getSerializable("stadium");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int layout = R.layout.fragment_news_detail;
        View view = inflater.inflate(layout, null);

        mViewTitle = (TextView)view.findViewById(R.id.title);
        mViewDate = (TextView)view.findViewById(R.id.date);
        mWebView = (WebView)view.findViewById(R.id.web_news);
        // The title and date views are hidden here, so the text that showData sets on them stays
        // invisible. Only the WebView shows the stadium.
        mViewTitle.setVisibility(View.GONE);
        mViewDate.setVisibility(View.GONE);

        mWebView.setVerticalScrollBarEnabled(false);

        WebSettings ws = mWebView.getSettings();
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setSupportZoom(false);

        mViewLoading = view.findViewById(R.id.loading);
        mViewReload = view.findViewById(R.id.reload_layout);
        mViewReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the reload panel and refetches when the device is online; otherwise
                // it just shows the no-network notice. Unlike the list screen, it does not call
                // setLoading(true) first.
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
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

        showLoading(true);
        showReload(false);
        loadData();
    }

    private void loadData() {
        String content = mStadium.getContent();
        // A null or empty content string triggers the network fetch. Anything else is shown
        // directly, and the loading indicator is switched off by hand because no request will
        // finish to do it.
        if (content == null || content.equals("")) {
            loadFromServer();
        } else {
            showLoading(false);
            showData();
        }
    }

    private void showData() {
        mViewTitle.setText(mStadium.getNamecn());
        mViewDate.setText(mStadium.getDateString());

        String style = null;
        String head = null;
        // The page is built from the Chinese name and the content, with no style or head fragment.
        String html = Utils.getHtml(mStadium.getNamecn(), style, head, mStadium.getContent(),
                18);
        // A null base URL means the page has no origin, so relative links in the content have
        // nothing to resolve against.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void showLoading(boolean loading) {
        mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private void showReload(boolean reload) {
        mViewReload.setVisibility(reload ? View.VISIBLE : View.INVISIBLE);
    }

    protected void loadFromServer() {
        String act = "getstadiumdetail";
        mHttpHelper = new HttpHelper(act, this, null, null);

        String channelId = null;
        // The request is keyed by the stadium id with no channel, and the same act string is
        // handed to the HttpHelper.
        String resourceId = mStadium.getId();
        String url = Protocol.genGetApiUrl(act, resourceId, channelId);
        mHttpHelper.request(url);
    }

    protected boolean isLoading() {
        return mIsLoading;
    }

    protected void setLoading(boolean loading) {
        mIsLoading = loading;
        // Dropping the helper on completion means onDestroyView only cancels a request that is
        // still pending.
        if (!loading) {
            mHttpHelper = null;
        }

        showLoading(loading);

        // getActivity() is null once the fragment is detached, so the activity indicator is
        // updated only while attached. The cast assumes the host is a MainActivity.
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.showLoading(loading);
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
    public void onHttpFinished(String act, String json, int code) {
        // A cancelled request does nothing at all, so the loading flags stay as they were.
        if (mHttpHelper.isCancelled()) {
        } else {
            if (act == "getstadiumdetail") {
                // On success the parser has written the detail into mStadium, which showData then
                // renders. On failure a toast shows the parser's message and the reload panel
                // appears.
                Parser.ParsedResult result = Parser.parseStadiumDetail(json, code, mStadium);
                if (result.isSuccess()) {
                    showData();
                } else {
                    String error = result.getErrorMessage();
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();

                    showReload(true);
                }
            }

            // Reached for every request that was not cancelled, whatever the act or result, so
            // loading state is always cleared.
            setLoading(false);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // mIsLoading stops a second request from starting while one is still running.
        if (!isLoading()) {
            setLoading(true);
            loadFromServer();
        }
    }

}

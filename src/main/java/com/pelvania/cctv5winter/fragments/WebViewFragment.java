/*
 * Shows the gift page of one finished record in a WebView. The record arrives through newInstance,
 * which stores it both in a field and in the arguments, and onCreate reads it back from the
 * arguments. onCreateView sets up the WebView with JavaScript on, single-column layout and zoom
 * off, plus a client that shows the loading view from the start of a page load until it finishes.
 * onActivityCreated logs an event and loads the URL built from the record's dcode, so the WebView
 * from onCreateView must already exist.
 */
package com.pelvania.cctv5winter.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.model.Schedule;
import com.ut.UT;

import java.util.ArrayList;

import org.fenvedor.library.debug.DEBUG;

public class WebViewFragment extends BaseFragment {
    public interface ScheduleListener {
        public void onScheduleLoaded(ArrayList<Schedule> list);
        
        public void onScheduleClick(Schedule schedule);
    }
    
    private static final String TAG = "WebView";

    /**
     * Set through newInstance and kept in the arguments, so a fragment re-created by the system
     * gets it back in onCreate.
     */
    private UserFinishedListFragment.FinishedRecord mRecord;
    
    private WebView mWebView;
    private View mViewLoading;

    public static WebViewFragment newInstance(UserFinishedListFragment.FinishedRecord record) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.mRecord = record;
        Bundle args = new Bundle();
        args.putSerializable("record", record);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecord = (UserFinishedListFragment.FinishedRecord) getArguments().getSerializable("record");
    }

    /**
    * Mandatory empty constructor for the fragment manager to instantiate the
    * fragment (e.g. upon screen orientation changes).
    */
    public WebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, null);
        mWebView = (WebView) view.findViewById(R.id.web_news);
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading(true);
                super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                showLoading(false);
            }
        });
        
        mWebView.setVerticalScrollBarEnabled(false); 
        WebSettings webSettings = mWebView.getSettings(); 
        // Single-column layout reflows page content to the width of the view.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        mViewLoading = view.findViewById(R.id.loading);
        
        return view;
    }

    public void showLoading(boolean loading) {
        // Usable only after onCreateView, because mViewLoading is assigned there.
        mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        UT.Ext.commitEvent(123, TAG);
        showGift();
        mWebView.requestFocus();
    }


    private void showGift() {
        // Built with the same Protocol.genUserGift call the list uses for gift taps, and written
        // to the debug log before loading.
        String url = Protocol.genUserGift(mRecord.dcode);
        DEBUG.i("kkk", url);
        mWebView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        // Cancels App's schedule loader whenever this view is torn down.
        App.instance().cancelScheduleLoader();
        
        super.onDestroyView();
    }
}

/*
 * Shows one article's HTML in a WebView, taking the article id and title from the "category"
 * argument. onActivityCreated wraps the category in a News and calls loadNews, which fetches with
 * the "getabcdetail" command only when that News has no content yet. The reply comes back through
 * onHttpFinished, which hands mNews to the parser and then renders it, or shows a toast and the
 * reload view. mIsLoading and mHttpHelper together track the one request in flight, and
 * setLoading(false) clears both.
 */
package com.pelvania.cctv5winter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Category;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Schedule;
import com.ut.UT;

import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

public class ProjectABCDetailFragment extends Fragment implements HttpHelper.HttpListener {
	private static final String TAG = "ProjectABCDetail";
	
	private News mNews;
	private WebView mWebView;
	private boolean mIsLoading;

	private View mViewLoading;
	private View mViewReload;
	
	protected HttpHelper mHttpHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_project_abc_detail, null);
        
		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.setVerticalScrollBarEnabled(false);
		WebSettings s = mWebView.getSettings();
		// A single-column layout with zoom turned off fits the article text to the view width.
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		s.setSupportZoom(false);

		mViewLoading = view.findViewById(R.id.loading);
		mViewReload = view.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reload view retries only when the device reports a connection; otherwise the
				// user is told there is no network and the reload view stays shown.
				if (Connectivity.isConnected(getActivity())) {
					showReload(false);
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
		
		Category cate = getArguments().getParcelable("category");
		UT.Ext.commitEvent(123, TAG);

		// Without a category the loading view stays visible and no request is made.
		if (cate != null) {
			News news = new News();
			news.setId(cate.getId());
			news.setTitle(cate.getName());
			mNews = news;
			
			showLoading(true);
			showReload(false);
			loadNews();
		} else {
			showLoading(true);
			showReload(false);
		}
	}

	public void showLoading(boolean flag) {
		mViewLoading.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	}

	private void showReload(boolean flag) {
		mViewReload.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void loadNews() {
		String content = mNews.getContent();
		if (content == null || content.equals("")) {
			loadFromServer();
		} else {
			showLoading(false);
			showNews();
		}
	}
	
	private void showNews() {
		// The article content is wrapped into a full HTML page with 18 passed as the size argument
		// and the other getHtml arguments left null.
		String html = Utils.getHtml(null, null, null, mNews.getContent(), 18);
		mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
	
	private void loadFromServer() {
		// The isLoading guard keeps repeated reload taps from starting a second request while one
		// is pending.
		if (!isLoading()) {
			setLoading(true);
			showLoading(true);
			String cmd = "getabcdetail";
			mHttpHelper = new HttpHelper(cmd, this, null, null);
			// The URL is built from the command and the article id that was copied from the
			// category.
			String url = Protocol.genGetApiUrl(cmd, mNews.getId(), null);
			mHttpHelper.request(url);
		}
	}
	
	protected boolean isLoading() {
		return mIsLoading;
	}
	
	protected void setLoading(boolean loading) {
		mIsLoading = loading;
		if (!mIsLoading) {
			// Dropping the helper once loading ends means onDestroyView has no finished request to
			// cancel.
			mHttpHelper = null;
		}
		showLoading(loading);
		
		// getActivity() is null once the fragment is detached, so the activity's indicator is
		// touched only while attached.
		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			ma.showLoading(loading);
		}
	}
	
	@Override
	public void onDestroyView() {
		App.instance().cancelScheduleLoader();
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
			// Resetting the flag lets loadFromServer start a new request if the view is created
			// again.
			mIsLoading = false;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onHttpFinished(String cmd, String content, int code) {
		if (!mHttpHelper.isCancelled()) {
			// == compares references with the literal passed to HttpHelper in loadFromServer.
			if (cmd == "getabcdetail") {
				// showNews reads mNews.getContent(), so it relies on the parser having stored the
				// fetched content in mNews.
				Parser.ParsedResult value = Parser.parseContent(content, code, mNews);
				if (value.isSuccess()) {
					showNews();
				} else {
					String tip = value.getErrorMessage();
					Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
					showReload(true);
				}
			}
			// Runs after success and failure alike, hiding both loading indicators and releasing
			// the helper.
			setLoading(false);
		}
	}
	
	public interface ScheduleListener {
		void onScheduleLoaded(ArrayList<Schedule> list);
		void onScheduleClick(Schedule schedule);
	}
}

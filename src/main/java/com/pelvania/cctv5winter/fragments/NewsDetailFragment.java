/*
 * Shows one news article in a WebView. If the News it receives already has content, the article is
 * rendered at once; otherwise the detail is requested by id and type, the parser fills that same
 * News, and the article is rendered on success or a reload panel is shown on failure. mIsLoading
 * stops requests from overlapping, and setLoading also passes the loading state to the activity's
 * indicator. onDestroyView cancels a pending request, and onHttpFinished drops the response of a
 * cancelled one.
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
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Schedule;
import com.ut.UT;

import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

public class NewsDetailFragment extends BaseFragment implements HttpHelper.HttpListener {
	private static final String TAG = "NewsDetail";
	protected HttpHelper mHttpHelper;
	private TextView mViewTitle, mViewDate;
	private WebView mWebView;

	/**
	 * Reassigned from the arguments in onCreate, which replaces the value newInstance set.
	 */
	private News mNews;
	private boolean mIsLoading;
	private View mViewLoading, mViewReload;

	/**
	 * The News is kept in the arguments too, so it is restored if the system recreates the
	 * fragment.
	 */
	public static NewsDetailFragment newInstance(News news) {
		NewsDetailFragment f = new NewsDetailFragment();
		f.mNews = news;
		Bundle args = new Bundle();
		args.putParcelable("news", news);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNews = getArguments().getParcelable("news");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_news_detail;
		View v = inflater.inflate(layout, null);
		mViewTitle = (TextView)v.findViewById(R.id.title);
		mViewDate = (TextView)v.findViewById(R.id.date);
		mWebView = (WebView)v.findViewById(R.id.web_news);
		// Both views stay hidden; showNews still sets their text, but the title, source and date
		// the reader sees come from the HTML.
		mViewTitle.setVisibility(View.GONE);
		mViewDate.setVisibility(View.GONE);

		mWebView.setVerticalScrollBarEnabled(false);
		WebSettings settings = mWebView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setSupportZoom(false);

		mViewLoading = v.findViewById(R.id.loading);
		mViewReload = v.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry is sent only when a network connection is present; otherwise the user is
				// only told there is no network.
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
	protected void configureActionbar() {
		// The share action is given the article currently shown.
		MainActivity.instance().showShare(true, mNews);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UT.Ext.commitEvent(123, TAG);

		// Both panels start hidden; loadNews then either renders at once or starts a request,
		// which shows the loading panel.
		showLoading(false);
		showReload(false);
		loadNews();
	}
	
	public void showLoading(boolean show) {
		mViewLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void showReload(boolean show) {
		mViewReload.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	private void loadNews() {
		String content = mNews.getContent();
		// Null and empty content are both treated as not yet loaded.
		if (content == null || content.equals("")) {
			loadFromServer();
		} else {
			showLoading(false);
			showNews();
		}
	}

	private void showNews() {
		News news = mNews;
		mViewTitle.setText(mNews.getTitle());
		mViewDate.setText(mNews.getDateString());
		// The font size, 18, is passed to Utils.getHtml together with the article's title, source,
		// date and body.
		int fontSize = 18;
		String html = Utils.getHtml(news.getTitle(), news.getFrom(), news.getDateString(), news.getContent(), fontSize);
		mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private void loadFromServer() {
		// While a request is pending, calls return here, so a tap on reload cannot start a second
		// one.
		if (isLoading())
			return;
		setLoading(true);
		showLoading(true);
		String cmd = "getdetail";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String id = mNews.getId();
		// Concatenation turns the numeric type into text, for example 1 becomes "1".
		String type = "" + mNews.getType();
		String url = Protocol.genGetApiUrl(cmd, id, type);
		mHttpHelper.request(url);
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	protected void setLoading(boolean isLoading) {
		mIsLoading = isLoading;
		if (isLoading == false) {
			// Dropping the helper once loading ends means onDestroyView has nothing left to
			// cancel.
			mHttpHelper = null;
		}
		showLoading(isLoading);
		// getActivity is null once the fragment is detached, so the activity's indicator is only
		// updated while attached.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.showLoading(isLoading);
		}
	}

	@Override
	public void onDestroyView() {
		// The app's schedule loader is cancelled as well as this fragment's own request.
		App.instance().cancelScheduleLoader();
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
			mIsLoading = false;
		}
		super.onDestroyView();
	}

	@Override
	public void onHttpFinished(String cmd, String json, int httpCode) {
		// A response that arrives after cancellation leaves the views and the loading state
		// unchanged.
		if (mHttpHelper.isCancelled()) {
			return;
		}
		if (cmd == "getdetail") {
			// parseContent writes into mNews, so showNews reads the content that was just fetched.
			Parser.ParsedResult value = Parser.parseContent(json, httpCode, mNews);
			if (value.isSuccess()) {
				showNews();
			} else {
				String message = value.getErrorMessage();
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				showReload(true);
			}
		}

		// Loading is cleared after every handled response, whatever its command and result.
		setLoading(false);
	}

	public static interface ScheduleListener {
		public void onScheduleClick(Schedule item);

		public void onScheduleLoaded(ArrayList<Schedule> list);
	}

	public News getNews() {
		return mNews;
	}
}

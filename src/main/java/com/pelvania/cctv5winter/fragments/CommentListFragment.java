/*
 * Shows the comments on one diary in a pull-to-refresh list, with a count label and a text box for
 * writing a comment. The diary arrives through the fragment arguments, and its id selects the
 * comments that loadFromServer fetches. onHttpFinished parses the reply, then either replaces the
 * list and resets paging or shows the reload panel on failure. setLoading toggles the spinner,
 * refresh indicator and activity loading state together, and mState carries the scroll position
 * across save, restore and resume. The static openNews helper routes a news item to a detail
 * fragment or to the player, depending on its type.
 */
package com.pelvania.cctv5winter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.CommentListAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Comment;
import com.pelvania.cctv5winter.model.Diary;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.player.PlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.fenvedor.library.net.Connectivity;

public class CommentListFragment extends BaseFragment implements
		HttpHelper.HttpListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener {
	private static final String TAG = "CommentListFragment";

	private static final String LIST_STATE = "listState";

	/**
	 * Paging starts at 1; after a fresh load, mergeList sets mPage to DEFAULT_PAGE + 1, which is
	 * 2.
	 */
	protected static final int DEFAULT_PAGE = 1;

	/**
	 * Page size passed with every load, 20 comments per request.
	 */
	protected static final int PAGE_SIZE = 20;

	protected PullToRefreshListView mList;

	protected HttpHelper mHttpHelper;

	private Diary mDiary;

	/**
	 * Next page that a pull-up would request.
	 */
	protected int mPage = DEFAULT_PAGE;

	/**
	 * Upper bound checked in onPullUpToRefresh, where a pull-up loads only while mPage <= mTotal.
	 */
	protected int mTotal = 0;

	protected ArrayList<Comment> mListData = new ArrayList<Comment>();

	/**
	 * Direction of the current load: true for a fresh reload from the top, false for a pull-up
	 * page.
	 */
	protected boolean mPullingDown = true;

	private CommentListAdapter mAdapter;

	private boolean mIsLoading;

	private View mViewLoading;

	private View mViewSend;
	
	private View mViewReload;

	/**
	 * Pending ListView state, applied once in loadListData or onResume and then cleared.
	 */
	private Parcelable mState;
	
	private TextView mTextNum;
	
	private EditText mEditText;
	
	public static CommentListFragment newInstance(Diary diary) {
		CommentListFragment fragment = new CommentListFragment();
		// Kept in the arguments too, so a fragment the system recreates gets it back in onCreate.
		fragment.mDiary = diary;
		Bundle args = new Bundle();
		args.putSerializable("diary", diary);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the fragment to be built through newInstance; otherwise getArguments returns
		// null.
		mDiary = (Diary) getArguments().getSerializable("diary");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_list, null);
		mList = (PullToRefreshListView) view.findViewById(R.id.list);
		mTextNum = (TextView) view.findViewById(R.id.comment_num);
		
		mEditText = (EditText) view.findViewById(R.id.editText);
		mEditText.setFocusableInTouchMode(true);
		mViewSend = view.findViewById(R.id.btn_send);
		mViewSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                postComment();
            }
        });
        
		mViewLoading = view.findViewById(R.id.loading);
		
		mViewReload = view.findViewById(R.id.reload_layout);
        mViewReload.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    // A retry is always a fresh top load of the first page.
                    mPullingDown = true;
                    setLoading(true);
                    loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
                } else {
                    Utils.notifyNoNetwork(getActivity());
                }
            }
        });

		Utils.testView(view, NewsDetailFragment.class);
		return view;
	}
	
	/**
	 * Only the exact empty string is skipped, so whitespace-only text still passes. The text is
	 * shown in a toast, then the box is cleared and unfocused, and the soft keyboard is hidden
	 * through the field's window token.
	 */
	protected void postComment() {
		Editable text = mEditText.getEditableText();
		String s = text.toString();
		if (!s.equals("")) {
			Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
			
			mEditText.setText("");
			mEditText.clearFocus();
			InputMethodManager imm = (InputMethodManager)
				   getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the pull-down gesture is enabled.
		mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mList.setOnRefreshListener(this);
		mList.setOnItemClickListener(this);
		mList.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.snow_progress));
        
		// The count label comes from the diary, not from the loaded list, and is set only here, so
		// it does not change after a refresh.
		mTextNum.setText("共" + mDiary.getCommentString() + "条");
		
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
		// Cached path: rebuilds the adapter, reapplies the saved scroll position once, then ends
		// loading without a request.
		if (mListData.size() > 0) {
			setListData(mListData);
			if (mState != null) {
				mList.getRefreshableView().onRestoreInstanceState(mState);
				mState = null;
			}
			setLoading(false);
		} else {
			// The spinner is already visible from onActivityCreated, so only the flag is raised.
			mIsLoading = true;
			loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
		}
	}

	protected void loadFromServer(int page, int pageSize) {
		final String cmd = "getcomments";
        mHttpHelper = new HttpHelper(cmd, this, null, null);
        // The diary id selects which comments the server returns.
        String type = null, id = mDiary.getId();
        String url = Protocol.genUserApiUrl(cmd, id, type);
        mHttpHelper.request(url);
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	protected void setLoading(boolean loading) {
		mIsLoading = loading;
		// Finishing a load drops the helper reference and closes the refresh indicator.
		if (!mIsLoading) {
			mHttpHelper = null;
			mList.onRefreshComplete();
		}

		showLoading(loading);
		// The activity can be gone if the response arrives after detach.
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.showLoading(loading);
		}
	}

	protected void setListData(ArrayList<Comment> listData) {
		// The activity must exist both to host the list and to supply the inflater the adapter is
		// built with.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			mAdapter = new CommentListAdapter(inflater, listData);
			mList.setAdapter(mAdapter);
			mList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		App.instance().cancelScheduleLoader();
		if (mHttpHelper != null) {
			// Cancelling lets a late response fail the isCancelled check in onHttpFinished.
			mHttpHelper.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onHttpFinished(String cmd, String jsonString, int httpCode) {
		// A cancelled request's response is dropped, including the final setLoading(false).
		if (!mHttpHelper.isCancelled()) {
			ArrayList<Comment> result = new ArrayList<Comment>();
			Parser.ParsedResult parsedResult = Parser.parseCommentList(jsonString, httpCode, result);
			// May fill a failed result with sample comments before the success check.
			testData(parsedResult, result);
			
			if (parsedResult.isSuccess()) {
				mergeList(result);
				Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, null);
			} else {
				String message = parsedResult.getErrorMessage();
				Utils.setRefreshViewMessage(mList, PullToRefreshBase.Mode.BOTH, message);
				// On failure the error text goes into the refresh header and the reload panel
				// appears; the current list stays.
				showReload(true);
			}
			// Runs after both success and failure, closing the spinner and indicator.
			setLoading(false);
		}
	}
	
	protected void testData(Parser.ParsedResult parsedResult, ArrayList<Comment> result) {
        // Sample data only for non-release builds after a failed parse.
        if (App.RELEASE || parsedResult.isSuccess()) {
            return;
        }
        Calendar c = Calendar.getInstance();
        // Fifteen comments with ids 0 to 14 and floors 1 to 15, each dated a random 0 to 9 minutes
        // after the previous one.
        for (int i = 0; i < 15; i++) {
            Comment comment = new Comment();
            comment.setId("" + i);
            c.add(Calendar.MINUTE, (int)(Math.random() * 10));
            comment.setDate(c.getTimeInMillis());
            comment.setContent("评论内容");
            comment.setName("高三三");
            comment.setFloor(i + 1);
            result.add(comment);
        }
        // Overwrites the parsed status code with HTTP 200 for the sample list.
        parsedResult.code = HttpURLConnection.HTTP_OK;
    }

	protected void mergeList(ArrayList<Comment> result) {
		boolean refreshUI = true;
		if (refreshUI) {
			// The list is replaced, not appended, and the page counter resets so the next page
			// after a fresh load would be 2.
			mListData = filterList(result);
			mPage = DEFAULT_PAGE + 1;
			setListData(mListData);
		}
	}

	private ArrayList<Comment> filterList(ArrayList<Comment> result) {

		return result;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Ignores pulls while a load runs and always restarts from the first page.
		if (!isLoading()) {
			mPullingDown = true;
			setLoading(true);
			loadFromServer(DEFAULT_PAGE, PAGE_SIZE);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Worked case: after a load mPage is 2; with mTotal at 0, 2 <= 0 fails, so the else branch
		// only closes the indicator.
		if (mPage <= mTotal) {
			if (!isLoading()) {
				mPullingDown = false;
				setLoading(true);
				loadFromServer(mPage, PAGE_SIZE);
			}
		} else {
			// No more data
			mList.post(new Runnable() {

				@Override
				public void run() {
					// Posted rather than called directly, so the indicator closes after this
					// refresh callback has returned.
					mList.onRefreshComplete();
				}

			});
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// The restored state is applied later, in loadListData or onResume.
			mState = savedInstanceState.getParcelable(LIST_STATE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in mState, so the next onResume can reapply it while this instance lives.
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
		UT.Ext.commitEvent(123, TAG);
	}

	public interface NewsLoaderListener {
		void onNewsLoaded(ArrayList<News> newsList);

		void onNewsClick(News news);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Marks the item read, then routes it by type: content opens a detail fragment on the
	 * activity, video and audio start the player with the given context, and any other type does
	 * nothing.
	 */
	public static void openNews(Context context, News newsItem) {
		
		newsItem.setReaded(1);
		switch (newsItem.getType()) {
		case News.TYPE_CONTENT:
			NewsDetailFragment newsFragment = NewsDetailFragment
					.newInstance(newsItem);
			MainActivity.addFragment(newsFragment);
			break;

		case News.TYPE_VIDEO:
		case News.TYPE_AUDIO:
			PlayerActivity.action(context, newsItem);
			break;
		}
	}

}

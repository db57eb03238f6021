/*
 * Shows the detail page for one match. When the activity is created it requests the live page for
 * the match id and parses news items and an optional question from the response. It then fills an
 * expandable list whose groups are the match, then its result if one exists, then each news item.
 * HTTP replies arrive in onHttpFinished, which picks a branch by command string and, unless the
 * request was cancelled, ends by clearing the loading state. The match is shared by loading, list
 * building and group clicks. It must be restored in onCreate before onActivityCreated starts the
 * first load.
 */
package com.pelvania.cctv5winter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.adapter.EPGDetailAdapter;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MatchRank;
import com.pelvania.cctv5winter.model.MatchResult;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Question;
import com.pelvania.cctv5winter.model.User;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

public class EPGDetailFragment extends BaseFragment implements HttpHelper.HttpListener,
		ExpandableListView.OnGroupClickListener, View.OnClickListener {
	private static final String TAG = "EPGDetail";

	private View mViewLoading;
	/**
	 * Non-null only while a request is in flight, because setLoading(false) clears it.
	 * cancelLoading and onHttpFinished both test it.
	 */
	protected HttpHelper mHttpHelper;
	private boolean mIsLoading;
	protected ExpandableListView mList;

	private EPGDetailAdapter mAdapter;
	private View mViewReload;
	private Match mMatch;
	private ArrayList<News> mNewsList;
	/**
	 * Indices match the adapter's group positions, so onGroupClick can map a groupPosition back to
	 * its object; this is null until the first successful load.
	 */
	private ArrayList<Object> mGroups;
	private View mbtnLayout;

	private Button mbtnAnswer;

	/**
	 * Replaced only by a valid parsed question, so a later load without a valid one keeps the
	 * previous question.
	 */
	private Question mQuestion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_epg_detail, null);
		mbtnLayout = v.findViewById(R.id.btn_layout);
		// Hidden until updateUI finds a question.
		mbtnLayout.setVisibility(View.GONE);
		mbtnAnswer = (Button) v.findViewById(R.id.btn_answer);
		mbtnAnswer.setOnClickListener(this);
		mViewLoading = v.findViewById(R.id.loading);
		mViewReload = v.findViewById(R.id.reload_layout);
		mViewReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a connection the reload view stays visible and only a notice is shown.
				if (Connectivity.isConnected(getActivity())) {
					showReload(false);
					loadData();
				} else {
					Utils.notifyNoNetwork(getActivity());
				}

			}
		});
		mList = (ExpandableListView) v.findViewById(R.id.list);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resets the loading views before loadData turns them back on.
		setLoading(false);
		showReload(false);
		loadData();
		UT.Ext.commitEvent(123, TAG);
		mList.setOnGroupClickListener(this);
		mList.setDividerHeight(0);
		mList.setSelector(android.R.color.transparent);
	}

	@Override
	public void onDestroyView() {
		// Cancelling here stops a late reply from touching views that are being destroyed.
		App.instance().cancelScheduleLoader();
		cancelLoading();
		super.onDestroyView();
	}

	private void showReload(boolean visible) {
		mViewReload.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onHttpFinished(String cmd, String result, int code) {
		// A cancelled request returns before setLoading(false), so the loading views are left as
		// they are.
		if (mHttpHelper != null && mHttpHelper.isCancelled()) {
			return;
		}

		// The command is compared by reference; this relies on loadData and loadMatchResult
		// passing the same string literals, which Java interns.
		if (cmd == "getlivepage") {
			ArrayList<News> newsList = new ArrayList<News>();
			// Results are parsed into fresh objects so that a failed parse leaves mNewsList and
			// mQuestion untouched.
			Question question = new Question();
			Parser.ParsedResult ret = Parser.parseLivePage(result, code, newsList,
					question, mMatch);

			// In non-release builds this may fill the lists with sample content before the success
			// check below.
			testData(ret, question, newsList);

			if (ret.isSuccess()) {
				if (question.isValid()) {
					mQuestion = question;
				}
				mNewsList = newsList;
				updateUI();
			} else {
				showReload(true);
			}
		} else if (cmd == "getresult") {
			// parseMatchResult writes into the shared match object, so a redraw of the existing
			// adapter is enough to show the result.
			Match m = mMatch;
			Parser.ParsedResult ret = Parser.parseMatchResult(result, code, m);
			if (ret.isSuccess()) {
				if (m.hasResult()) {
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getActivity(), R.string.no_result,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.load_failed,
						Toast.LENGTH_SHORT).show();
			}
		}

		setLoading(false);
	}

	private void updateUI() {
		// Group order is the match at 0, the result at 1 if present, then the news. Example: a
		// match with a result and three news items gives five groups, with the news at positions 2
		// to 4.
		mGroups = new ArrayList<Object>();
		mGroups.add(mMatch);
		MatchResult result = mMatch.getResult();
		if (result != null) {
			mGroups.add(result);
		}
		if (mQuestion != null) {
			mbtnLayout.setVisibility(View.VISIBLE);

			// Only guess types 1 and 3 have a label; any other type keeps the button's existing
			// text.
			int type = mMatch.getGuessType();
			String name = "";
			switch (type) {
			case 1:
				name = "参与有奖";
				break;
			case 3:
				name = "有奖竞猜";
				break;
			default:
				name = "";
				break;

			}
			if (!name.equals("")) {
				mbtnAnswer.setText(name);
			}
		}

		for (int i = 0; i < mNewsList.size(); i++) {
			News news = mNewsList.get(i);
			mGroups.add(news);
		}
		setNewsList(mGroups);
	}

	// Fills in sample content in non-release builds when the request failed
	private void testData(Parser.ParsedResult ret, Question question,
			ArrayList<News> newsList) {
		if (App.RELEASE) {
			return;
		}

		if (ret.isSuccess()) {
			return;
		}
		// The code is forced to HTTP_OK before the sample items are added.
		ret.code = HttpURLConnection.HTTP_OK;

		// Adds two content items, then one video and one album, and finally a four-option
		// question.
		for (int i = 0; i < 2; i++) {
			News news0 = new News();
			news0.setId(i + "");
			news0.setDate("2014-02-12 08:00");
			news0.setType(News.TYPE_CONTENT);
			news0.setTitle("湖人客场96-92险胜灰熊");

			newsList.add(news0);
		}

		News video = new News();
		video.setDate("2014-02-12 08:00");
		video.setTitle("视频");
		video.setType(News.TYPE_VIDEO);
		newsList.add(video);

		News album = new News();
		album.setDate("2014-02-12 08:00");
		album.setTitle("图集");
		album.setType(News.TYPE_ALBUM);
		newsList.add(album);

		question.setContent("冰球起源于什么地方？");
		String[] options = new String[] { "选项A", "选项B", "选项C", "选项D" };
		String[] optionids = new String[] { "1", "2", "3", "4" };
		question.setOptions(options, optionids);
	}

	protected void loadData() {
		setLoading(true);
		mHttpHelper = new HttpHelper("getlivepage", this, null, null);
		String mid = mMatch.getId();
		String url = Protocol.genGetApiUrl("getlivepage", mid, null);
		mHttpHelper.request(url);
	}

	protected boolean isLoading() {
		return mIsLoading;
	}

	protected void setLoading(boolean loading) {
		// Dropping the helper here means a later cancelLoading does nothing once the request has
		// finished.
		mIsLoading = loading;
		if (!loading) {
			mHttpHelper = null;
		}
		mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);

		// The cast requires the host activity to be a MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.showLoading(loading);
		}
	}

	protected void setNewsList(ArrayList<Object> list) {
		FragmentActivity a = getActivity();
		if (a != null) {
			// A single group means the match has no result and no news, so the full rank list is
			// shown instead.
			if (list.size() == 1) {
				mMatch.showFullRankList(true);
			}
			LayoutInflater inflater = (LayoutInflater) a
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mAdapter = new EPGDetailAdapter(inflater, list);
			mList.setAdapter(mAdapter);
			// Group 0 is always the match.
			mList.expandGroup(0);
		}
	}

	private void cancelLoading() {
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
	}

	private void loadMatchResult(Match m) {
		mHttpHelper = new HttpHelper("getresult", this, null,
				null);
		String mid = m.getId();
		String url = Protocol.genGetApiUrl("getresult", mid,
				null);
		mHttpHelper.request(url);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true consumes the click, so groups never expand or collapse by default. Only
		// group 0 is expanded, and that is done in code.
		Object o = mGroups.get(groupPosition);
		if (o instanceof News) {
			News news = (News) o;
			NewsListFragment.openNews(getActivity(), news);
		} else if (o instanceof Match) {
			// The expanded match is toggled only when rank data exists.
			ArrayList<MatchRank> ranks = mMatch.getRankList();
			if (ranks != null) {
				mMatch.toggleFullRankList();
				mAdapter.notifyDataSetChanged();
			}

		}

		return true;
	}

	/**
	 * The match must be set before the fragment is attached; loadData and updateUI dereference it
	 * without a null check. It is kept in the arguments so a recreated fragment gets it back.
	 */
	public static EPGDetailFragment newInstance(Match m) {
		EPGDetailFragment fm = new EPGDetailFragment();
		fm.mMatch = m;
		Bundle args = new Bundle();
		args.putSerializable("match", m);
		fm.setArguments(args);
		return fm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the match back from the arguments, so a fragment recreated by the system gets the
		// same match as one built by newInstance.
		mMatch = (Match) getArguments().getSerializable("match");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_answer:
			User u = App.instance().getCurrentUser();
			if (u != null && u.isLogined()) {
				// An expired value of 0 opens the question, 1 reports that it has expired, and any
				// other value reports that it has not started. mQuestion is set here because the
				// button only becomes visible once a question exists.
				int expired = mQuestion.getExpired();
				if (expired == 0) {
					UserDayEventFragment f = UserDayEventFragment
							.newInstance(mQuestion);
					MainActivity.addFragment(f);
				} else if (expired == 1) {
					Toast.makeText(getActivity(), R.string.question_expired,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.question_not_started,
							Toast.LENGTH_SHORT).show();
				}

			} else {
				MainActivity.instance().showLoginDialog();
			}
			break;

		default:
			break;
		}
	}

}

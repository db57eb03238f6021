/*
 * Shows a daily guessing question and submits the chosen answer. The question comes from
 * newInstance or, when absent, from a "getguess" request. showQuestion binds it through
 * OptionsAdapter: group 0 is the question text, groups 1 to n are the options, and the last group
 * is a footer that expands a description. Tapping an option stores its zero-based index in
 * mSelected, and the OK button sends that option's id as "getguessresult" under a cancelable
 * progress dialog. Both requests share mHttpHelper and end in onHttpFinished, which shows the
 * outcome and clears the loading state.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.ErrorMessage;
import com.pelvania.cctv5winter.helper.FlashAlert;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.Question;
import com.pelvania.cctv5winter.model.Schedule;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.fenvedor.library.net.Connectivity;

public class UserDayEventFragment extends BaseFragment implements HttpHelper.HttpListener,
        ExpandableListView.OnGroupClickListener, View.OnClickListener {
    private final static String TAG = "UserDayevent";
    // 控件
    private ExpandableListView mListView;
    private View mViewLoading;
    private View mViewReload;
    private View mContent;
    /**
     * Progress dialog of a running guess. It is dismissed and set to null when the response is
     * handled or the view is destroyed.
     */
    private ProgressDialog mProgress;

    // 服务
    protected HttpHelper mHttpHelper;
    private LayoutInflater mInflater;

    // 逻辑数据
    private boolean mIsLoading;
    /**
     * Question on screen, or null until passed in or loaded. The adapter reads it for every row.
     */
    private Question mQuestion;
    /**
     * Zero-based index of the chosen option, or -1 for none; that option's row is group
     * mSelected+1.
     */
    private int mSelected = -1;
    /**
     * Whether the footer row shows its description; clicks on the last group toggle it.
     */
    private boolean mExpanded = false;

    private ExpandableListAdapter mAdapter;

    public static UserDayEventFragment newInstance(Question question) {
        UserDayEventFragment fragment = new UserDayEventFragment();
        // With a question passed in, the first load skips the network. With null, the question is
        // fetched in onActivityCreated. It is kept in the arguments for a recreated fragment.
        fragment.mQuestion = question;
        Bundle args = new Bundle();
        args.putSerializable("question", question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; without them getArguments returns null and
        // this line throws.
        mQuestion = (Question) getArguments().getSerializable("question");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int layout = R.layout.fragment_user_dayevent;

        View view = inflater.inflate(layout, null);
        mContent = view.findViewById(R.id.content);
        mListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        mListView.setDividerHeight(0);
        
        // The OK button submits the selected option through onClick.
        View viewOk = view.findViewById(R.id.dayevent_ok);
        viewOk.setOnClickListener(this);

        mViewLoading = view.findViewById(R.id.loading);
        mViewReload = view.findViewById(R.id.reload_layout);
        // Retry fetches the question again only when a network is present.
        mViewReload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 检查联网
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    loadQuestion();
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

        // Set here because OptionsAdapter inflates its rows with it, and showQuestion only ever
        // runs after this point.
        mInflater = LayoutInflater.from(getActivity());

        UT.Ext.commitEvent(123, "UserDayevent");
        // 显示问题
        if (mQuestion == null) {
            // Without a question, the content stays hidden while it loads.
            showReload(false);
            mContent.setVisibility(View.INVISIBLE);
            loadQuestion();
        } else {
            mContent.setVisibility(View.VISIBLE);
            showReload(false);
            showLoading(false);
            showQuestion(mQuestion);
        }

        mListView.setOnGroupClickListener(this);
    }

    /**
     * Builds a new adapter on each call. The adapter reads mQuestion rather than this parameter,
     * so both callers set mQuestion first.
     */
    private void showQuestion(Question question) {
        OptionsAdapter adapter = new OptionsAdapter();
        this.mAdapter = adapter;
        mListView.setAdapter(adapter);

        mContent.setVisibility(View.VISIBLE);

    }

    public void showLoading(boolean loading) {
        mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private void showReload(boolean reload) {
        mViewReload.setVisibility(reload ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs one load at a time; setLoading(false) clears the flag once the response is handled.
     */
    protected void loadQuestion() {
        if (!isLoading()) {
            mIsLoading = true;
            showLoading(true);

            loadFromServer();
        }
    }

    protected void loadFromServer() {
        String cmd = "getguess";
        mHttpHelper = new HttpHelper(cmd, this, null, null);
        String url = Protocol.genApiDayevent();
        mHttpHelper.request(url);
    }

    protected boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Clearing the flag also drops mHttpHelper, so onDestroyView finds nothing to cancel.
     */
    protected void setLoading(boolean loading) {
        this.mIsLoading = loading;
        if (!loading) {
            mHttpHelper = null;
        }
        showLoading(loading);
    }

    protected void setScheduleList(ArrayList<Schedule> array) {
    }

    /**
     * Cancels the pending request and closes the progress dialog so that neither outlives the
     * view.
     */
    @Override
    public void onDestroyView() {
        App.instance().cancelScheduleLoader();
        if (mHttpHelper != null) {
            mHttpHelper.cancel(true);
            mIsLoading = false;
        }
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onHttpFinished(String cmd, String result, int code) {
        if (!mHttpHelper.isCancelled()) {
            if (cmd == "getguess") {// 竞猜
                Question question = new Question();
                Parser.ParsedResult ret = Parser.parseQuestion(result, code, question);
                // testData may overwrite a failed parse before the success check.
                testData(ret, question);

                if (ret.isSuccess()) {
                    // A parsed but invalid question is not stored, and the retry view is offered
                    // instead.
                    if (question.isValid()) {
                        this.mQuestion = question;

                        showQuestion(question);
                    } else {
                        Toast.makeText(getActivity(), R.string.e_question_invalid,
                                Toast.LENGTH_LONG).show();
                        // 显示重试
                        showReload(true);
                    }
                } else {
                    String msg = ret.getErrorMessage();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    showReload(true);
                }

            } else if (cmd == "getguessresult") {// 竞猜提交
                Parser.ParsedResult ret = Parser.parseGuessResult(result, code);
                testData2(ret);

                // On success, the alert offers a button that opens the bonus screen through
                // MainActivity.onUserMenu.
                if (ret.isSuccess()) {
                    // 成功
                    View.OnClickListener onOk = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.onUserMenu(R.id.action_bonus);
                        }
                    };

                    String msg = "恭喜你答对了！获得一次抽奖机会。";
                    String ok = "去抽奖";
                    FlashAlert.showAlert(getActivity(), msg, ok, R.layout.alert_dialog_lion,
                            onOk,
                            null);
                } else if (ret.code == ErrorMessage.E_GUESS_WAITING) {
                    // E_GUESS_WAITING shows an alert with only a dismiss button.
                    String msg = "祝您好运!如果您猜对了，将送您三次抽奖机会！";
                    String ok = "确定";
                    FlashAlert.showAlert(getActivity(), msg, ok, R.layout.alert_dialog_lion,
                            null,
                            null);
                } else {
                    String msg = ret.getErrorMessage();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }
            // Runs after either command: it clears the flag and the helper and hides the loading
            // view. guess never sets the flag itself.
            setLoading(false);

            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    /**
     * In non-release builds, any failed guess result is treated as a success.
     */
    private void testData2(Parser.ParsedResult ret) {
        if (!App.RELEASE && !ret.isSuccess()) {
            ret.code = HttpURLConnection.HTTP_OK;
        }
    }

    /**
     * In non-release builds, a failed question parse becomes a success with fixed content and four
     * options whose ids run from "1" to "4".
     */
    private void testData(Parser.ParsedResult ret, Question question) {
        if (!App.RELEASE && !ret.isSuccess()) {
            ret.code = HttpURLConnection.HTTP_OK;
            question.setContent("冰球起源于什么地方？");

            String[] options = {"选项A", "选项B", "选项C", "选项D"};
            String[] optionids = {"1", "2", "3", "4"};
            question.setOptions(options, optionids);
        }
    }

    /**
     * Returning true consumes the click, so the list neither expands nor collapses that group;
     * returning false lets the list handle it. Group 0, the question text, is always consumed.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (groupPosition == 0) {
            return true;
        }

        else if (groupPosition == mAdapter.getGroupCount() - 1) {
            // 最后一行,展开收起事件
            mExpanded = !mExpanded;
            // The footer click flips mExpanded and lets the list handle it; getGroupView shows or
            // hides the description from this flag.
            return false;
        }

        // Option rows depend on getExpired. A value of 1 selects the answer index and redraws the
        // rows, 0 records the choice, and anything else shows a not-started toast. With four
        // options the groups run from 0 to 5, so tapping group 3 sets mSelected to 2.
        int type = mQuestion.getExpired();
        if (type == 1) {
            Toast.makeText(getActivity(), R.string.question_expired, Toast.LENGTH_SHORT)
                    .show();

            // question 已结束, 选中结果
            mSelected = mQuestion.getAnswerIndex();
            ((OptionsAdapter) mAdapter).notifyDataSetChanged();
        } else {
            if (type == 0) {
                mSelected = groupPosition - 1;
                return false;
            } else {
                Toast.makeText(getActivity(), R.string.question_not_started,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Does nothing without a valid question, then applies the same getExpired cases as a row
        // click. For 0 it sends ids[mSelected] only when an option is in range, so an mSelected of
        // -1 shows the select prompt instead.
        if (mQuestion == null || !mQuestion.isValid()) {
            // 数据无效
            return;
        }
        int type = mQuestion.getExpired();
        if (type == 1) {
            // question 已结束
            Toast.makeText(getActivity(), R.string.dayevent_expired, Toast.LENGTH_LONG).show();

        } else if (type == 0) {
            String[] ids = mQuestion.getIds();
            if (mSelected < 0 || mSelected >= ids.length) {
                Toast.makeText(getActivity(), R.string.dayevent_select_option,
                        Toast.LENGTH_LONG).show();
            } else {
                guess(mQuestion.getId(), ids[mSelected]);
            }
        } else {
            Toast.makeText(getActivity(), R.string.question_not_started,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void guess(String qid, String id) {
        // The dialog is indeterminate and cancelable, and cancelling it runs mOnCancelListener.
        // Its content is replaced with the list_loading layout after it is shown.
        mProgress = ProgressDialog.show(getActivity(), null, null, true, true,
                mOnCancelListener);
        mProgress.setContentView(R.layout.list_loading);

        final String key = "getguessresult";
        mHttpHelper = new HttpHelper(key, this, null, null);

        String url = Protocol.genApiDayeventResult(qid, id);
        mHttpHelper.request(url);
    }

    /**
     * Cancelling the dialog cancels the request, so onHttpFinished skips its response.
     */
    DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mHttpHelper != null) {
                mHttpHelper.cancel(true);
            }
        }
    };

    /**
     * Adapter without children: every row is a group built from mQuestion, and each call inflates
     * a fresh view.
     */
    private class OptionsAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // A position p above 0 maps to option p-1; getGroupView reads this only for option
            // rows.
            return groupPosition > 0 ? mQuestion.getOptions()[groupPosition - 1] : null;
        }

        @Override
        public int getGroupCount() {
            // The options plus a header row and a footer row, so four options give six groups;
            // zero when there is no question.
            return mQuestion != null ? mQuestion.getOptions().length + 2 : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            View v;
            if (groupPosition == 0) {
                v = mInflater.inflate(R.layout.list_item_dayevent_header, null);
                // 设置文本
                TextView tv = (TextView) v.findViewById(R.id.title);
                tv.setText(mQuestion.getContent());
            } else if (groupPosition == getGroupCount() - 1) {
                v = mInflater.inflate(R.layout.list_item_dayevent_bottom, null);
                v.findViewById(R.id.desc).setVisibility(mExpanded ? View.VISIBLE : View.GONE);
            } else {
                v = mInflater.inflate(R.layout.list_item_dayevent, null);
                // The last option row gets ic_preference_last_normal, and every other option row,
                // the first included, gets ic_preference_normal.
                if (groupPosition == 1) {
                    v.setBackgroundResource(R.drawable.ic_preference_normal);
                } else if (groupPosition == getGroupCount() - 2) {
                    v.setBackgroundResource(R.drawable.ic_preference_last_normal);
                } else {
                    v.setBackgroundResource(R.drawable.ic_preference_normal);
                }

                // 设置文本
                TextView tv = (TextView) v.findViewById(R.id.title);
                tv.setText((String) getGroup(groupPosition));

                // 选中图片
                ImageView image = (ImageView) v.findViewById(R.id.image);
                // The box is checked when the row is group mSelected+1, so an mSelected of -1
                // leaves every box unchecked.
                image.setImageResource(groupPosition == mSelected + 1 ? R.drawable.checkbox_checked
                        : R.drawable.checkbox_normal);
            }
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }
}

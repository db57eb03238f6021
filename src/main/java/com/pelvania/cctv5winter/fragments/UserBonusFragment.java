/*
 * Runs a prize wheel. On start it fetches the prize list and the user's remaining draws, shows the
 * wheel images and the draw count, and then enables the go button. A tap on go starts Circleview
 * spinning and requests one draw. The response picks a stop position and records mPrize or mAgain:
 * even positions belong to listed prizes, and odd ones to no-prize or draw-again outcomes. When
 * the spin ends, onFinish reads those fields to show the prize or an alert and the new count. Both
 * requests share mHttpHelper and mIsLoading, and setLoading(false) clears them after every handled
 * response.
 */
package com.pelvania.cctv5winter.fragments;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.pelvania.cctv5winter.model.Prize;
import com.pelvania.cctv5winter.model.Schedule;
import com.pelvania.cctv5winter.view.Circleview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ut.UT;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.fenvedor.library.debug.DEBUG;
import org.fenvedor.library.net.Connectivity;

public class UserBonusFragment extends BaseFragment implements HttpHelper.HttpListener, View.OnClickListener,
        Circleview.RotatingListener {
    protected static final int DEFAULT_PAGE = 1;
    protected static final int PAGE_SIZE = 20;
    private final static String TAG = "UserGift";
    /**
     * Number of prizes appended by testData, and the most prize names showGifts reads from the
     * list.
     */
    private final static int GIFT_NUM = 4;
    private ImageView mPane, mImageBg;
    private TextView mtvPrizeNum;
    // 控件
    private Circleview mViewCircle;
    private View mViewLoading;
    private View mbtnGo;
    private View mViewContent;
    private View mViewReload;

    // 服务
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    protected HttpHelper mHttpHelper;
    // 显示
    private DisplayImageOptions mOptions;
    private DisplayImageOptions mOptionsPane;

    // 逻辑数据
    private boolean mIsLoading;
    protected ArrayList<Prize> mPrizeList = new ArrayList<Prize>();
    /**
     * Draws left. It is set from the list response, reduced by one on a won or failed draw, and
     * shown by updateNum. A draw-again result leaves it unchanged.
     */
    private long mPrizeNum;
    private long mOpenTime;

    /**
     * Prize won by the current draw, or null. getPrize clears it, the "getprize" response sets it,
     * and onFinish reads it.
     */
    private Prize mPrize;
    /**
     * Stop position of a draw-again result, or -1 when the current draw gave none. onFinish shows
     * the again alert for any non-negative value.
     */
    private int mAgain;

    public static UserBonusFragment newInstance() {
        UserBonusFragment fragment = new UserBonusFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int layout = R.layout.fragment_user_bonus;

        mOpenTime = System.currentTimeMillis();
        View view = inflater.inflate(layout, null);
        mViewContent = view.findViewById(R.id.content);
        // Content stays hidden until showGifts has the list and the images.
        mViewContent.setVisibility(View.INVISIBLE);
        mViewLoading = view.findViewById(R.id.loading);

        mbtnGo = view.findViewById(R.id.gift_go);
        mbtnGo.setOnClickListener(this);
        // Stays disabled until a prize list loads successfully, so no draw can be requested before
        // mPrizeNum is known.
        mbtnGo.setEnabled(false);
        mViewCircle = (Circleview) view.findViewById(R.id.gift_circle);
        mPane = (ImageView) view.findViewById(R.id.gift_panel);
        mtvPrizeNum = (TextView) view.findViewById(R.id.gift_num);
        mImageBg = (ImageView) view.findViewById(R.id.gift_bottom);


        mViewReload = view.findViewById(R.id.reload_layout);
        // Retry calls loadData only when a network is present; otherwise it notifies the user and
        // leaves the reload view up.
        mViewReload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 检查联网
                if (Connectivity.isConnected(getActivity())) {
                    showReload(false);
                    // 加载数据
                    loadData();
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
        UT.Ext.commitEvent(123, "UserGift");

        // Background image options: disk cache only, exact scaling, and no fallback image.
        this.mOptions = new DisplayImageOptions.Builder().cacheInMemory(false)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // Pane options show gift_bg_top when the URL fails to load or is empty.
        this.mOptionsPane = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .showImageOnFail(R.drawable.gift_bg_top)
                .showImageForEmptyUri(R.drawable.gift_bg_top)
                .build();

        // The loading view stays up until the first response reaches setLoading(false).
        showLoading(true);
        showReload(false);
        // 加载数据
        loadData();

    }


    /**
     * Places the draw-count label over the pane from the pane's current size. The integer products
     * are divided before widening. With a 709x1050 pane and a 40px label, cx is 354.5 and left is
     * 354.5+121=475.5, stored as 475; top is 116-20=96. Before the pane is laid out both sizes are
     * 0, which puts the label at left 0 and top minus half its height.
     */
    protected void layoutGifts(View v) {
        int width = mPane.getWidth();
        int height = mPane.getHeight();

        RectF bigOval = new RectF(0, 0, width, height);

        float cx = bigOval.centerX();
        float cy = bigOval.centerY();
        double left = cx + width * 121 / 709;
        double top = height * 116 / 1050 - mtvPrizeNum.getHeight() / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mtvPrizeNum.getLayoutParams();
        params.leftMargin = (int) left;
        params.topMargin = (int) top;

        mtvPrizeNum.setLayoutParams(params);
    }

    public void showLoading(boolean loading) {
        mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private void showReload(boolean reload) {
        mViewReload.setVisibility(reload ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only one list request runs at a time; a call while mIsLoading is true does nothing. The
     * response comes back to onHttpFinished under the "getprizelist" command.
     */
    protected void loadData() {
        final String key = "getprizelist";
        if (!isLoading()) {
            mIsLoading = true;
            mHttpHelper = new HttpHelper(key, this, null, null);
            String url = Protocol.genUserApiUrl(key, null, null);
            mHttpHelper.request(url);
        }
    }

    protected boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Clearing the flag also drops mHttpHelper, so onDestroyView finds no request to cancel.
     */
    protected void setLoading(boolean loading) {
        this.mIsLoading = loading;
        if (!loading) {
            mHttpHelper = null;
        }
        showLoading(loading);
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending request and stops the wheel, so onHttpFinished skips the cancelled
        // response and the spin ends with the view.
        App.instance().cancelScheduleLoader();
        if (mHttpHelper != null) {
            mHttpHelper.cancel(true);
            mIsLoading = false;
        }
        this.mViewCircle.stopRunning();
        super.onDestroyView();
    }

    @Override
    public void onHttpFinished(String cmd, String result, int code) {
        if (mHttpHelper == null || !mHttpHelper.isCancelled()) {
            if (cmd == "getprizelist") {// 奖品列表

                ArrayList<Prize> array = new ArrayList<Prize>();
                HashMap<String, String> data = new HashMap<String, String>();
                Parser.ParsedResult ret = Parser.parsePrizeList(result, code, array, data);
                // testData can replace the parsed result before the success check below.
                testData(ret, array);

                if (ret.isSuccess()) {
                    try {
                        // 纠正奖品数量
                        if (ret.value != null && !"".equals(ret.value)) {
                            this.mPrizeNum = Integer.parseInt(ret.value);
                        }

                        // Non-release builds get one draw when none are left.
                        if (!App.RELEASE && mPrizeNum == 0) {
                            mPrizeNum = 1;
                        }
                        // 显示礼品
                        showGifts(array, data);

                        // 可以抽奖了
                        this.mbtnGo.setEnabled(true);

                    } catch (Exception e) {
                        e.printStackTrace();

                        Toast.makeText(getActivity(), R.string.data_exception,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    String msg = ret.getErrorMessage();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    // 显示重试
                    showReload(true);
                }
            } else if (cmd == "getprize") {// 获得奖品
                // Result of one draw; each branch below decides where the spinning wheel stops.
                Prize prize = new Prize();
                Parser.ParsedResult ret = Parser.parsePrize(result, code, prize);
                testData2(ret, prize);

                if (ret.isSuccess()) {
                    // Stored before any stopAt call so that onFinish can report the prize.
                    this.mPrize = prize;
                    // 奖品减一
                    this.mPrizeNum -= 1;

                    // 当前奖品
                    int index = -1;
                    // 遍历列表匹配id, 映射index
                    for (int i = 0; i < this.mPrizeList.size(); i++) {
                        Prize item = this.mPrizeList.get(i);
                        if (item.getId().equals(prize.getId())) {
                            index = i;
                            break;
                        }
                    }

                    // A match at index 2 stops the wheel at position 4. A prize id missing from
                    // the list falls back to a no-prize stop at 1 or 5, while mPrize still holds
                    // the prize.
                    if (index >= 0 && index < this.mPrizeList.size()) {
                        // 有奖品，转到指定位置
                        int pos = index * 2;
                        this.mViewCircle.stopAt(pos);
                    } else {
                        // 没有奖品
                        DEBUG.w(TAG, "中奖了, 越界 :" + index);
                        int num = getRandomIdle();
                        this.mViewCircle.stopAt(num);
                    }
                } else if (ret.code == ErrorMessage.E_LOTTERY_FAIL) {
                    // 随机停一个空
                    int num = getRandomIdle();
                    // A failed draw stops on a no-prize position with mPrize null, so onFinish
                    // shows the failed alert.
                    this.mViewCircle.stopAt(num);

                    // 奖品减一
                    this.mPrizeNum -= 1;
                } else if (ret.code == ErrorMessage.E_LOTTERY_AGAIN) {
                    // 可以再抽一个
                    int num = getRandomAgain();
                    // mAgain takes the stop position (3 or 7), which makes onFinish show the again
                    // alert; the draw count is not reduced.
                    this.mViewCircle.stopAt(num);
                    this.mAgain = num;
                } else {
                    // 没有抽到礼品
                    if (ret.code == 420) {
                        // A 420 code calls userExpired and leaves the screen; the wheel is stopped
                        // afterwards.
                        MainActivity.instance().userExpired();
                        MainActivity.instance().onBackPressed();
                    }
                    // 停止动画
                    this.mViewCircle.stopRunning();

                    // The wheel stops without a target position, and the error appears only as a
                    // toast.
                    String msg = ret.getErrorMessage();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
            setLoading(false);
        }
    }

    /**
     * Picks the no-prize stop 1 or 5 with equal odds.
     */
    private int getRandomIdle() {
        int num;
        // 随机停
        if (Math.random() > 0.5) {
            num = 5;
        } else {
            num = 1;
        }
        return num;
    }

    /**
     * Picks the draw-again stop 7 or 3 with equal odds.
     */
    private int getRandomAgain() {
        return Math.random() > 0.5 ? 7 : 3;
    }

    /**
     * In non-release builds, turns a failed draw into a success with a fixed prize id, name and
     * image.
     */
    private void testData2(Parser.ParsedResult ret, Prize prize) {
        if (!App.RELEASE && !ret.isSuccess()) {
            ret.code = HttpURLConnection.HTTP_OK;
            prize.setId("1111");
            prize.setName("测试奖品");
            prize.setImage("http://img.ea3w.com/171/170637.jpg");
        }
    }

    /**
     * In non-release builds, a failed list or one with fewer than two prizes becomes a success
     * with count "1". GIFT_NUM generated prizes, with ids "11110" to "11113", are appended to
     * whatever was parsed.
     */
    private void testData(Parser.ParsedResult ret, ArrayList<Prize> array) {
        if (!App.RELEASE && (!ret.isSuccess() || array.size() < 2)) {
            ret.code = HttpURLConnection.HTTP_OK;
            ret.value = "1";
            for (int i = 0; i < GIFT_NUM; i++) {
                Prize prize = new Prize();
                prize.setId("1111" + i);
                prize.setName("测试奖品" + i);
                prize.setImage("");

                array.add(prize);
            }
        }
    }

    /**
     * Loads the background and pane images from the data keys "androidimg" and "board", shows the
     * count and places its label. It then replaces mPrizeList, so later draws match prize ids
     * against this list.
     */
    private void showGifts(ArrayList<Prize> array, HashMap<String, String> data) {
        // 加载背景
        mImageLoader.displayImage(data.get("androidimg"), mImageBg, mOptions);
        // 加载底盘
        mImageLoader.displayImage(data.get("board"), mPane, mOptionsPane);

        // 更新抽奖次数
        updateNum();

        layoutGifts(getView());

        this.mPrizeList = array;
        if (array.size() == 0) {
            Toast.makeText(getActivity(), R.string.gift_empty, Toast.LENGTH_SHORT).show();
        } else {
            // 构建列表
            String[] prizes = new String[array.size()];
            for (int i = 0; i < array.size() && i < GIFT_NUM; i++) {
                Prize prize = array.get(i);
                prizes[i] = prize.getName();
            }
        }

        // Content is shown whether or not the list is empty.
        this.mViewContent.setVisibility(View.VISIBLE);
    }

    private void updateNum() {
        this.mtvPrizeNum.setText("" + mPrizeNum);
    }

    /**
     * Refuses a draw while the wheel spins or when no draws remain, so only one draw runs at a
     * time.
     */
    @Override
    public void onClick(View v) {
        if (mViewCircle.isRunning()) {
            Toast.makeText(getActivity(), R.string.gift_waiting, Toast.LENGTH_LONG).show();
            return;
        }

        if (mPrizeNum <= 0) {
            Toast.makeText(getActivity(), R.string.gift_no_more, Toast.LENGTH_LONG).show();
            return;
        }
        // 抽取奖品
        getPrize();
    }

    /**
     * Starts the wheel before sending the request, with this fragment listening for the end of the
     * spin. mAgain and mPrize are reset so the previous draw's outcome cannot carry into this one.
     */
    private void getPrize() {
        final String key = "getprize";
        this.mAgain = -1;
        this.mPrize = null;

        this.mViewCircle.start(this);

        mIsLoading = true;
        mHttpHelper = new HttpHelper(key, this, null, null);
        String url = Protocol.genUserPrize();
        mHttpHelper.request(url);

    }

    // 转盘动画完成
    @Override
    public void onFinish(int pos) {
        // The work is posted to the UI thread because it shows toasts and alerts and updates the
        // count text.
        MainActivity.instance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A won prize takes precedence, then a draw-again result; anything else shows the
                // failed alert with its own layout.
                if (mPrize != null) {
                    Toast.makeText(getActivity(), R.string.gift_congratulations,
                            Toast.LENGTH_SHORT).show();
                    // 显示
                    MainActivity.instance().showUserGift(UserBonusFragment.this.mPrize);
                } else {
                    // 没有奖品,没有抽到
                    String msg;
                    int resId;
                    if (UserBonusFragment.this.mAgain >= 0) {
                        msg = getResources().getString(R.string.gift_again);
                        resId = R.layout.alert_dialog_lion;
                    } else {
                        msg = getResources().getString(R.string.gift_failed);
                        resId = R.layout.alert_dialog_none;
                    }

                    FlashAlert.showAlert(getActivity(), msg, "确定",
                            resId, null,
                            null);
                }
                // Refreshes the count only after the spin, so the decrement made in onHttpFinished
                // appears once the wheel stops.
                updateNum();
            }
        });
    }

    public interface ScheduleListener {
        public void onScheduleClick(Schedule schedule);

        public void onScheduleLoaded(ArrayList<Schedule> scheduleList);
    }


}
